/*
 * Binds a list of images to square gallery cells, tracks which cells the user has selected, and
 * turns taps and long presses into item callbacks. For each cell, bindItem clears the old picture,
 * shows a spinner and queues a Coil request for the image URI. Spoiler GIFs are first looked up in
 * the bitmap cache on an IO coroutine. On a cache miss the URL goes to BitmapLoader, which reports
 * back through mainHandler so that the cell is rebound. A failed load falls back to the item's
 * thumbnail URL and then to an error overlay.
 */
package com.galteren.app.adapter

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.SparseBooleanArray
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.util.CoilUtils

import com.google.android.material.progressindicator.CircularProgressIndicator
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.getColorCompat
import com.galteren.app.obj.Image
import com.galteren.app.utils.BitmapLoader
import com.galteren.app.utils.BlurTransformation
import com.galteren.app.utils.HashUtils
import com.galteren.app.utils.ImageCache
import com.galteren.app.views.GalleryRecyclerView
import com.galteren.app.views.GallerySquare
import com.appmattus.crypto.Algorithm


import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class GalleryAdapter(
    private val images: ArrayList<Image>,
    private val lruBitmapCache: ImageCache,
    private val thumbnailSize: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only selected positions are stored, each with the value true, and deselecting deletes the
     * key, so size() is the selected count.
     */
    private val selectedPositions = SparseBooleanArray()
    private val spacing = Utils.dp2px(1)
    private val highlightColor =
        getColorCompat(AppController.getAppContext().resources, R.color.theme_yellow)
    private val placeholderHeight = 540
    /**
     * Hashes spoiler GIF URLs into the hex keys that bindItem uses to look up lruBitmapCache.
     */
    private var hashState = Algorithm.XXHash64(0)

    companion object {
        // Bundle keys shared by mainHandler and bindItemWithPayloads: the adapter position and
        // whether the background load succeeded.
        private const val IMAGE_ID = "id"
        private const val RESULT = "isSuccessful"
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onItemLongClick(view: View, position: Int)
    }

    class GalleryViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val selectedIcon: ImageView = v.findViewById(R.id.selected)
        val youtubeIcon: ImageView = v.findViewById(R.id.youtubeOverlay)
        val thumbnailView: ImageView = v.findViewById(R.id.thumbnail)
        val spoilerOverlay: FrameLayout = v.findViewById(R.id.spoilerOverlay)
        val errorOverlay: FrameLayout = v.findViewById(R.id.errorOverlay)
        val progressBar: CircularProgressIndicator = v.findViewById(R.id.progressBar)
    }

    /**
     * Reports taps and long presses on children of the gallery list to clickListener, with the
     * child view and its adapter position.
     */
    class GalleryTouchListener(
        context: Context, recyclerView: GalleryRecyclerView,
        val clickListener: OnItemClickListener
    ) : RecyclerView.OnItemTouchListener {
        private val gestureDetector =
            GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                // Returning true makes gestureDetector.onTouchEvent return true for the finishing
                // tap, which is what triggers onItemClick below.
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    return true
                }

                override fun onLongPress(e: MotionEvent) {
                    val child = recyclerView.findChildViewUnder(e.x, e.y)
                    if (child != null)
                        clickListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child))
                }
            })

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            val view = rv.findChildViewUnder(e.x, e.y)
            // Returns false even after a tap, so the RecyclerView still receives the event stream
            // and can scroll. For a GallerySquare child the thumbnail ImageView is passed; any
            // other child is passed as itself.
            if (view != null && gestureDetector.onTouchEvent(e))
                clickListener.onItemClick(
                    (if (view is GallerySquare) view.findViewById<ImageView>(R.id.thumbnail) else null)
                        ?: view, rv.getChildAdapterPosition(view)
                )
            return false
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    }

    /**
     * On success the item is rebound without a payload, which runs bindItem again. On failure the
     * Bundle itself is the payload, so bindItemWithPayloads shows only the error state. For
     * example, data {id=4, isSuccessful=false} puts the error overlay on cell 4.
     */
    private val mainHandler: Handler =
        Handler(Looper.getMainLooper()) { msg: Message ->
            val id = msg.data.getInt(IMAGE_ID)
            if (msg.data.getBoolean(RESULT)) notifyItemChanged(id)
            else notifyItemChanged(id, msg.data)
            true
        }
    private val imageLoader = BitmapLoader(lruBitmapCache).apply { callback = mainHandler }

    /**
     * data is either a URI or a bitmap already decoded from the cache. The spoiler overlay is
     * shown only after a successful load, because bindItem hides it synchronously right after
     * queuing the request.
     */
    private fun loadImage(holder: GalleryViewHolder, data: Any, image: Image) {
        var builder = ImageRequest.Builder(holder.thumbnailView.context).data(data).crossfade(true).listener(object : ImageRequest.Listener {
            override fun onStart(request: ImageRequest) {}
            override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                if (image.in_spoiler) holder.spoilerOverlay.visibility = VISIBLE
                else holder.spoilerOverlay.visibility = GONE
                holder.progressBar.visibility = GONE
            }

            override fun onCancel(request: ImageRequest) {}
            // Falls back to the item's own thumbnail URL. For spoiler items bindThumbnail goes
            // straight to the error state.
            override fun onError(request: ImageRequest, result: ErrorResult) {
                bindThumbnail(holder, image)
            }
        }).target(holder.thumbnailView)
        if (image.in_spoiler) builder = builder.transformations(BlurTransformation())
        AppController.getImageLoader().enqueue(builder.build())
    }

    /**
     * Calling it with no image, or with a spoiler image, shows the error overlay and hides the
     * other indicators. A failed thumbnail load calls back here with null, which always returns at
     * the first branch, so the fallback chain ends after one retry.
     */
    private fun bindThumbnail(holder: GalleryViewHolder, thumbnail: Image? = null) {
        if (thumbnail == null || thumbnail.in_spoiler) {
            holder.thumbnailView.setImageDrawable(null)
            holder.errorOverlay.visibility = VISIBLE
            holder.spoilerOverlay.visibility = GONE
            holder.youtubeIcon.visibility = GONE
            holder.progressBar.visibility = GONE
            return
        }
        if (holder.thumbnailView.context == null) return
        try {
            val builder = ImageRequest.Builder(holder.thumbnailView.context).data(thumbnail.thumbnail_url)
                .crossfade(true).listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {}
                    override fun onSuccess(request: ImageRequest, result: SuccessResult) { holder.progressBar.visibility = GONE }
                    override fun onCancel(request: ImageRequest) {}
                    override fun onError(request: ImageRequest, result: ErrorResult) { bindThumbnail(holder, null) }
                }).target(holder.thumbnailView)
            AppController.getImageLoader().enqueue(builder.build())
        } catch (e: Exception) {
            AppController.getCrashlytics()?.recordException(e)
        }
    }

    fun destroy() {
        try { imageLoader.shutdown() } catch (e: Exception) { e.printStackTrace() }
    }

    override fun getItemCount(): Int {
        return images.size
    }

    /**
     * Flips one position. For example, toggling 3 twice adds the key and then deletes it. Only
     * that cell is redrawn.
     */
    fun toggleSelection(position: Int) {
        if (selectedPositions[position, false]) selectedPositions.delete(position)
        else selectedPositions.put(position, true)
        notifyItemChanged(position)
    }

    /**
     * After this, selectedCount equals images.size. Every cell is rebound so that each selection
     * icon is updated.
     */
    fun selectAll() {
        selectedPositions.clear()
        for (i in images.indices) selectedPositions.put(i, true)
        notifyDataSetChanged()
    }

    fun clearSelection() {
        selectedPositions.clear()
        notifyDataSetChanged()
    }

    val selectedCount: Int get() = selectedPositions.size()

    /**
     * SparseBooleanArray keeps its keys sorted, so selecting 5 and then 2 yields [2, 5].
     */
    val selectedPositionList: List<Int>
        get() {
            val positions = ArrayList<Int>(selectedPositions.size())
            for (i in 0 until selectedPositions.size()) positions.add(selectedPositions.keyAt(i))
            return positions
        }

    /**
     * The image is reset and the spinner shown before any load starts, so a recycled holder never
     * shows the previous item's picture.
     */
    fun bindItem(holder: GalleryViewHolder, position: Int) {
        val image = images[position]
        val uri = if (image.type == "youtube")
            Uri.parse("https://i.ytimg.com/vi/${image.youtube_id}/hqdefault.jpg")
        else Uri.parse(image.extractUrl())
        holder.thumbnailView.setImageDrawable(null)
        holder.progressBar.visibility = VISIBLE
        holder.youtubeIcon.visibility = GONE
        if (image.in_spoiler) {
            CoroutineScope(Dispatchers.IO).launch {
                // Spoiler GIFs are looked up in the bitmap cache by a hash of their URL
                if (image.url.lowercase(Locale.getDefault()).contains("gif")) {
                    val imagePath = String(HashUtils.toHexString(hashState.hash(uri.toString().toByteArray())))
                    // Decodes the cached entry at thumbnailSize in both dimensions. A null result
                    // means a cache miss.
                    val item = lruBitmapCache.decodeBitmap(imagePath, thumbnailSize, thumbnailSize)
                    if (item != null) CoroutineScope(Dispatchers.Main).launch {
                        // The holder may have been recycled for another item while the IO work
                        // ran, so the load happens only if it still sits at the same position.
                        if (holder.absoluteAdapterPosition == position) loadImage(holder, item, image)
                    } else CoroutineScope(Dispatchers.IO).launch { imageLoader.loadImage(holder.absoluteAdapterPosition, uri.toString()) }
                } else CoroutineScope(Dispatchers.Main).launch {
                    if (holder.absoluteAdapterPosition == position) loadImage(holder, uri, image)
                }
            }
        } else loadImage(holder, uri, image)
        if (image.type == "youtube" && !image.in_spoiler) holder.youtubeIcon.visibility = VISIBLE
        else holder.youtubeIcon.visibility = GONE
        holder.errorOverlay.visibility = GONE
        holder.spoilerOverlay.visibility = GONE

        if (selectedPositions[position, false]) holder.selectedIcon.visibility = VISIBLE
        else holder.selectedIcon.visibility = GONE
    }

    /**
     * A non-empty payload list means a partial update from mainHandler. Only a matching Bundle
     * whose load failed changes the cell, to the error state. Payloads for other positions, or
     * successful ones, leave the cell as it is.
     */
    fun bindItemWithPayloads(holder: GalleryViewHolder, position: Int, payloads: MutableList<Any>) {
        if (!payloads.isEmpty()) {
            val b = payloads.find { (it as Bundle).getInt(IMAGE_ID) == position } as Bundle?
            if (b != null && !b.getBoolean(RESULT)) bindThumbnail(holder)
        } else bindItem(holder, position)
    }

    /**
     * Cancels the Coil request and the BitmapLoader task for this cell, so a late result does not
     * land in a view that has been detached. Failures are only printed.
     */
    fun releaseItem(holder: GalleryViewHolder) {
        try { CoilUtils.dispose(holder.thumbnailView); imageLoader.cancelTask(holder.absoluteAdapterPosition) } catch (e: Exception) { e.printStackTrace() }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): GalleryViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_gallery, viewGroup, false)
        return GalleryViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        bindItemWithPayloads(holder as GalleryViewHolder, position, payloads)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as GalleryViewHolder, position)
    }

    /**
     * Cleans up when the cell leaves the screen, not only when it is recycled.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        releaseItem(holder as GalleryViewHolder)
    }
}
