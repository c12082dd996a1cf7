/*
 * Holds five push notification switches and passes them between Android components as a
 * Parcelable. Each Boolean is written and read back in the same fixed order.
 */
package com.galteren.app.obj

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
data class PushSetting(var all: Boolean, var following_new_thread: Boolean, var new_reply: Boolean
                       , var quote: Boolean, var show_preview: Boolean): Parcelable {

    /**
     * Only a stored 1 maps to true, and any other int read back becomes false.
     */
    constructor(source: Parcel) :
            this(all = 1 == source.readInt(),
                    following_new_thread = 1 == source.readInt(),
                    new_reply = 1 == source.readInt(),
                    quote = 1 == source.readInt(),
                    show_preview = 1 == source.readInt())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Each Boolean is stored as 1 or 0, the form the Parcel constructor decodes.
        dest.writeInt(if (all) 1 else 0)
        dest.writeInt(if (following_new_thread) 1 else 0)
        dest.writeInt(if (new_reply) 1 else 0)
        dest.writeInt(if (quote) 1 else 0)
        dest.writeInt(if (show_preview) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PushSetting> = object : Parcelable.Creator<PushSetting> {
            override fun createFromParcel(source: Parcel): PushSetting {
                return PushSetting(source)
            }

            override fun newArray(size: Int): Array<PushSetting?> {
                return arrayOfNulls(size)
            }
        }

    }

}
