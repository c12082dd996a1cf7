/*
 * Holds a filter id, keyword and creation time, and is Parcelable so it can be passed through
 * Android Bundles or Intents. writeToParcel and the Parcel constructor must read and write the
 * fields in the same order.
 */
package com.galteren.app.obj

import android.os.Parcel
import android.os.Parcelable

data class FilterKeyword(val filter_id : String , val keyword : String , val create_time : Long) : Parcelable{
    /**
     * Reads id, keyword and time in the order writeToParcel writes them, and !! throws if a null
     * string comes back.
     */
    constructor(source: Parcel) : this(
            source.readString()!!,
            source.readString()!!,
            source.readLong()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(filter_id)
        writeString(keyword)
        writeLong(create_time)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FilterKeyword> = object : Parcelable.Creator<FilterKeyword> {
            override fun createFromParcel(source: Parcel): FilterKeyword = FilterKeyword(source)
            override fun newArray(size: Int): Array<FilterKeyword?> = arrayOfNulls(size)
        }
    }
}
