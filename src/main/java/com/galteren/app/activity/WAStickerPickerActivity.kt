/*
 * Loads the local sticker packs and shows them in two linked views: a row of pack thumbnails and a
 * ViewPager of StickerPackFragment pages, one per pack in the same order. Tapping a thumbnail
 * moves the pager, and selecting a page highlights its thumbnail. A sticker picked inside a page
 * is appended to a chat-style preview list, and tapping a preview sticker jumps the pager back to
 * that sticker's pack. The bottom button sends the current page's pack to WhatsApp by intent, and
 * a cancelled result is reported in onActivityResult. onCreate must call loadStickerPacks before
 * the indicator, pager and list setup, because those steps read stickerPacks and
 * stickerPackLoader.
 */
package com.galteren.app.activity

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.databinding.WaStickerPickerBinding
import com.bumptech.glide.Glide
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.fragment.StickerPackFragment
import com.galteren.app.utils.StickerPackLoader
import com.galteren.app.showToastSafely
import stickers.StickerCallback
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Shows the local sticker packs in a chat-like preview and
 * lets the user add the selected pack to WhatsApp.
 */
class WAStickerPickerActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate before any setup helper runs; every view access in the class goes
     * through it.
     */
    private lateinit var binding: WaStickerPickerBinding

    /**
     * Holds one entry per pack, in stickerPacks order, so an index here is also a pager position.
     */
    private val indicators = ArrayList<PackIndicator>()
    /**
     * The same list instance is handed to StickerMsgAdapter, so addSticker only appends here and
     * then notifies the adapter.
     */
    private val messages = ArrayList<StickerItem>()
    /**
     * Stays empty when no packs are found; in that case setupIndicatorsAndPager builds nothing.
     */
    private var stickerPacks: List<StickerPackLoader.StickerPack> = emptyList()

    private var stickerAdapter: StickerMsgAdapter? = null
    /**
     * Created in loadStickerPacks. PackIndicator dereferences it with !!, so indicators must be
     * built after loading.
     */
    private var stickerPackLoader: StickerPackLoader? = null

    /**
     * Set by onPause and never cleared, so any later finish reports RESULT_CANCELED.
     */
    private var isPaused: Boolean = false
    /**
     * Keeps slideBottomBar from starting a new animation while one is running; onAnimationEnd
     * clears it.
     */
    private var isAnimating = false

    companion object {
        /**
         * The adapter compares view types against these codes to choose a row layout.
         */
        val TEXT_ME_TYPE = 26
        val TEXT_HER_TYPE = 27

        val STICKER_ME_TYPE = 42
        val STICKER_HER_TYPE = 43
    }

    interface OnIndicatorClickListener {
        fun onIndicatorSelected(position: Int)
    }

    abstract class StickerItem
    abstract class StickerMsg(
        val sticker: StickerPackLoader.Sticker,
        val stickerPack: StickerPackLoader.StickerPack
    ) : StickerItem()
    class MeStickerMsg(sticker: StickerPackLoader.Sticker, stickerPack: StickerPackLoader.StickerPack) : StickerMsg(sticker, stickerPack)

    inner class TextMsgViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val messageView: TextView = itemView.findViewById(R.id.message)
        private val timestampView: TextView = itemView.findViewById(R.id.timestamp)
    }

    inner class StickerMsgViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
        val timestampView: TextView = itemView.findViewById(R.id.timestamp)
    }

    inner class StickerPackPagerAdapter constructor(
        fragmentManager: FragmentManager,
        private val stickerPackList: List<StickerPackLoader.StickerPack>
    ) : FragmentPagerAdapter(fragmentManager) {

        override fun getCount(): Int = stickerPackList.size

        /**
         * Each page gets its pack identifier, a callback that forwards the picked sticker to
         * addSticker, and a scroll listener that drives the bottom button.
         */
        override fun getItem(position: Int): Fragment {
            return StickerPackFragment.newInstance(
                stickerPackList[position].identifier,
                object : StickerCallback {
                    override fun onStickerSelected(
                        sticker: StickerPackLoader.Sticker,
                        stickerPack: StickerPackLoader.StickerPack
                    ) {
                        addSticker(sticker, stickerPack)
                    }
                },
                object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // Positive dy hides the button. Zero or negative dy shows it, so a scroll
                        // of dy = 12 hides it and dy = -3 brings it back.
                        if (dy > 0) {
                            slideBottomBar(false)
                        } else {
                            slideBottomBar(true)
                        }
                    }
                }
            )
        }

    }

    /**
     * Inflates the view without a parent; the caller adds rootView to the indicator container. A
     * click reports this indicator's position to the callback.
     */
    inner class PackIndicator constructor(pack: StickerPackLoader.StickerPack, position: Int, callback: OnIndicatorClickListener) {

        private val thumbnail: ImageView
        private val animatedIndicator: ImageView
        private val indicator: View
        val view: View = layoutInflater.inflate(R.layout.item_wasticker_picker_indicator, null, false)

        fun hideIndicator() {
            indicator.visibility = View.INVISIBLE
        }

        fun showIndicator() {
            indicator.visibility = View.VISIBLE
        }

        val rootView: View
            get() = this.view

        init {
            thumbnail = view.findViewById(R.id.thumbnail)
            animatedIndicator = view.findViewById(R.id.animated_indicator)

            // Thumbnail loading and the animated-pack badge are wrapped together. A failure is
            // recorded and printed, and the indicator is still built without a thumbnail.
            try {
                val file = stickerPackLoader!!.getPackDirectory(pack, true)
                Glide.with(applicationContext).load(file).into(thumbnail)

                Utils.log("isAnimatedPack->" + pack.animatedStickerPack)
                if (pack.animatedStickerPack) {
                    animatedIndicator.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance()?.recordException(e)
                e.printStackTrace()
            }

            // Looked up after the try block, so the field is assigned even when loading throws.
            indicator = view.findViewById(R.id.indicator)

            view.setOnClickListener { callback.onIndicatorSelected(position) }

            // Every indicator starts hidden; setupIndicatorsAndPager then shows only the first
            // one.
            hideIndicator()
        }
    }

    inner class StickerMsgAdapter constructor(
        private val conversation: List<StickerItem>,
        private val callback: StickerCallback
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = conversation.size

        /**
         * Any MeStickerMsg maps to the sticker row. addSticker adds only MeStickerMsg, so every
         * row in this list is a sticker row.
         */
        override fun getItemViewType(position: Int): Int {
            return if (conversation[position] is MeStickerMsg) {
                STICKER_ME_TYPE
            } else {
                TEXT_ME_TYPE
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is StickerMsgViewHolder) {
                // The cast relies on sticker holders being created only for MeStickerMsg items.
                val stickerMsg = conversation[position] as StickerMsg
                val file = stickerPackLoader?.getStickerFile(
                    stickerMsg.stickerPack,
                    stickerMsg.sticker.imageFile,
                    true
                )
                Glide.with(this@WAStickerPickerActivity).load(file)
                    .into(holder.thumbnail)

                // Fake time
                val sdf = SimpleDateFormat("HH:mm")
                val currentDateandTime = sdf.format(Date())

                // A tap is passed back through the callback; the callback given in
                // setupStickerMessageList selects the sticker's pack page.
                holder.thumbnail.setOnClickListener { callback.onStickerSelected(stickerMsg.sticker, stickerMsg.stickerPack) }
                holder.timestampView.text = currentDateandTime
            } else if (holder is TextMsgViewHolder) {
                // text messages are never added to the conversation
                throw NullPointerException()
            }
        }

        /**
         * Picks the layout from the view type: sticker-me, sticker-her or text-her. Any other
         * code, including TEXT_ME_TYPE, falls through to the text-me layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == STICKER_ME_TYPE) {
                val inflate = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_wasticker_preview_sticker_me, parent, false)
                return StickerMsgViewHolder(inflate)
            }
            if (viewType == STICKER_HER_TYPE) {
                val inflate = LayoutInflater.from(parent.context).inflate(R.layout.row_wasticker_preview_sticker_her, parent, false)
                return StickerMsgViewHolder(inflate)
            }
            if (viewType == TEXT_HER_TYPE) {
                val inflate = LayoutInflater.from(parent.context).inflate(R.layout.row_wasticker_preview_msg_her, parent, false)
                return TextMsgViewHolder(inflate)
            }

            val inflate = LayoutInflater.from(parent.context).inflate(R.layout.row_wasticker_preview_msg_me, parent, false)
            return TextMsgViewHolder(inflate)
        }
    }

    /**
     * Only moves the pager; the page change listener then updates which indicator is highlighted.
     */
    private val indicatorListener = object : OnIndicatorClickListener {
        override fun onIndicatorSelected(position: Int) {
            binding.viewPager.setCurrentItem(position, true)
        }
    }

    /**
     * A null or empty result shows two toasts and calls finish. onCreate still runs the remaining
     * setup steps afterwards, with stickerPacks left empty.
     */
    private fun loadStickerPacks() {
        stickerPackLoader = StickerPackLoader(this)
        val stickerPacks: List<StickerPackLoader.StickerPack>? = stickerPackLoader!!.listLocalPacks()
        if (!stickerPacks.isNullOrEmpty()) {
            this.stickerPacks = stickerPacks
        } else {
            showToastSafely("No stickerpack found\n stickers should placed in")
            showToastSafely("sdcard/Android/data/\ncom.galteren.app/files/dev/wasticker")
            finish()
        }
    }

    private fun setStatusText(typing: Boolean) {
        // true shows the typing text and false shows the online text; this class only ever passes
        // false.
        binding.statusText.text = if (typing) {
            "輸入中…"
        } else {
            "在線上"
        }
    }

    private fun setupSendButton() {
        binding.btnAddToWhatsApp.setOnClickListener {
            // The pager adapter is built from this same list, so currentItem indexes it directly.
            val stickerPack = stickerPacks[binding.viewPager.currentItem]
            val intent = Intent()
            // The extras name the pack id, the content provider authority that serves the pack
            // data, and the display name.
            intent.action = "com.whatsapp.intent.action.ENABLE_STICKER_PACK"
            intent.putExtra("sticker_pack_id", stickerPack.identifier)
            intent.putExtra(
                "sticker_pack_authority",
                "com.galteren.app.stickercontentprovider"
            )
            intent.putExtra("sticker_pack_name", stickerPack.displayName)

            // we will handle the result
            try {
                // Request code 291 is matched in onActivityResult. If the launch throws, for
                // example because no app handles the action, the error is recorded and a toast
                // asks the user to update WhatsApp.
                startActivityForResult(intent, 291)
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance()?.recordException(e)
                Toast.makeText(
                    applicationContext,
                    "請更新 WhatsApp 版本以取得貼圖",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun setupIndicatorsAndPager() {
        // Indicators are created and added to the container before the pager adapter is set, so
        // onPageSelected can always index indicators by position.
        if (stickerPacks.isNotEmpty()) {
            stickerPacks.forEachIndexed { position, pack ->
                val packIndicator = PackIndicator(pack, position, indicatorListener)
                this.indicators.add(packIndicator)
                binding.pagerIndicatorContainer.addView(packIndicator.rootView)
            }

            val manager = supportFragmentManager
            val stickerPackPagerAdapter = StickerPackPagerAdapter(manager, stickerPacks)

            binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(p0: Int) {
                }

                override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
                }

                // Highlights the indicator at the selected position and hides every other one. The
                // container is scrolled to that indicator's left and top edges so it is in view.
                override fun onPageSelected(position: Int) {
                    indicators.forEachIndexed { index, indicator ->
                        if (index == position) {
                            val indicatorView = indicator.view
                            binding.pagerIndicatorContainerScrollView.smoothScrollTo(
                                indicatorView.left,
                                indicatorView.top
                            )
                            indicator.showIndicator()
                        } else {
                            indicator.hideIndicator()
                        }
                    }
                }
            })
            // Setting the adapter does not trigger onPageSelected for the first page, so indicator
            // 0 is shown here. It exists because stickerPacks is not empty in this branch.
            indicators[0].showIndicator()

            binding.viewPager.setAdapter(stickerPackPagerAdapter)
        }
    }

    private fun setupStickerMessageList() {
        try {
            // Picks a random background file. The index is (random * size) truncated: for 3 files,
            // 0.72 * 3 = 2.16 gives index 2, so the range is 0 to size - 1. Any failure is only
            // printed, and the list is still set up.
            val list = File(File(AppController.appContext.filesDir, "assets"), "wallpaper").listFiles()
            if (list != null && list.isNotEmpty()) {
                val file: File = list[(Math.random() * list.size).toInt()]
                val requestBuilder =
                    Glide.with(applicationContext)
                        .load(file).centerCrop()
                requestBuilder.into(binding.recyclerBackground)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A tapped preview sticker is matched to its pack by identifier. Each match calls
        // setCurrentItem, so if identifiers repeat, the last matching index is the one that
        // sticks.
        stickerAdapter = StickerMsgAdapter(
            messages,
            object : StickerCallback {
                override fun onStickerSelected(
                    sticker: StickerPackLoader.Sticker,
                    stickerPack: StickerPackLoader.StickerPack
                ) {
                    stickerPacks.forEachIndexed { index, pack ->
                        if (pack.identifier == stickerPack.identifier) {
                            binding.viewPager.setCurrentItem(index, true)
                        }
                    }
                }
            })

        binding.preview.setAdapter(stickerAdapter)
        binding.preview.setLayoutManager(LinearLayoutManager(applicationContext))
        setStatusText(false)
    }

    private fun setupStatusBar() {
        // The status bar colour is set only on API 23 and above; older devices keep the theme
        // colour.
        if (Build.VERSION.SDK_INT >= 23) {
            val window = window
            window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            val window2 = this.window
            window2?.statusBarColor = Color.parseColor("#064b46")
        }
    }

    private fun setupBackButton() {
        binding.backButton.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Appends the sticker, refreshes the whole list and scrolls to the newest row. After the first
     * sticker, messages.size - 1 is 0. onScrollSettled is then posted 500 ms later on the current
     * thread's Looper.
     */
    fun addSticker(sticker: StickerPackLoader.Sticker, stickerPack: StickerPackLoader.StickerPack) {
        messages.add(MeStickerMsg(sticker, stickerPack))
        stickerAdapter?.notifyDataSetChanged()
        binding.preview.scrollToPosition(messages.size - 1)

        Handler().postDelayed({ onScrollSettled() }, 500)
    }

    private fun onScrollSettled() {
    }

    /**
     *
     * @param show 是否顯示按鈕
     */
    fun slideBottomBar(show: Boolean) {
        // While an animation runs, further requests are dropped, so a change of scroll direction
        // within the 150 ms is ignored. show = true moves the button to translationY 0; false
        // moves it down by its own height.
        if (!isAnimating) {
            isAnimating = true
            binding.btnAddToWhatsApp.animate()
                .translationY(if (show) 0f else binding.btnAddToWhatsApp.height.toFloat())
                .setDuration(150)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(p0: Animator) {
                        isAnimating = false
                    }

                    override fun onAnimationCancel(p0: Animator) {}
                    override fun onAnimationRepeat(p0: Animator) {}
                    override fun onAnimationStart(p0: Animator) {}
                })
                .start()
        }
    }

    /**
     * If onPause has run, the result is RESULT_CANCELED; otherwise it is
     * PasscodeActivity.RESULT_PIN_SUCCESS. This also applies to the finish call made in
     * loadStickerPacks.
     */
    override fun finish() {
        if (isPaused) {
            setResult(Activity.RESULT_CANCELED)
        } else {
            setResult(PasscodeActivity.RESULT_PIN_SUCCESS)
        }
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only cancelled results for request 291 are handled; RESULT_OK and other codes are
        // ignored. With data, the validation_error extra is passed to Utils.omfg only if present.
        // Without data, "unknown error" is passed instead.
        if (requestCode == 291 && resultCode == Activity.RESULT_CANCELED) {
            if (data != null) {
                val extra = data.getStringExtra("validation_error")
                if (extra != null) {
                    Utils.omfg(extra)
                }
            } else {
                Utils.omfg("unknown error")
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // The binding must exist before any setup helper runs, since each one reads views through
        // it.
        binding = WaStickerPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupStatusBar()
        setupBackButton()
        // Packs are loaded before the indicators, pager, preview list and send button are set up,
        // because all of these read stickerPacks or stickerPackLoader.
        loadStickerPacks()
        setupIndicatorsAndPager()
        setupStickerMessageList()
        setupSendButton()
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }
}
