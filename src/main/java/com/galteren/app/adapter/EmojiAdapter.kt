/*
 * Drives a RecyclerView of emoji tab icons, optionally led by a history slot whose on/off setting
 * is read once at construction. Binding maps each adapter position back to an emoji, loads its
 * image from the app data directory and styles the selected cell. setSelectedPosition moves the
 * selection by rebinding the old and new cells, and taps go to the registered listener with the
 * adapter position.
 */
package com.galteren.app.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.obj.json.Emoji
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.ImageFitTransformer
import java.io.File

/**
 * Emoji 分頁用嘅 Adapter。
 * 會負責處理點擊、兩種顯示模式（靜態圖／動圖）、以及選中狀態嘅背景高亮。
 */
class EmojiAdapter(private var emojis: List<Emoji>) : RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder>() {
    class EmojiViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val holder: LinearLayout = v.findViewById(R.id.holder)
        val imageView: SimpleDraweeView = v.findViewById(R.id.imageView)
    }

    // Emoji 圖片點擊回調
    private var listener: OnCardClickListener? = null


    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): EmojiViewHolder {
        return EmojiViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_emoji_tab, viewGroup, false))
    }

    // 用嚟紀錄選中緊嘅第幾格 emoji，以決定要顯示靜態圖定係動圖
    private var selectedPosition = 0
    // 「最近使用」開關：開嘅話 index 0 會顯示歷史圖示，其他格由 emojis 右移一格
    private var showRecent = AppSettings.getBoolean2("recent_used_icon", true)

    override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
        // Only a usingTheme value of 42 counts as light here; it picks the history icon colour and
        // the highlight tint below.
        val isLightTheme = Utils.usingTheme == 42
        if (showRecent && position == 0) {
            holder.imageView.controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(if (isLightTheme) R.drawable.ic_history_black_24dp else R.drawable.ic_history_white_24dp).setAutoRotateEnabled(true).build())
                    .setOldController(holder.imageView.controller)
                    .setAutoPlayAnimations(false)
                    .build()
        } else {
            // With the history slot on, positions shift by one: for 5 emojis getItemCount is 6,
            // and position 3 reads emojis[2].
            val url = emojis[position + if (showRecent) -1 else 0].icons[0][1]
            //unselected cells load the static png, the selected one loads the original animation
            val actualUrl = if (selectedPosition != position) url.replace("faces", "faces_png").replace(".gif", ".png") else url
            // Autoplay is enabled only for the selected cell. Every occurrence of "faces" is
            // replaced, so "faces/a.gif" becomes "faces_png/a.png", and the path resolves against
            // AppController.dataFilesDir.
            holder.imageView.controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(File(AppController.dataFilesDir, actualUrl))).setAutoRotateEnabled(true).build())
                    .setOldController(holder.imageView.controller)
                    .setAutoPlayAnimations(selectedPosition == position)
                    .build()
        }
        // Both branches set the background because recycled holders keep the old colour; alpha
        // 0x20 gives a faint overlay, while 0x00FFFFFF gives none.
        if (selectedPosition == position) {
            holder.holder.setBackgroundColor(if (isLightTheme) 0x20000000 else 0x20FFFFFF)
        } else {
            holder.holder.setBackgroundColor(0x00FFFFFF)
        }
        holder.imageView.hierarchy.actualImageScaleType = ImageFitTransformer()
        // The lambda captures the position from this bind, so a click reports the position as of
        // the last rebind.
        holder.itemView.setOnClickListener { view: View -> handleItemClick(holder, position, view) }
    }

    override fun getItemCount(): Int {
        return emojis.size + if (showRecent) 1 else 0
    }

    /** 注冊 Emoji 圖片點擊回調 */
    fun setOnCardClickListener(onCardClickListener: OnCardClickListener) {
        listener = onCardClickListener
    }

    /** 設定目前選中嘅格，同時刷新兩格以更新背景同動畫 */
    fun setSelectedPosition(selectedPosition: Int) {
        // The old position is saved first so the previously selected cell and the new one both
        // rebind; if they are equal, the same cell is refreshed twice.
        val of = this.selectedPosition
        this.selectedPosition = selectedPosition
        notifyItemChanged(of)
        notifyItemChanged(selectedPosition)
    }

    /** 換一個分頁嘅 Emoji 清單（有冇加「最近使用」由 init 時嘅開關決定） */
    fun setEmojis(emojis: List<Emoji>) {
        this.emojis = emojis
        // selectedPosition is kept, so the same slot stays highlighted in the new list.
        notifyDataSetChanged()
    }

    private fun handleItemClick(holder: EmojiViewHolder, position: Int, view: View) {
        // Reports holder.itemView rather than the clicked view argument; nothing happens if no
        // listener is registered.
        listener?.onCardClick(holder.itemView, position)
    }

    fun interface OnCardClickListener {

        fun onCardClick(view: View, position: Int)
    }
}
