/*
 * Fills a grid with recently used emoji and loads each icon image from a file under
 * AppController.dataFilesDir through Fresco. A null items list counts as zero rows.
 * recentUsedLimojiUris maps each emoji's iconText to that file's relative path. getView reuses
 * convertView through the ViewHolder kept in its tag. Each cell shows the animated file or a
 * static .png version, depending on the animated_icon_preview setting. A tap reports the same path
 * to the EmojiSelectListener.
 */
package com.galteren.app.adapter

import android.content.Context
import android.graphics.drawable.Animatable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout

import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.ImageFitTransformer

import com.facebook.imagepipeline.image.ImageInfo

import app.storage.RecentEmojiItem

import listeners.EmojiSelectListener

import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.backends.pipeline.Fresco

import java.io.File

class RecentEmojiGridAdapter(private val context: Context, private val items: List<RecentEmojiItem>?, private val recentUsedLimojiUris: HashMap<String, String>) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var listener: EmojiSelectListener? = null

    /**
     * Kept in the view's tag so a recycled cell skips the findViewById lookups.
     */
    inner class ViewHolder {
        var imageView: SimpleDraweeView? = null
        var holder: LinearLayout? = null
    }

    fun setListener(listener: EmojiSelectListener) {
        this.listener = listener
    }

    override fun getCount(): Int {
        return items?.size ?: 0
    }

    override fun getItem(position: Int): Any {
        return items!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    // Starts playback of animated emoji once the final image is set
    class AnimatedEmojiListener : BaseControllerListener<ImageInfo>() {
        /**
         * A null imageInfo means no image was set, so nothing is started. A null animatable, the
         * case for a non-animated image, is skipped by the null-safe call.
         */
        override fun onFinalImageSet(id: String, imageInfo: ImageInfo?, animatable: Animatable?) {
            super.onFinalImageSet(id, imageInfo, animatable)

            if(imageInfo == null) return

            animatable?.start()
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val viewHolder: ViewHolder
        if (convertView == null) {
            viewHolder = ViewHolder()
            view = inflater.inflate(R.layout.item_emoji_grid, parent, false)
            viewHolder.imageView = view.findViewById(R.id.imageView)
            viewHolder.holder = view.findViewById(R.id.holder)
            view.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
            view = convertView
        }

        val emoji = items!![position]
        val cat = emoji.categoryName
        val iconText = emoji.iconText
        // The !! throws if an item's iconText has no entry in recentUsedLimojiUris, so every shown
        // item needs a key there.
        var rawImgUri = recentUsedLimojiUris[emoji.iconText]!!
        // Every "faces" becomes "faces_png" and every ".gif" becomes ".png". For example,
        // "faces/smile.gif" becomes "faces_png/smile.png". This path is used only when
        // animated_icon_preview is false, and the setting defaults to true.
        val fixedUri = rawImgUri.replace("faces", "faces_png").replace(".gif", ".png")

        if(!AppSettings.getBoolean2("animated_icon_preview", true)) {
            rawImgUri = fixedUri
        }

        val imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.fromFile(File(AppController.dataFilesDir, rawImgUri)))
                .setAutoRotateEnabled(true)
                .build()

        viewHolder.imageView!!.hierarchy.setActualImageScaleType(ImageFitTransformer())
        // setOldController hands over the controller of a recycled cell for Fresco to reuse.
        // Animations are set to auto-play, and AnimatedEmojiListener also starts them once the
        // final image is set.
        viewHolder.imageView!!.controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setControllerListener(AnimatedEmojiListener()).setOldController(viewHolder.imageView!!.controller).setAutoPlayAnimations(true).build()

        viewHolder.holder!!.setOnClickListener {
            // The path passed here is the one actually loaded. The animated flag is true only
            // while that path still ends in "gif", so it is false when previews are off.
            listener?.onIconSelected(position, cat, iconText, Uri.fromFile(File(AppController.dataFilesDir, rawImgUri)), rawImgUri.endsWith("gif"))
        }
        return view
    }
}
