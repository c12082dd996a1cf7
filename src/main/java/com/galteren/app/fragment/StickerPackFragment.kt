/*
 * Shows one sticker pack as a four-column grid of thumbnails and passes taps on to a callback.
 * newInstance stores the callback and scroll listener in companion fields shared by every
 * instance, and puts the pack identifier in the arguments. onCreateView loads the pack through
 * StickerPackLoader and builds a RecyclerView around it. Each bound cell loads its sticker file
 * with Glide, and a tap goes through StickerForwarder to the callback stored most recently.
 */
package com.galteren.app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.galteren.app.R
import com.galteren.app.utils.StickerPackLoader
import stickers.StickerCallback
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

class StickerPackFragment : Fragment() {

    private var stickerPack: StickerPackLoader.StickerPack? = null
    private var stickerManager: StickerPackLoader? = null
    private var identifier: String = ""

    companion object Factory {

        /**
         * Each newInstance call overwrites these two fields, so all existing instances switch to
         * the latest callback and scroll listener.
         */
        private var stickerCallback: StickerCallback? = null
        private var scrollListener: RecyclerView.OnScrollListener? = null

        fun newInstance( identifier: String,callback:StickerCallback?,scrollListener:RecyclerView.OnScrollListener?): StickerPackFragment {
            return StickerPackFragment().apply {
                StickerPackFragment.Factory.scrollListener = scrollListener
                stickerCallback = callback
                arguments = (Bundle().apply {
                    putString("identifier", identifier)
                })
            }
        }

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val recyclerContainer = RecyclerView(requireContext())

        stickerManager = StickerPackLoader(requireContext())

        // An absent identifier argument becomes an empty string before it is passed to loadPack.
        identifier = requireArguments().getString("identifier", "")
        stickerPack = stickerManager!!.loadPack(identifier, true)

        // The !! throws if loadPack returned null.
        recyclerContainer.adapter = StickerAdapter(stickerPack!!,StickerForwarder())
        recyclerContainer.layoutManager = GridLayoutManager(context,4)
        scrollListener?.let {
            recyclerContainer.addOnScrollListener(it)
        }
        return recyclerContainer
    }

    private inner class StickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
    }

    private inner class StickerAdapter(private val stickerPack: StickerPackLoader.StickerPack, private val callback:StickerCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sticker_viewholder,parent, false)
            return StickerViewHolder(view)
        }

        fun bindSticker(holder: StickerViewHolder, position: Int) {
            val sticker = stickerPack.stickers!![position]
            val stickerFile = stickerManager!!.getStickerFile(stickerPack, sticker.imageFile, true)
            // Both disk and memory caching are turned off, so every bind reloads the thumbnail
            // from the sticker file.
            with(Glide.with(context!!).load(stickerFile)) {
                apply((RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE) as RequestOptions).skipMemoryCache(true)).into(holder.thumbnail)
            }
            // The listener captures the position from bind time and looks the sticker up again
            // when tapped.
            holder.thumbnail.setOnClickListener {
                callback.onStickerSelected(stickerPack.stickers[position],stickerPack)
            }

        }

        /**
         * The count comes from the pack's size, while bindSticker indexes the stickers list, so
         * the two must match.
         */
        override fun getItemCount(): Int {
            return stickerPack.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindSticker(holder as StickerViewHolder, position)
        }

    }

    // Forwards sticker selections to the callback registered through newInstance
    class StickerForwarder : StickerCallback {
        /**
         * When no callback has been stored, the elvis yields Unit and the tap is ignored.
         */
        override fun onStickerSelected(sticker: StickerPackLoader.Sticker, stickerPack: StickerPackLoader.StickerPack) = stickerCallback?.onStickerSelected(sticker,stickerPack) ?: Unit
    }

}
