/*
 * Loads a thumbnail for a media-store image into an ImageView with Glide, using a square of side
 * MediaGridAdapter.columnWidth. It returns early when the picker has no image.
 */
package com.galteren.app.adapter

import android.content.ContentUris
import android.provider.MediaStore
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.galteren.app.obj.model.VMMediaGridPicker

abstract class MediaGridItemBinder {
    companion object {
        @JvmStatic
        fun loadThumbnail(view: ImageView, item: VMMediaGridPicker, favIndicator: AppCompatImageView) {
            if (item.img == null) return

            // Builds the image's content URI by appending its numeric id to the external images
            // URI; a null imgId throws here.
            val contentUri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    item.img.imgId!!.toLong())
            // Forces a square layout and asks Glide for an image of that size, center-cropped to
            // fill it.
            view.layoutParams = FrameLayout.LayoutParams(MediaGridAdapter.columnWidth, MediaGridAdapter.columnWidth)

            Glide.with(view.context)
                    .load(contentUri)
                    .override(MediaGridAdapter.columnWidth)
                    .centerCrop()
                    .into(view)
        }
    }
}
