/*
 * Fills a grid with one category's icons. Each cell loads its icon file from the app's data
 * directory through Fresco. When tapped, a cell reports the icon's position, category, text, file
 * Uri and whether the path contains "gif" to the listener given to setListener. Cells are recycled
 * through a ViewHolder kept in the view's tag. The animated-preview setting is read on every bind
 * to choose between the animated and the static file.
 */
package com.galteren.app.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.obj.json.Emoji
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.ImageFitTransformer
import listeners.EmojiSelectListener
import java.io.File

class EmojiGridAdapter(private val context: Context, private val emoji: Emoji) : BaseAdapter() {
    /**
     * Stays null until setListener is called; taps before then are ignored by the safe call in the
     * click handler.
     */
    private var listener: EmojiSelectListener? = null
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Set as the scale type on every bind, so icons are fitted by this transformer rather than by
     * the layout's default.
     */
    private val imageRequestHelper = ImageFitTransformer()

    fun setListener(listener: EmojiSelectListener) {
        this.listener = listener
    }

    override fun getCount(): Int {
        return emoji.icons.size
    }

    override fun getItem(position: Int): Any {
        return emoji.icons[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        // A new cell is inflated and its two views are cached in the tag; a recycled cell reuses
        // the cached holder, so the tag must always hold a ViewHolder.
        if (convertView == null) {
            holder = ViewHolder()
            view = inflater.inflate(R.layout.item_emoji_grid, parent, false)
            holder.imageView = view.findViewById(R.id.imageView)
            holder.holder = view.findViewById(R.id.holder)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val cat = emoji.cat
        // Each icon entry is read as a list: index 0 is the text to insert, 1 the raw image path
        // and 2 the static path, both relative to AppController.dataFilesDir.
        val iconTxt = emoji.icons[position][0]
        var rawImgUri: String = emoji.icons[position][1]
        val staticImgUri: String = emoji.icons[position][2]
        // Falls back to the static image when animated previews are turned off
        if (!AppSettings.getBoolean("animated_icon_preview", true)) {
            rawImgUri = staticImgUri
        }
        val request = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(File(AppController.dataFilesDir, rawImgUri))).build()
        holder.imageView!!.hierarchy.setActualImageScaleType(imageRequestHelper)
        // Passing the old controller lets Fresco reuse it for the recycled cell; auto-play starts
        // animated files as soon as they load.
        holder.imageView!!.controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(holder.imageView!!.controller).setAutoPlayAnimations(true).build()
        // The click uses rawImgUri after the settings check, so with previews off the listener
        // receives the static file, and the gif flag is judged from that path.
        holder.holder!!.setOnClickListener {
            listener?.let { l -> l.onIconSelected(position, cat, iconTxt, Uri.fromFile(File(AppController.dataFilesDir, rawImgUri)), rawImgUri.contains("gif")) }
        }
        return view
    }

    inner class ViewHolder {
        var holder: LinearLayout? = null
        var imageView: SimpleDraweeView? = null
    }
}
