package com.galteren.app.obj

import android.os.Parcel
import android.os.Parcelable

/**
 * Extra thread data; custom_title, when not empty, is shown in place of the thread title.
 */
data class ThreadRemark(val custom_title: String?) : Parcelable {

    constructor(source: Parcel) : this(source.readString())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(custom_title)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ThreadRemark> = object : Parcelable.Creator<ThreadRemark> {
            override fun createFromParcel(source: Parcel): ThreadRemark = ThreadRemark(source)
            override fun newArray(size: Int): Array<ThreadRemark?> = arrayOfNulls(size)
        }
    }
}
