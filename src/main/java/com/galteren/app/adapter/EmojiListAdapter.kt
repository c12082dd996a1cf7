/*
 * Shows one grid page per emoji category in a RecyclerView, with an optional first page of
 * recently used icons, and wires every grid to one shared selection listener. A selected icon is
 * counted in the recent-icon store on an IO coroutine and inserted at txtContent's cursor. It goes
 * in as an ImageSpan built from a cached decoded drawable, or as plain text when previews are off
 * or building the span throws. Drawables are cached by icon text so repeated inserts reuse them,
 * and unused ones are released when the adapter is detached. context is captured in
 * onCreateViewHolder, so binding and insertion expect a view holder to have been created first.
 */
package com.galteren.app.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Selection
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.ImageSpan
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.storage.RecentEmojiItem
import app.storage.RecentLimojiDao
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.launchIo
import com.galteren.app.obj.json.Emoji
import com.galteren.app.obj.span.LimojiAnimatedImageSpan
import com.galteren.app.obj.span.LimojiImageSpan
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.MultiCallbackGifDrawable
import com.galteren.app.views.NonScrollableGridView
import com.galteren.pip_player.Utils
import listeners.EmojiSelectListener
import java.util.WeakHashMap

class EmojiListAdapter(private var emojis: List<Emoji>, private val txtContent: EditText) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Assigned from the parent in onCreateViewHolder; the later !! uses rely on that having
     * happened.
     */
    private var context: Context? = null
    /**
     * Holds only the grid adapter from the latest bind, so setEmojis refreshes that one grid in
     * addition to the page list.
     */
    private var currentAdapter: BaseAdapter? = null
    /**
     * targetBitmap is set only for static images, so that it can be recycled. targetDrawable is
     * either a MultiCallbackGifDrawable or a BitmapDrawable.
     */
    data class IconDrawable(val targetBitmap: Bitmap?, val targetDrawable: Any)

    /**
     * Keyed by icon text; as a WeakHashMap it drops an entry once its key string is no longer
     * strongly referenced elsewhere.
     */
    private val drawableCache = WeakHashMap<String, IconDrawable>()
    private var recentUsedLimojis: List<RecentEmojiItem> = emptyList()
    private var recentUsedLimojiUri: HashMap<String, String> = hashMapOf()
    /**
     * Both settings are read once at construction, so a change applies only to a newly created
     * adapter.
     */
    private var recentUsedEnabled = AppSettings.getBoolean("recent_used_icon", true)
    private var animatedPreview = AppSettings.getBoolean("animated_icon_preview", true)
    var recentStore: RecentLimojiDao? = AppController.database?.recentLimojiDao
        private set

    private val listener: EmojiSelectListener = object : EmojiSelectListener {
        override fun onIconSelected(index: Int, iconCategory: String, iconText: String, iconUri: Uri, isGifImage: Boolean) {
            insertIconSpan(iconCategory, iconText, iconUri, isGifImage)
        }
    }

    private fun insertIconSpan(iconCategory: String, iconText: String, iconUri: Uri, isGifImage: Boolean) {
        launchIo {
            // An icon already stored under the same text has its trigger count incremented;
            // otherwise a new item is inserted with count 1.
            recentStore?.let { r ->
                if (r.existsByIconText(iconText)) {
                    r.incrementTriggerCount(iconText)
                } else {
                    r.insertItem(RecentEmojiItem(null, iconCategory, iconText, 1))
                }
            }
        }
        // Collapses any selection to its end, so the icon is inserted after the selected text
        // instead of replacing it.
        val selStart = this.txtContent.selectionEnd
        Selection.removeSelection(this.txtContent.text)
        this.txtContent.setSelection(selStart)

        try {
            if (AppSettings.getBoolean("use_icon_preview", true)) {
                if (drawableCache[iconText] == null) {
                    if (isGifImage) {
                        val gifDrawable = MultiCallbackGifDrawable(context!!.contentResolver, iconUri)
                        // Bounds are the gif's intrinsic width and height passed through
                        // Utils.dip; the drawable is paused when created.
                        gifDrawable.setBounds(0, 0, Utils.dip(context!!, gifDrawable.intrinsicWidth), Utils.dip(this.context!!, gifDrawable.intrinsicHeight))
                        gifDrawable.pause()
                        drawableCache[iconText] = IconDrawable(null, gifDrawable)
                    } else {
                        val ist = this.context?.contentResolver?.openInputStream(iconUri)
                        val options = BitmapFactory.Options()
                        // Decoding from density 160 to the screen density scales the bitmap; on a
                        // 480 dpi screen, for example, a 32 px source decodes to 96 px.
                        options.inScreenDensity = AppController.displayMetrics!!.densityDpi
                        options.inTargetDensity = AppController.displayMetrics!!.densityDpi
                        options.inDensity = DisplayMetrics.DENSITY_DEFAULT
                        val tBitmap = BitmapFactory.decodeStream(ist, null, options)
                        ist?.close()
                        val tDrawable = BitmapDrawable(this.context?.resources, tBitmap)
                        tDrawable.setBounds(0, 0, tDrawable.intrinsicWidth, tDrawable.intrinsicHeight)
                        drawableCache[iconText] = IconDrawable(tBitmap, tDrawable)
                    }
                }
                val ss = SpannableString(iconText)
                val tDrawable = drawableCache[iconText]!!.targetDrawable
                // Only gif icons with animated preview on get the animated span; with preview off,
                // a gif drawable goes to LimojiImageSpan as a plain Drawable.
                val iS: ImageSpan = if (isGifImage and animatedPreview) {
                    LimojiAnimatedImageSpan(context!!, tDrawable as MultiCallbackGifDrawable)
                } else {
                    LimojiImageSpan(context!!, tDrawable as Drawable)
                }
                ss.setSpan(iS, 0, iconText.length, SPAN_EXCLUSIVE_EXCLUSIVE)
                this.txtContent.text.insert(this.txtContent.selectionEnd, ss)
            } else {
                this.txtContent.text.insert(this.txtContent.selectionEnd, iconText)
            }
        } catch (e: Exception) {
            this.txtContent.text.insert(this.txtContent.selectionEnd, iconText)
        }
    }

    fun setEmojis(emojis: List<Emoji>) {
        this.emojis = emojis
        notifyDataSetChanged()
        currentAdapter?.notifyDataSetChanged()
    }

    /**
     * Only stores the lists; no notify call is made here, so the recent page shows them the next
     * time it is bound.
     */
    fun setRecentUsed(recentUsedLimojis: List<RecentEmojiItem>, recentUsedLimojiUri: HashMap<String, String>) {
        this.recentUsedLimojis = recentUsedLimojis
        this.recentUsedLimojiUri = recentUsedLimojiUri
    }

    class EmojiListViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val gridView: NonScrollableGridView = v.findViewById(R.id.gridView)
    }

    fun bindEmojiGrid(holder: EmojiListViewHolder, position: Int) {
        // When enabled, the first page shows the recently used icons
        currentAdapter = if (recentUsedEnabled and (position == 0)) {
            RecentEmojiGridAdapter(context!!, recentUsedLimojis, recentUsedLimojiUri)
        } else {
            EmojiGridAdapter(context!!, emojis[holder.adapterPosition + (if (recentUsedEnabled) {-1} else {0})])
        }
        // Each cast matches the branch chosen above, so both grid types receive the same shared
        // listener.
        if (recentUsedEnabled and (position == 0)) {
            (currentAdapter as RecentEmojiGridAdapter).setListener(this.listener)
        } else {
            (currentAdapter as EmojiGridAdapter).setListener(this.listener)
        }
        holder.gridView.adapter = currentAdapter
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiListViewHolder {
        context = parent.context
        val v =  LayoutInflater.from(parent.context).inflate(R.layout.item_emoji_list, parent, false)
        return EmojiListViewHolder(v)
    }

    override fun getItemCount(): Int {
        // Counts one extra page for recent icons when that feature is on.
        return emojis.size + (if (recentUsedEnabled) {1} else {0})
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindEmojiGrid(holder as EmojiListViewHolder, position)
    }

    /**
     * Frees decoded bitmaps and animated drawables that no span in the text field still shows.
     * The cache is emptied so the next insert
     * decodes again.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        val text = txtContent.text
        // Drawables are compared by identity, so a cached drawable is kept only if a span in the
        // field holds that exact instance.
        val inUse = text.getSpans(0, text.length, ImageSpan::class.java).map { it.drawable }
        drawableCache.forEach { (_, iconDrawable) ->
            iconDrawable?.let { i ->
                if (inUse.any { it === i.targetDrawable }) return@let
                i.targetBitmap?.recycle()
                if (i.targetDrawable is MultiCallbackGifDrawable) {
                    i.targetDrawable.stop()
                    i.targetDrawable.recycle()
                }
            }
        }
        // Clearing also drops entries that were kept because a span still shows them; those
        // drawables then stay with their spans only.
        drawableCache.clear()
        recentUsedLimojiUri.clear()
    }
}
