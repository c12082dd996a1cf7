/*
 * Carries a push notification's text and the place it points to between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor handle the twelve fields in the same order,
 * and CREATOR rebuilds instances through that constructor.
 */
package com.galteren.app.obj

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
data class PushNotify(val title: String, val body: String, val type: String, val ref_id: String, val thread_id: Int,
                      var page: Int? = 1, var post_id: String? = null, val direction: String? = null, val url: String? = null,
                      val source: String? = null, val post: Int = 0, val did: String? = null) : Parcelable {

    /**
     * title, body, type and ref_id must be non-null strings, or !! throws. page is read as a plain
     * Int, so a rebuilt object never has a null page.
     */
    constructor(source: Parcel) :
            this(title = source.readString()!!,
                    body = source.readString()!!,
                    type = source.readString()!!,
                    ref_id = source.readString()!!,
                    thread_id = source.readInt(),
                    page = source.readInt(),
                    post_id = source.readString(),
                    direction = source.readString(),
                    url = source.readString(),
                    source = source.readString(),
                    post = source.readInt(),
                    did = source.readString()
                )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(body)
        dest.writeString(type)
        dest.writeString(ref_id)
        dest.writeInt(thread_id)
        // A null page is written as 1, the same as the constructor default, so a notification
        // whose page was set to null comes back with page 1.
        dest.writeInt(page ?: 1)
        dest.writeString(post_id)
        dest.writeString(direction)
        dest.writeString(url)
        dest.writeString(source)
        dest.writeInt(post)
        dest.writeString(did)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PushNotify> = object : Parcelable.Creator<PushNotify> {
            override fun createFromParcel(source: Parcel): PushNotify {
                return PushNotify(source)
            }

            override fun newArray(size: Int): Array<PushNotify?> {
                return arrayOfNulls(size)
            }
        }

    }
}
