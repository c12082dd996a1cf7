package com.galteren.app.obj

import android.content.Context
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import java.io.InputStream

class LiImageFileLegacy(
    var imgName: String,
    var imgId: String?,
    var imgPath: String = "",
    var imgUri: Uri? = null
) : Parcelable {
    /**
     * Everything after the first dot counts, so "a.b.jpg" yields EXT_UNKNOWN. A name without a dot
     * is compared whole.
     */
    val imgExtension: Int by lazy{
        var extensionStr = imgName.substring(imgName.indexOf(".")+1)
        extensionStr = extensionStr.lowercase()
        when(extensionStr){
            "jpg" -> EXT_JPG
            "jpeg" -> EXT_JPG
            "png" -> EXT_PNG
            "gif" -> EXT_GIF
            "webp" -> EXT_WEBP
            else -> EXT_UNKNOWN
        }
    }
    var imgOrientation: Int = 0

    /**
     * Something become "metaReady" only if below fields become available
     * ([imgWidth]&[imgHeight]), and [imgOrientation] was then set to
     * correctly reflect that orientation.
     */
    var metaReady: Boolean = false

    /**
     * The orientation value is already act upon, indicating the image should look
     * by in which angle. And we only provide those values accordingly
     */
    var imgWidth: Int = 0
    var imgHeight: Int = 0

    /**
     * imgOrientation is not parcelled, so a restored copy reports 0 even when metaReady is true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readParcelable<Uri>(Uri::class.java.classLoader)
    ) {
        // the extension is derived from imgName, so the written value is skipped
        parcel.readInt()
        metaReady = parcel.readByte().toInt() != 0
        imgWidth = parcel.readInt()
        imgHeight = parcel.readInt()
    }

    companion object CREATOR : Parcelable.Creator<LiImageFileLegacy> {
        val EXT_JPG = 0
        val EXT_PNG = 1
        val EXT_GIF = 10
        val EXT_WEBP = 11
        val EXT_UNKNOWN = 99

        override fun createFromParcel(parcel: Parcel): LiImageFileLegacy = LiImageFileLegacy(parcel)
        override fun newArray(size: Int): Array<LiImageFileLegacy?> = arrayOfNulls(size)
    }

    /**
     * Fills width, height and orientation from EXIF and the decoded bounds. A non-empty imgPath is
     * used before imgUri. Below Android N a content Uri leaves every field unchanged.
     */
    fun prepareImageMeta(context: Context){
        var exif: ExifInterface? = null
        var imgUri: Uri? = null
        var inputStream: InputStream? = null
        if(imgPath.isNotEmpty()){
            exif = ExifInterface(imgPath)
            imgUri = Uri.parse("file://${imgPath}")
        }else if(this.imgUri != null){
            inputStream = context.contentResolver.openInputStream(this.imgUri!!)
            if(inputStream == null) return
            exif = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ExifHelper.openExif(inputStream) else null
            imgUri = this.imgUri
        }
        if(exif != null && imgUri != null){
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val opts = BitmapFactory.Options()
            opts.inJustDecodeBounds = true
            context.contentResolver.openInputStream(imgUri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            imgWidth = opts.outWidth
            imgHeight = opts.outHeight
            imgOrientation = when(orientation){
                ExifInterface.ORIENTATION_NORMAL -> 0
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
            if(orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270){
                // When above is true, that this image was shoot by rotate the camera,
                // so the original width/height are swapped, they differ from the actual
                // image dimension
                imgWidth = opts.outHeight
                imgHeight = opts.outWidth
            }
            // Otherwise metaReady is left as it was, so an earlier true stays true.
            if(imgWidth != 0 && imgHeight != 0){
                metaReady = true
            }
        }
        inputStream?.close()
    }

    /**
     * The field order here must match the Parcel constructor. A new field has to be added at the
     * same position in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(imgName)
        parcel.writeString(imgId)
        parcel.writeString(imgPath)
        parcel.writeParcelable(imgUri, 0)
        parcel.writeInt(imgExtension)
        parcel.writeByte((if (metaReady) 1 else 0).toByte())
        parcel.writeInt(imgWidth)
        parcel.writeInt(imgHeight)
    }

    override fun describeContents(): Int = 0
}
