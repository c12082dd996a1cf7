/*
 * Holds a thread's id, title, image list and Me object, and is Parcelable so the whole response
 * can pass through a Parcel. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.galteren.app.obj.json

import android.os.Parcel
import android.os.Parcelable
import com.galteren.app.obj.Image
import com.galteren.app.obj.Me

data class ImagesResponse(
    val thread_id: Int,
    val title: String,
    val images: ArrayList<Image>,
    val me: Me
) : Parcelable {
    /**
     * Each read uses !!, so a missing title, image list or Me throws rather than yielding null.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readString()!!,
        source.createTypedArrayList(Image.CREATOR)!!,
        source.readParcelable<Me>(Me::class.java.classLoader)!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(thread_id)
        writeString(title)
        writeTypedList(images)
        writeParcelable(me, 0)
    }

    companion object {
        /**
         * Exposes CREATOR as a static field, which the Parcelable machinery looks up.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ImagesResponse> = object : Parcelable.Creator<ImagesResponse> {
            override fun createFromParcel(source: Parcel): ImagesResponse = ImagesResponse(source)
            override fun newArray(size: Int): Array<ImagesResponse?> = arrayOfNulls(size)
        }
    }
}
