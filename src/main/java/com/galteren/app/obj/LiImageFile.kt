/*
 * Holds one image's id, optional Uri, display name, bucket and date added, and carries them
 * through a Parcel: writeToParcel writes the fields and the Parcel constructor reads them back in
 * the same order, so the two must change together.
 */
package com.galteren.app.obj

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class LiImageFile(
    val imgId: String,
    val imgUri: Uri? = null,
    val displayName: String,
    val bucketId: Int? = null,
    val bucketDisplayName: String? = null,
    val imgDateAdded: Long? = -1L
) : Parcelable {
    /**
     * A null date comes back as -1 rather than null, while a null bucketId survives because it
     * goes through readValue.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readParcelable<Uri>(Uri::class.java.classLoader),
        parcel.readString()!!,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readLong()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(imgId)
        parcel.writeParcelable(imgUri, flags)
        parcel.writeString(displayName)
        // writeValue records the value's type, so a null Int can round-trip.
        parcel.writeValue(bucketId)
        parcel.writeString(bucketDisplayName)
        // a missing date is written as -1
        parcel.writeLong(imgDateAdded ?: -1L)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<LiImageFile> {
        override fun createFromParcel(parcel: Parcel): LiImageFile = LiImageFile(parcel)
        override fun newArray(size: Int): Array<LiImageFile?> = arrayOfNulls(size)
    }
}
