/*
 * Pairs a name with a list of Category and is Parcelable, so each Category is written and rebuilt
 * through Category's own CREATOR.
 */
package com.galteren.app.obj

import android.os.Parcel
import android.os.Parcelable

data class FixedCategoryList(val name : String , val cat_list : List<Category>) : Parcelable {
    /**
     * Reads the name and then the list, matching the order in writeToParcel, and !! throws if the
     * list comes back as null.
     */
    constructor(source: Parcel) : this(
            source.readString()!!,
            source.createTypedArrayList(Category.CREATOR)!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        // The list is written with its size, so an empty cat_list comes back as an empty list.
        writeTypedList(cat_list)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FixedCategoryList> = object : Parcelable.Creator<FixedCategoryList> {
            override fun createFromParcel(source: Parcel): FixedCategoryList = FixedCategoryList(source)
            override fun newArray(size: Int): Array<FixedCategoryList?> = arrayOfNulls(size)
        }
    }
}
