/*
 * An image or video entry of a post, tied to its page and post_id, that can be passed between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must keep the same
 * field order and types. extractUrl picks a thumbnail sized for the screen, or falls back to the
 * full URL.
 */
package com.galteren.app.obj

import android.os.Parcel
import android.os.Parcelable
import com.galteren.app.AppController

data class Image(val page: Int, val post_id: String, val type: String, val url: String, val youtube_id: String?, val thumbnail_url: String?,
                 val in_spoiler: Boolean = false): Parcelable{
    /**
     * The {SIZE} placeholder becomes "1080" only when screenWidth exceeds 2160, otherwise "540".
     * For example, a width of 1440 turns "t_{SIZE}.jpg" into "t_540.jpg". A null or empty
     * thumbnail_url returns url.
     */
    fun extractUrl(): String {
        return if (!thumbnail_url.isNullOrEmpty()){
            thumbnail_url!!.replace("{SIZE}", if(AppController.screenWidth > 2160) "1080" else "540");
        }else{url}
    }

    /**
     * Reads fields in writeToParcel's order. The !! on post_id, type and url relies on those
     * non-null fields having been written.
     */
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readString(),
            source.readString(),
            source.readInt() == 1
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(page)
        writeString(post_id)
        writeString(type)
        writeString(url)
        writeString(youtube_id)
        writeString(thumbnail_url)
        // The boolean is written as 1 or 0, and the constructor reads 1 back as true.
        writeInt((if (in_spoiler) 1 else 0))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Image> = object : Parcelable.Creator<Image> {
            override fun createFromParcel(source: Parcel): Image = Image(source)
            override fun newArray(size: Int): Array<Image?> = arrayOfNulls(size)
        }
    }
}
