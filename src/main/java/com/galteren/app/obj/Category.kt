/*
 * Makes a category and its optional subcategory list passable through an Android Parcel:
 * writeToParcel writes the fields in a fixed order, and CREATOR rebuilds them through the Parcel
 * constructor.
 */
package com.galteren.app.obj

import android.os.Parcel
import android.os.Parcelable

data class Category(
    val cat_id: Int,
    val name: String,
    val postable: Boolean,
    val type: String?,
    val url: String?,
    val sub_category: List<SubCategory>?) : Parcelable {
    /**
     * Reads must follow writeToParcel's order exactly, or every later field shifts; !! throws if
     * the name read back is null.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readString()!!,
        1 == source.readInt(),
        source.readString(),
        source.readString(),
        source.createTypedArrayList(SubCategory.CREATOR)
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(cat_id)
        writeString(name)
        // The constructor treats only 1 as true.
        writeInt((if (postable) 1 else 0))
        writeString(type)
        writeString(url)
        writeTypedList(sub_category)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Category> = object : Parcelable.Creator<Category> {
            override fun createFromParcel(source: Parcel): Category = Category(source)
            override fun newArray(size: Int): Array<Category?> = arrayOfNulls(size)
        }
    }
}
