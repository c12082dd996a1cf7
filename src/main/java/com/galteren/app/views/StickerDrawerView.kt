/*
 * Shows a bottom-sheet dialog with a five-column sticker grid: a header, a fixed watermark tile,
 * the recently picked stickers from the database, then each pack listed in a JSON file under the
 * app's files directory. create stores the caller's listener in the companion and builds the
 * drawer. onCreateView inflates the layout and calls initRecyclerView, which fills items in the
 * background and attaches the adapter once the grid has been measured. The adapter picks a view
 * holder from each payload's class and loads sticker thumbnails from the shared bitmap cache or
 * through Glide. A tap records the sticker as recent, hands it to the listener and closes the
 * drawer.
 */
package com.galteren.app.views

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.JsonReader
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.storage.RecentSticker
import app.storage.RecentStickerDao
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.launchIo
import com.galteren.app.runOnUiThread
import com.galteren.app.utils.HashUtils
import com.galteren.app.utils.ImageCache
import com.appmattus.crypto.Algorithm
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.io.InputStreamReader

/**
 * mLRUBitmapCache is null only when the no-argument constructor is used; the adapter then skips
 * both cache reads and cache writes.
 */
internal class StickerDrawerView(private val mLRUBitmapCache: ImageCache?) : BottomSheetDialogFragment() {

    /** The system recreates a shown drawer through this, e.g. after a rotation (see onCreate). */
    constructor() : this(null)

    companion object {
        // Shared by every instance. create sets it before constructing, so the new drawer's
        // ownListener captures it while the object is being built.
        private var listener: StickerSelectListener? = null
        // Use this rather than the constructor. The listener must be in place before the instance
        // exists, because ownListener is read during construction.
        fun create(lruBitmapCache: ImageCache, callback: StickerSelectListener): StickerDrawerView {
            listener = callback
            return StickerDrawerView(lruBitmapCache)
        }
    }

    /**
     * A snapshot of the shared listener taken at construction. onDestroy compares against it to
     * tell whether a newer drawer has since replaced the listener.
     */
    private val ownListener = listener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated drawer has neither its screen's bitmap cache nor its listener, so it closes.
        if (mLRUBitmapCache == null) dismissAllowingStateLoss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The shared listener holds its screen; it is let go unless a newer drawer has set it.
        if (listener === ownListener) listener = null
    }

    private var stickerStore: RecentStickerDao? = null

    /**
     * Maps a joined path key to its hex hash. Binds run on background threads, so every read and
     * write goes through synchronized(keyCache).
     */
    private val keyCache = HashMap<String, String>()
    /**
     * An XXHash64 with seed 0. It is only called inside the keyCache lock, so concurrent binds
     * never share it at the same moment.
     */
    private val hasher: Algorithm.XXHash64 = Algorithm.XXHash64(0L)

    /**
     * Holds headers, custom tiles and editor stickers in display order. The adapter keeps a
     * reference to this same list, so later additions show up after notifyDataSetChanged.
     */
    private val items = ArrayList<Any>()
    private lateinit var rootView: RelativeLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: GridLayoutManager

    private fun initRecyclerView() {
        // With no database this stays null, so no recent stickers are listed and picks are not
        // recorded.
        stickerStore = AppController.database?.recentStickerDao
        // Initialize data
        addDefaultItems()

        // Setup span size lookup
        layoutManager = GridLayoutManager(context, 5).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Headers fill all five spans, so each pack starts on a new row; every other
                // payload takes one cell.
                override fun getSpanSize(position: Int) = if (items[position] is HeaderPayload) 5 else 1
            }
        }

        // Posting defers this until after layout, when recyclerView.width is known. For example, a
        // 1080 px wide grid gives 216 px cells, which also sets the cache decode size.
        recyclerView.post {
            val width = recyclerView.width / 5
            // The adapter is only attached inside this post. Items appended before then are still
            // counted because the adapter reads the same list, and notifyDataSetChanged on a null
            // adapter does nothing.
            val adapter = StickerAdapter(
                payloads = items,
                listener = listener,
                itemWidth = width
            )
            recyclerView.apply {
                this.layoutManager = this@StickerDrawerView.layoutManager
                setHasFixedSize(true)
                this.adapter = adapter
            }
        }
    }

    /**
     * Parses a stream shaped like {"version": n, "items": [{"name", "thumbnail", "stickers":
     * [...]}]} on a background thread, skipping unknown keys at either level. On success the
     * callback runs on that same thread. A parse failure is printed, and the callback is not
     * called, so no packs appear.
     */
    private fun loadEditorStickers(callback: StickerLoadCallback) {
        launchIo {
            val file: File = File(File(context?.filesDir, "assets"), "editor-stickers.json")
            val inputStream = file.inputStream()
            try {
                var version = 0
                // This local list shadows the fragment's items field; it only collects parsed
                // packs.
                val items = ArrayList<EditorSticker>()
                JsonReader(InputStreamReader(inputStream)).run {
                    beginObject()
                    while (hasNext()) {
                        when (nextName()) {
                            "version" -> version = nextInt()
                            "items" -> {
                                beginArray()
                                while (hasNext()) {
                                    beginObject()
                                    // A pack without a name or thumbnail keeps an empty string
                                    // here and is still added.
                                    var name = ""
                                    var thumbnail = ""
                                    val stickers = ArrayList<String>()
                                    while (hasNext()) {
                                        when (nextName()) {
                                            "name" -> name = nextString()
                                            "thumbnail" -> thumbnail = nextString()
                                            "stickers" -> {
                                                beginArray()
                                                while (hasNext()) {
                                                    stickers += nextString()
                                                }
                                                endArray()
                                            }

                                            else -> {
                                                skipValue()
                                            }
                                        }
                                    }
                                    items += EditorSticker(name, thumbnail, stickers)
                                    endObject()
                                }
                                endArray()
                            }

                            else -> {
                                skipValue()
                            }
                        }
                    }
                    endObject()
                    close()
                }
                callback.onStickersLoaded(version, items)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                inputStream.close()
            }
        }
    }

    /**
     * The header and watermark tile are added synchronously, so they always occupy positions 0 and
     * 1. Recent stickers and packs follow from background work.
     */
    private fun addDefaultItems() {
        // headerIcon is null here, so binding falls back to the drawable resource passed as
        // headerIconRes.
        items += HeaderPayload(
            headerText = "常用",
            headerIcon = null,
            R.drawable.ic_history_black_24dp
        )
        // Type 12 selects CustomStickerViewHolder; the listener receives the id "WATERMARK" when
        // this tile is tapped.
        items += CustomStickerPayload(
            type = 12,
            id = "WATERMARK",
            labelText = "水印",
            iconRes = R.drawable.ic_watermark
        )
        launchIo {
            // With no store this is null, the loop is skipped, and an empty list is still posted.
            val recentStickers = stickerStore?.getRecentStickers()
            val recentItems = ArrayList<Any>()
            // Recent entries rebuild the same payload that pack stickers use, taking the stored
            // assetUrl as the uri and packName as the display name.
            recentStickers?.forEach { sticker ->
                recentItems += EditorStickerPayload(
                    11,
                    "",
                    Uri.parse(sticker.assetUrl),
                    sticker.packName
                )
            }
            // context is null once the fragment is detached; the results are then dropped rather
            // than added.
            context?.runOnUiThread {
                items.addAll(recentItems)
                recyclerView.adapter?.notifyDataSetChanged()
            }
            // The pack file is only opened after the recent stickers have been handed to the UI
            // thread.
            loadEditorStickers(object : StickerLoadCallback {
                // Runs on the loader's background thread. Each pack becomes a full-width header
                // with its tray Uri, followed by one tile per sticker string.
                override fun onStickersLoaded(version: Int, stickers: List<EditorSticker>) {
                    val packItems = ArrayList<Any>()
                    stickers.forEach { sticker ->
                        packItems += HeaderPayload(
                            headerText = sticker.displayName,
                            headerIcon = Uri.parse(sticker.trayUrl)
                        )
                        for (item in sticker.stickers) {
                            packItems += EditorStickerPayload(
                                type = 11,
                                id = "",
                                uri = Uri.parse(item),
                                packDisplayName = sticker.displayName
                            )
                        }
                    }
                    context?.runOnUiThread {
                        items.addAll(packItems)
                        recyclerView.adapter?.notifyDataSetChanged()
                    }
                }
            })
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout root must be a RelativeLayout for this cast. recyclerView is assigned next
        // because initRecyclerView uses it.
        rootView = inflater.inflate(
            R.layout.fragment_sticker_view,
            container,
            false
        ) as RelativeLayout
        recyclerView = rootView.findViewById(R.id.recyclerView)
        initRecyclerView()
        return rootView
    }

    interface StickerLoadCallback {
        fun onStickersLoaded(version: Int, stickers: List<EditorSticker>)
    }

    data class EditorSticker(
        val displayName: String,
        val trayUrl: String,
        val stickers: List<String>
    )

    /**
     * An inner class, so it reaches the fragment's context, keyCache, stickerStore and
     * mLRUBitmapCache directly.
     */
    inner class StickerAdapter(
        private val payloads: List<Any>,
        val listener: StickerDrawerView.StickerSelectListener?,
        val itemWidth: Int
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View type 12 is a custom tile, 10 is a header, and anything else (11 in practice) is
            // an editor sticker.
            return when (viewType) {
                12 -> {
                    CustomStickerViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_custom_sticker_viewholder, parent, false)
                    )
                }

                10 -> {
                    HeaderViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_sticker_header_viewholder, parent, false)
                    )
                }

                else -> {
                    EditorStickerViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_sticker_viewholder_new, parent, false)
                    )
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            // A custom payload supplies its own type field, which is 12 for the watermark tile.
            return when (payloads[position]) {
                is HeaderPayload -> 10
                is CustomStickerPayload -> (payloads[position] as CustomStickerPayload).type
                else -> 11
            }
        }

        override fun getItemCount() = payloads.size

        /**
         * Clearing the Glide request stops a pending load from landing on a view that is about to
         * show another sticker.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            if (holder is EditorStickerViewHolder) {
                Glide.with(holder.thumbnail).clear(holder.thumbnail)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is HeaderViewHolder -> {
                    val headerItem = payloads[position] as HeaderPayload
                    with(holder) {
                        labelText.text = headerItem.headerText
                        // A pack header loads its Uri; the recent header has no Uri and loads its
                        // drawable resource id instead.
                        val icon = headerItem.headerIcon ?: headerItem.headerIconRes
                        val request = Glide.with(context!!)
                            .load(icon)
                            .centerInside()
                        request.into(thumbnail)
                    }
                }

                is EditorStickerViewHolder -> {
                    with(holder) {
                        // Clears the previous request and image before the asynchronous bind, so a
                        // reused tile does not keep showing its old sticker.
                        val request = Glide.with(context!!)
                        request.clear(thumbnail)
                        thumbnail.setImageDrawable(null)
                    }
                    val item = payloads[position] as EditorStickerPayload
                    launchIo {
                        val uri = item.uri
                        val pathSegments = uri.pathSegments
                        // For a path /a/b/pack/x.png, the segments are [a, b, pack, x.png]. That
                        // gives filename x.png and key pack_x.png.
                        val filename = pathSegments[pathSegments.size - 1]
                        // Hashed key of the path after its first two segments, memoized in keyCache
                        val key = pathSegments.drop(2).joinToString(separator = "_")
                        val lruKey = synchronized(keyCache) { if (keyCache.containsKey(key)) {
                            keyCache[key]!!
                        } else {
                            // Equal paths always give the same hex string, which serves as both
                            // the bitmap cache key and the database key.
                            String(HashUtils.toHex(hasher.hash(key.toByteArray()))).also {
                                keyCache[key] = it
                            }
                        } }
                        context?.runOnUiThread {
                            // The tag records which uri the holder currently shows;
                            // onResourceReady compares against it to discard results for a tile
                            // that has since been rebound.
                            holder.thumbnail.tag = item.uri
                            holder.thumbnail.setOnClickListener { view ->
                                onEditorStickerClick(lruKey, item, filename, view)
                            }
                        }
                        // Decodes at the square cell size, off the UI thread.
                        val cached = mLRUBitmapCache?.decodeBitmap(lruKey, itemWidth, itemWidth)
                        // A recycled bitmap cannot be drawn, so that case falls through to loading
                        // from the uri.
                        if (cached != null && !cached.isRecycled) {
                            context?.runOnUiThread {
                                val bitmapRequest = Glide.with(context!!)
                                    .asBitmap()
                                    .load(cached)
                                    .centerInside()
                                bitmapRequest.into(holder.thumbnail)
                            }
                        } else {
                            context?.runOnUiThread {
                            Glide.with(context!!)
                                .asBitmap()
                                .load(uri)
                                .into(object : CustomTarget<Bitmap>() {
                                    // The bitmap is set only if the holder still shows this uri.
                                    // It is cached either way, so the next bind of the same
                                    // sticker takes the cache path.
                                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                        context?.runOnUiThread {
                                            if (uri == holder.thumbnail.tag) {
                                                holder.thumbnail.setImageBitmap(resource)
                                            }
                                        }
                                        mLRUBitmapCache?.cacheBitmap(lruKey, resource)
                                    }

                                    override fun onLoadCleared(placeholder: Drawable?) {}
                                })
                            }
                        }
                    }
                }

                is CustomStickerViewHolder -> {
                    with(holder) {
                        val customItem = payloads[position] as CustomStickerPayload
                        labelText.text = customItem.labelText
                        icon.setImageResource(customItem.iconRes)
                        // Only the hitbox frame reacts to taps, not the whole item view.
                        hitbox.setOnClickListener { onCustomStickerClick(customItem, it) }
                    }
                }
            }
        }

        /**
         * Closes the drawer first, then passes the payload id to the listener.
         */
        private fun onCustomStickerClick(payload: CustomStickerPayload, view: View) {
            this@StickerDrawerView.dismiss()
            listener?.onCustomStickerSelected(payload.id)
        }

        /**
         * Removes any earlier row for the same key before inserting a fresh one, so a sticker is
         * stored once. The database work runs in the background while the listener is notified and
         * the drawer closes immediately.
         */
        private fun onEditorStickerClick(
            lruKey: String,
            payload: EditorStickerPayload,
            filename: String,
            view: View
        ) {
            if (stickerStore != null) {
                launchIo {
                    val sticker = stickerStore!!.existsByKeyAndFile(lruKey, filename)
                    val insertSticker =
                        RecentSticker(
                            null,
                            payload.packDisplayName,
                            payload.uri.toString(),
                            lruKey,
                            filename
                        )
                    if (sticker) {
                        stickerStore!!.deleteByLruKey(lruKey)
                    }
                    stickerStore!!.insertSticker(insertSticker)
                }
            }
            // The listener receives the hashed lruKey as payloadId, not the payload's own empty
            // id.
            listener?.onEditorStickerSelected(lruKey, payload.uri)
            dismiss()
        }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
        val labelText: TextView = itemView.findViewById(R.id.labelText)
    }

    inner class CustomStickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val hitbox: FrameLayout = itemView.findViewById(R.id.hitbox)
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val labelText: TextView = itemView.findViewById(R.id.labelText)
    }

    inner class EditorStickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
    }

    /**
     * headerIconRes is only read when headerIcon is null.
     */
    data class HeaderPayload(
        val headerText: String,
        val headerIcon: Uri? = null,
        val headerIconRes: Int? = -1
    )

    data class CustomStickerPayload(
        val type: Int,
        val id: String,
        val labelText: String,
        val iconRes: Int
    )

    /**
     * In the code shown, type is always 11 and id is always empty; uri identifies the sticker.
     */
    data class EditorStickerPayload(
        val type: Int,
        val id: String,
        val uri: Uri,
        val packDisplayName: String
    )

    /**
     * Editor picks report the hashed key and the sticker uri. Custom picks report the payload id,
     * such as "WATERMARK".
     */
    interface StickerSelectListener {
        fun onEditorStickerSelected(payloadId: String, uri: Uri)
        fun onCustomStickerSelected(payloadId: String)
    }
}
