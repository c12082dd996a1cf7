package com.galteren.app.obj

import android.os.Parcel
import android.os.Parcelable

/**
 * A sub-category of a Category. filterable/orderable say whether the member may hide or reorder
 * it (CateFilterActivity); is_filter is the member's current choice to hide it.
 */
data class SubCategory(
    val cat_id: Int,
    val sub_cat_id: Int,
    val name: String,
    val postable: Boolean,
    val filterable: Boolean = false,
    val orderable: Boolean = false,
    var is_filter: Boolean = false
) : Parcelable {

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readInt(),
        source.readString() ?: "",
        1 == source.readInt(),
        1 == source.readInt(),
        1 == source.readInt(),
        1 == source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(cat_id)
        writeInt(sub_cat_id)
        writeString(name)
        writeInt(if (postable) 1 else 0)
        writeInt(if (filterable) 1 else 0)
        writeInt(if (orderable) 1 else 0)
        writeInt(if (is_filter) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SubCategory> = object : Parcelable.Creator<SubCategory> {
            override fun createFromParcel(source: Parcel): SubCategory = SubCategory(source)
            override fun newArray(size: Int): Array<SubCategory?> = arrayOfNulls(size)
        }
    }
}
