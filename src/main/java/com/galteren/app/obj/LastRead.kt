/*
 * A mutable Parcelable record of a page, a nullable post_id and a reply count, defaulting to 0,
 * written and read back in the same order.
 */
package com.galteren.app.obj

import android.os.Parcel
import android.os.Parcelable

data class LastRead(var page: Int, var post_id: String?, var no_of_reply: Int = 0): Parcelable{

    /**
     * Must read page, post_id and no_of_reply in the order writeToParcel writes them, or the
     * values shift.
     */
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readString(),
            source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(page)
        writeString(post_id)
        writeInt(no_of_reply)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LastRead> = object : Parcelable.Creator<LastRead> {
            override fun createFromParcel(source: Parcel): LastRead = LastRead(source)
            override fun newArray(size: Int): Array<LastRead?> = arrayOfNulls(size)
        }
    }
}
