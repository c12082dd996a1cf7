/*
 * Shows the display settings as a preference list with an embedded preview of a sample thread, and
 * restyles that preview as settings change. initViews copies the relevant settings from
 * AppSettings into fields, builds the items and registers the folder-picker launcher. onViewsReady
 * then embeds the preview from createPreviewView. When an item changes, itemListener updates the
 * matching field and finds the preview views it must restyle by the string tags that
 * createCommentView set (#IMAGE, #CONTENT, #LIMOJI and others), often moving the panel and posting
 * a scroll 150 ms later. Choosing a custom download folder opens the system tree picker, and
 * handleDirectoryResult either keeps the granted folder or resets the setting.
 */
package com.galteren.app.fragment.preference

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.DocumentsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.intDpToPx
import com.galteren.app.obj.DummyMessageObject
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.ImageFitTransformer

import settings.HeaderItem
import settings.ListPreferenceItem
import settings.SettingsItem
import settings.SwitchPreference2

import java.io.File

/**
 * The preview views are never kept in fields; each update looks them up again through
 * findTaggedViews, so every tag used by the listener must be set while the comment views are
 * built.
 */
class DisplayPreferenceFragment : VisualisedSettingFragment() {
    private var title: String? = null

    /**
     * Copies of the settings the preview depends on. initViews loads them, and each listener
     * branch compares the incoming value with its copy, so a value equal to the current one leaves
     * the preview alone.
     */
    private var viewPagerMode = false
    private var loadAllImages = true
    private var reduceBandwidth = true
    private var animationIcon = true
    private var loadIcon = false
    private var shrinkReply = false

    /**
     * Maps a setting_fontsize value to a text size in sp, the unit the TextView.textSize setter
     * uses. For example "large" gives 18f. Lookups use !!, so a stored value other than these five
     * keys throws.
     */
    private val fontSizes = hashMapOf(
        "xxlarge" to 24,
        "xlarge" to 22,
        "large" to 18,
        "normal" to 14,
        "small" to 10
    )

    companion object {
        // The title travels in the arguments bundle so it survives fragment re-creation; initViews
        // reads it back.
        fun newInstance(title: String): DisplayPreferenceFragment {
            val args = Bundle()
            args.putString("title", title)
            val fragment = DisplayPreferenceFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Dispatches on the category IDs given in buildItems. The casts show that list items pass a
     * String value and switches pass a Boolean.
     */
    private val itemListener = object : SettingsItem.ItemListener {
        override fun onValueChanged(categoryID: Int, value: Any) {
            when (categoryID) {
                // Only "load_all" means load every image; any other value from the list shows the
                // placeholder icon. The first #IMAGE view must exist, or indexing [0] throws.
                501 -> {
                    if (loadAllImages != (value as String).equals("load_all")) {
                        loadAllImages = (value as String).equals("load_all")
                        val holder = findTaggedViews("#IMAGE")[0].get() as ImageView
                        loadImageIcon(holder)
                    }
                }
                502 -> {
                    // The Boolean cast in the comparison smart-casts value, so the assignment
                    // needs no second cast.
                    if (reduceBandwidth != value as Boolean) {
                        reduceBandwidth = value
                        val holder = findTaggedViews("#IMAGE")[0].get() as ImageView
                        loadImageIcon(holder)
                    }
                }
                // The size is re-read from AppSettings rather than taken from value. A content
                // view whose weak reference has been cleared is skipped by the nullable cast and
                // continue.
                504 -> {
                    for (viewWeak in findTaggedViews("#CONTENT")) {
                        val view = viewWeak.get() as TextView? ?: continue
                        view.textSize = fontSizes[AppSettings.getString2("setting_fontsize", "normal")]!!
                            .toFloat()
                    }
                }
                // Pager mode uses a different layout, so the whole preview is rebuilt.
                // createPreviewView reads the viewPagerMode just assigned, which is why the field
                // is set first.
                505 -> {
                    if (viewPagerMode != value as Boolean) {
                        viewPagerMode = value
                        collapsePanel()
                        // The scroll to the top is posted 150 ms after collapsePanel is called
                        // instead of running at once.
                        Handler().postDelayed({
                            scrollToY(0)
                        }, 150)
                        setEmbeddedView(createPreviewView())
                    }
                }
                // Both icon switches go through refreshLimojiImages, which reloads the icons using
                // the current loadIcon and animationIcon values.
                509 -> {
                    if (animationIcon != value as Boolean) {
                        animationIcon = value
                        refreshLimojiImages()
                    }
                }
                508 -> {
                    if (loadIcon != value as Boolean) {
                        loadIcon = value
                        refreshLimojiImages()
                    }
                }
                // Applies the same visibility swap that createCommentView does at build time. With
                // shrinkReply on, the short line is shown, and the full text and the grandparent
                // of the reply icon are hidden. The two places must stay in step.
                511 -> {
                    if (shrinkReply != value as Boolean) {
                        shrinkReply = value
                        collapsePanel()
                        Handler().postDelayed({
                            // Scrolls to 192 dp, converted to pixels. context!! throws if the
                            // fragment is detached when the post runs.
                            scrollToY(intDpToPx(context!!, 192))
                        }, 150)
                        val richTextHolder = findTaggedViews("#RICH_TEXT")[0].get() as TextView
                        richTextHolder.visibility = if (shrinkReply) View.GONE else View.VISIBLE
                        val shortTextHolder = findTaggedViews("#SHORT_TEXT")[0].get() as TextView
                        shortTextHolder.visibility = if (shrinkReply) View.VISIBLE else View.GONE
                        val holder = findTaggedViews("#ACTION_REPLY")[0].get() as ImageView
                        (((holder.parent as ViewGroup).parent as ViewGroup)).visibility =
                            if (shrinkReply) View.GONE else View.VISIBLE
                    }
                }
                // Items 517 to 519 depend on this choice, so the whole list is rebuilt before
                // anything else. Choosing "galteren" also calls Utils.requestPermission with the
                // current activity.
                516 -> {
                    replacePreferences(buildItems())
                    if ((value as String).equals("galteren")) {
                        Utils.requestPermission(activity!!)
                    }
                }
                // Only "custom" opens a picker. The initial URI points the tree picker at the
                // Pictures directory of primary storage through the external storage documents
                // authority.
                517 -> {
                    if ((value as String).equals("custom")) {
                        val rootTreeUri = DocumentsContract.buildDocumentUri(
                            "com.android.externalstorage.documents",
                            "primary:" + Environment.DIRECTORY_PICTURES
                        )
                        val openDocumentIntent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                            putExtra(DocumentsContract.EXTRA_INITIAL_URI, rootTreeUri)
                            // Asks for read, write, persistable and prefix grants, so
                            // handleDirectoryResult can persist the read and write access it
                            // needs.
                            flags = (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
                        }
                        // launcher is assigned in initViews, which must have run before this
                        // point; the picked folder arrives in handleDirectoryResult.
                        launcher.launch(openDocumentIntent)
                    }
                }
            }
        }

        // Clicks need no handling here; only value changes update the preview.
        override fun onItemClick(index: Int, categoryID: Int, which: View) {}
    }

    /**
     * Builds the list in display order: headers 31 to 35 and items 501 to 519, whose IDs are the
     * keys itemListener switches on. Each list item gets its current value from AppSettings, using
     * the same default that initViews uses.
     */
    private fun buildItems(): ArrayList<SettingsItem> {
        val items = ArrayList<SettingsItem>()

        items.add(HeaderItem(31, "圖片載入"))
        items.add(ListPreferenceItem(501, "圖片載入設定", "setting_loadimage_2", R.array.setting_loadimage_arr, R.array.setting_loadimage_val, AppSettings.getString2("setting_loadimage_2", "load_all"), listener = itemListener))
        items.add(SwitchPreference2(502, "內文圖片壓縮", "setting_reducebandwidth", true, listener = itemListener))
        // Items built without a listener, such as 503, 507, 513 and 514, never reach itemListener,
        // so changing them does not touch the preview.
        items.add(SwitchPreference2(503, "媒體模式載入圖片鏈結", "setting_parseimage_gallery", false))

        items.add(HeaderItem(32, "內文外觀"))
        items.add(ListPreferenceItem(504, "字體大小", "setting_fontsize", R.array.setting_fontsize_arr, R.array.setting_fontsize_val, AppSettings.getString2("setting_fontsize", "normal"), listener = itemListener))
        items.add(SwitchPreference2(505, "橫向轉頁", "setting_viewpager", false, listener = itemListener))
        items.add(ListPreferenceItem(506, "到頁底按鈕長按行為", "setting_scroll_to_bottom_long_press_behavior", R.array.setting_scroll_to_bottom_long_press_behavior, R.array.setting_scroll_to_bottom_long_press_behavior_val, AppSettings.getString2("setting_scroll_to_bottom_long_press_behavior", "page_menu"), listener = itemListener))
        items.add(SwitchPreference2(507, "內文手勢返回", "setting_swipeback", true))
        items.add(SwitchPreference2(508, "載入表情圖示", "setting_loadicon", true, listener = itemListener))
        items.add(SwitchPreference2(509, "動態表情圖示", "setting_animationicon", false, listener = itemListener))
        items.add(SwitchPreference2(510, "自動隱藏標題列", "setting_scrollflags", false, listener = itemListener))
        items.add(SwitchPreference2(511, "簡略顯示短回覆", "setting_shrink_reply", true, listener = itemListener))
        items.add(SwitchPreference2(512, "簡略顯示引用回覆", "setting_shrink_quote", false, listener = itemListener))

        items.add(HeaderItem(33, "多媒體瀏覽"))
        items.add(SwitchPreference2(513, "YouTube 縮圖預覽", "setting_ytpreview", true))
        items.add(SwitchPreference2(514, "內置 YouTube 播放器", "setting_youtube", true))
        items.add(ListPreferenceItem(515, "播放器預設位置", "setting_player_default_pos", R.array.setting_player_default_pos, R.array.setting_player_default_pos_val, AppSettings.getString2("setting_player_default_pos", "top_right"), listener = itemListener))

        items.add(HeaderItem(34, "多媒體下載"))
        items.add(ListPreferenceItem(516, "多媒體下載器", "setting_default_download_manager", R.array.setting_default_download_manager, R.array.setting_default_download_manager_val, AppSettings.getString2("setting_default_download_manager", "galteren"), listener = itemListener))
        // Items 517 to 519 exist only while the downloader is "galteren", which is also the default.
        // The 516 handler rebuilds the list when this changes.
        if (AppSettings.getString2("setting_default_download_manager", "galteren") == "galteren") {
            items.add(ListPreferenceItem(517, "檔案儲存位置", "setting_default_download_directory", R.array.setting_default_download_directory, R.array.setting_default_download_directory_val, AppSettings.getString2("setting_default_download_directory", "default"), listener = itemListener))

            items.add(HeaderItem(35, "檔案儲存行為"))
            items.add(ListPreferenceItem(518, "單一檔案", "setting_pref_single_download_dir_strategy", R.array.setting_pref_single_download_dir_strategy, R.array.setting_pref_single_download_dir_strategy_val, AppSettings.getString2("setting_pref_single_download_dir_strategy", "same_directory"), listener = itemListener))
            items.add(ListPreferenceItem(519, "多個檔案（打包）", "setting_pref_multiple_download_dir_strategy", R.array.setting_pref_multiple_download_dir_strategy, R.array.setting_pref_multiple_download_dir_strategy_val, AppSettings.getString2("setting_pref_multiple_download_dir_strategy", "album"), listener = itemListener))
        }

        return items
    }

    /**
     * The fields must be loaded here, before onViewsReady calls createPreviewView, because the
     * preview reads them rather than AppSettings.
     */
    override fun initViews() {
        val args = arguments
        if (args != null) {
            if (args.containsKey("title")) {
                this.title = args.getString("title")
            }
        }
        viewPagerMode = AppSettings.getBoolean2("setting_viewpager", false)
        // Any value other than "load_all" becomes false, matching the 501 branch.
        loadAllImages = AppSettings.getString2("setting_loadimage_2", "load_all").equals("load_all")
        reduceBandwidth = AppSettings.getBoolean2("setting_reducebandwidth", true)
        animationIcon = AppSettings.getBoolean2("setting_animationicon", false)
        loadIcon = AppSettings.getBoolean2("setting_loadicon", true)
        shrinkReply = AppSettings.getBoolean2("setting_shrink_reply", true)

        // When no title argument was given, a fixed default heading is used.
        setupPreferenceList(title ?: "偏好設定", buildItems())

        // Registers the picker contract and stores the launcher used by the 517 branch.
        launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::handleDirectoryResult)
    }

    override fun onViewsReady() {
        // Embeds the first preview; the 505 branch replaces it later in the same way.
        setEmbeddedView(createPreviewView())
    }

    /**
     * Inflates the pager or the plain thread layout according to viewPagerMode, colors it for the
     * current theme, sets the sample title and appends the comment views.
     */
    private fun createPreviewView(): View {
        val root = LayoutInflater.from(context).inflate(
            if (viewPagerMode) R.layout.layout_preview_thread_pager else R.layout.layout_preview_thread, null
        ) as LinearLayout

        // Theme 43 gets the dark color set and every other theme the light set; createCommentView
        // makes the same choice.
        root.setBackgroundColor(Color.parseColor(if (Utils.usingTheme == 43) "#000000" else "#E0E0E0"))

        val headerHolder = root.findViewById<LinearLayout>(R.id.header)
        headerHolder.setBackgroundColor(Color.parseColor(if (Utils.usingTheme == 43) "#13FFFFFF" else "#FFFFFF"))

        val titleHolder = root.findViewById<TextView>(R.id.post_title)
        // The sample title follows setting_custom_title, which defaults to true, so the preview
        // shows which title form the thread would display.
        titleHolder.text = if (AppSettings.getBoolean2("setting_custom_title", true)) "[劇透] 日本生果開箱" else "日本水蜜桃開箱"

        addCommentViews(root)

        return root
    }

    // Sample comments shown in the thread preview
    private fun sampleMessages(): List<DummyMessageObject> {
        // The list position becomes the displayed index: addCommentViews passes i, and
        // createCommentView shows i + 1, so these four appear as #1 to #4.
        return listOf(
            DummyMessageObject("RoyalCup", "• 7m", "今日啱啱買咗一箱水蜜桃，\n依箱係最高等級royal/特秀級既岡山夢白桃，買咗＄900，一共有12個", false, true, false, false, false),
            DummyMessageObject("失樂猿", "• 7m", "推", true, false, true, false, false),
            DummyMessageObject("猴子偷圖", "• 6m", "Hello moto?", false, false, false, true, false),
            DummyMessageObject("RoyalCup", "• 6m", "", false, true, false, false, true)
        )
    }

    /**
     * Appends each sample comment followed by an 8 dp spacer, so the four messages add eight
     * children after the header.
     */
    private fun addCommentViews(root: ViewGroup) {
        for ((i, message) in sampleMessages().withIndex()) {
            val commentView = createCommentView(i, message)
            root.addView(commentView)

            val pad = View(context)
            pad.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, intDpToPx(context!!, 8)
            )
            root.addView(pad)
        }
    }

    /**
     * Builds one comment row and tags the views that later updates look up. The tags and
     * visibilities set here must match what the listener branches and helper methods expect.
     */
    private fun createCommentView(i: Int, message: DummyMessageObject): View {
        val commentView = LayoutInflater.from(context).inflate(R.layout.layout_preview_thread_comment, null) as LinearLayout
        commentView.setBackgroundColor(Color.parseColor(if (Utils.usingTheme == 43) "#191919" else "#FFFFFF"))

        val bgInnerColor = Color.parseColor(if (Utils.usingTheme == 43) "#2A2A2A" else "#EBEBEB")
        val bgOuterColor = Color.parseColor(if (Utils.usingTheme == 43) "#1A1A1A" else "#F5F5F5")
        val fgColor = Color.parseColor(if (Utils.usingTheme == 43) "#ccc6c0" else "#A5A4A4")

        val indexHolder = commentView.findViewById<TextView>(R.id.message_index)
        val authorHolder = commentView.findViewById<TextView>(R.id.message_author)
        val timeHolder = commentView.findViewById<TextView>(R.id.message_time)
        val contentHolder = commentView.findViewById<TextView>(R.id.message_content)
        val cardOuter = commentView.findViewById<CardView>(R.id.message_action_outer_card)
        val cardInner = commentView.findViewById<CardView>(R.id.message_action_inner_card)
        val actionThumbUp = commentView.findViewById<ImageView>(R.id.message_action_up)
        val actionThumbDown = commentView.findViewById<ImageView>(R.id.message_action_down)
        val actionReply = commentView.findViewById<ImageView>(R.id.message_action_reply)
        val actionMore = commentView.findViewById<ImageView>(R.id.message_action_more)

        cardOuter.setCardBackgroundColor(bgInnerColor)
        cardInner.setCardBackgroundColor(bgOuterColor)
        actionThumbUp.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN)
        actionThumbDown.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN)
        actionReply.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN)
        actionMore.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN)

        // Example: the first message, with i of 0, shows "#1".
        indexHolder.text = "#${i + 1}"
        if (message.isAuthor) {
            // Messages flagged isAuthor get a highlighted index; all others keep the layout's
            // color.
            indexHolder.setTextColor(Color.parseColor("#FBC308"))
        }

        authorHolder.text = message.authorName
        // Picks the red or blue member color by isFemale, each resolved from the row's own
        // context.
        authorHolder.setTextColor(if (message.isFemale) {
            ContextCompat.getColor(authorHolder.context, R.color.profileDialogMemberRed)
        } else {
            ContextCompat.getColor(authorHolder.context, R.color.profileDialogMemberBlue)
        })

        timeHolder.text = message.time
        contentHolder.text = message.content
        contentHolder.tag = "#CONTENT"
        // Uses the same map lookup as the 504 branch, so a fresh preview and a live update give
        // the same size.
        contentHolder.textSize = fontSizes[AppSettings.getString2("setting_fontsize", "normal")]!!.toFloat()
        // Rows after the first switch to the bold arrow icons; the first row keeps the ones from
        // the layout.
        if (i != 0) {
            actionThumbUp.setImageResource(R.drawable.ic_arrow_up_bold_white_24dp)
            actionThumbDown.setImageResource(R.drawable.ic_arrow_down_bold_white_24dp)
        }

        // Chooses the drawable the same way loadImageIcon does. With loadAllImages and
        // reduceBandwidth it uses momo_loss, with loadAllImages alone it uses momo, and without
        // loadAllImages it uses the placeholder icon.
        if (message.isImageReply) {
            val imageHolder = commentView.findViewById<ImageView>(R.id.message_image)
            imageHolder.visibility = View.VISIBLE
            imageHolder.tag = "#IMAGE"
            imageHolder.setImageResource(if (loadAllImages) {
                if (reduceBandwidth) R.drawable.momo_loss else R.drawable.momo
            } else R.drawable.ic_insert_photo_white_24dp)
            // Tapping the sample image scrolls the list to position 1 and clicks it 200 ms later;
            // index 1 of buildItems is item 501.
            imageHolder.setOnClickListener {
                scrollToPosition(1)
                Handler().postDelayed({
                    dispatchClickAtPosition(1, true)
                }, 200)
            }
        }

        // The alt text and the two icon views are shown in opposite states. Both images are loaded
        // even while hidden, so turning loadIcon on later only needs refreshLimojiImages to make
        // them visible.
        if (message.isLimojiReply) {
            val altTextHolder = commentView.findViewById<TextView>(R.id.message_limoji_alt_text)
            altTextHolder.tag = "#ALT_TEXT"
            altTextHolder.visibility = if (loadIcon) View.GONE else View.VISIBLE

            val imageHolder1 = commentView.findViewById<SimpleDraweeView>(R.id.message_limoji_1)
            imageHolder1.tag = "#LIMOJI"
            imageHolder1.visibility = if (loadIcon) View.VISIBLE else View.GONE
            imageHolder1.hierarchy.setActualImageScaleType(ImageFitTransformer())

            val imageHolder2 = commentView.findViewById<SimpleDraweeView>(R.id.message_limoji_2)
            imageHolder2.tag = "#LIMOJI"
            imageHolder2.visibility = if (loadIcon) View.VISIBLE else View.GONE
            imageHolder2.hierarchy.setActualImageScaleType(ImageFitTransformer())

            // Both GIFs are read from files under AppController.dataFilesDir; refreshLimojiImages
            // builds the same two URIs.
            val uri1 = Uri.fromFile(File(AppController.dataFilesDir, "assets/faces/pig/wine.gif"))
            val uri2 = Uri.fromFile(File(AppController.dataFilesDir, "assets/faces/dog/lick.gif"))

            loadAnimatedImage(uri1, imageHolder1)
            loadAnimatedImage(uri2, imageHolder2)
        }

        // In a short message the content view is retagged from #CONTENT to #RICH_TEXT, so the 504
        // branch does not resize it. The 511 branch finds this view, the short line and the reply
        // icon through these tags.
        if (message.isShort) {
            val lastMessageHolder = commentView.findViewById<TextView>(R.id.message_content_short)
            lastMessageHolder.text = "： ${message.content}"
            lastMessageHolder.tag = "#SHORT_TEXT"
            contentHolder.tag = "#RICH_TEXT"
            actionReply.tag = "#ACTION_REPLY"
            if (shrinkReply) {
                lastMessageHolder.visibility = View.VISIBLE
                contentHolder.visibility = View.GONE
                (((actionReply.parent as ViewGroup).parent as ViewGroup)).visibility = View.GONE
            } else {
                lastMessageHolder.visibility = View.GONE
                contentHolder.visibility = View.VISIBLE
                (((actionReply.parent as ViewGroup).parent as ViewGroup)).visibility = View.VISIBLE
            }
        }
        return commentView
    }

    /**
     * Autoplay is off, so an animation starts only in onFinalImageSet, and only when animationIcon
     * is true at that moment. A null imageInfo ends the callback early. Passing the old controller
     * lets Fresco reuse it for the same view.
     */
    private fun loadAnimatedImage(uri: Uri, imageHolder1: SimpleDraweeView) {
        imageHolder1.controller = Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).setAutoRotateEnabled(true).build())
            .setControllerListener(object : BaseControllerListener<ImageInfo>() {
                override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                    super.onFinalImageSet(id, imageInfo, animatable)
                    if (imageInfo == null) return
                    if (animationIcon && animatable != null) {
                        animatable.start()
                    }
                }
            })
            .setOldController(imageHolder1.controller)
            .setAutoPlayAnimations(false)
            .build()
    }

    /**
     * Unless getBottomPinned reports true, expands the panel and scrolls to 240 dp after 150 ms,
     * then applies the same drawable choice as createCommentView.
     */
    private fun loadImageIcon(holder: ImageView) {
        if (!getBottomPinned()) {
            expandPanel()
            Handler().postDelayed({
                scrollToY(intDpToPx(context!!, 240))
            }, 150)
        }
        holder.setImageResource(if (loadAllImages) {
            if (reduceBandwidth) R.drawable.momo_loss else R.drawable.momo
        } else R.drawable.ic_insert_photo_white_24dp)
    }

    /**
     * Expands the panel, schedules a scroll to 64 dp, and updates the alt text and icons. The
     * first #LIMOJI view gets the wine GIF and the second the lick GIF, which relies on
     * findTaggedViews returning them in creation order.
     */
    private fun refreshLimojiImages() {
        expandPanel()
        Handler().postDelayed({
            scrollToY(intDpToPx(context!!, 64))
        }, 150)
        val altTextHolder = findTaggedViews("#ALT_TEXT")[0].get() as TextView
        altTextHolder.visibility = if (loadIcon) View.GONE else View.VISIBLE
        val uri1 = Uri.fromFile(File(AppController.dataFilesDir, "assets/faces/pig/wine.gif"))
        val uri2 = Uri.fromFile(File(AppController.dataFilesDir, "assets/faces/dog/lick.gif"))
        for ((i, imageHolderWeak) in findTaggedViews("#LIMOJI").withIndex()) {
            // The non-null cast throws if a weak reference has been cleared, unlike the nullable
            // cast used in the 504 branch.
            val imageHolder = imageHolderWeak.get() as SimpleDraweeView
            // Reloading runs loadAnimatedImage again, which reads the current animationIcon, so a
            // 509 change takes effect. When icons are off, the views are only hidden and not
            // reloaded.
            if (loadIcon) {
                loadAnimatedImage(if (i == 0) uri1 else uri2, imageHolder)
                imageHolder.visibility = View.VISIBLE
            } else {
                imageHolder.visibility = View.GONE
            }
        }
    }

    /**
     * On RESULT_OK the folder is kept with persistable read and write access; any other result
     * code, such as a cancelled picker, resets the setting.
     */
    private fun handleDirectoryResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // A RESULT_OK result is expected to carry a folder URI; the !! throws if the data or
            // its URI is missing.
            val selectedFolderUri = result.data!!.data!!
            val contentResolver = requireActivity().contentResolver
            val flags = (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // The flags passed here must be among those granted with the picked URI, which the
            // picker intent requested.
            contentResolver.takePersistableUriPermission(selectedFolderUri, flags)
            saveDownloadDirectory(selectedFolderUri)
        } else {
            resetDownloadDirectory()
        }
    }

    /**
     * Writes "default" back and rebuilds the list, so item 517 no longer shows "custom" after the
     * picker is cancelled.
     */
    private fun resetDownloadDirectory() {
        AppSettings.edit2().putString("setting_default_download_directory", "default").apply()
        replacePreferences(buildItems())
    }

    private fun saveDownloadDirectory(uri: Uri) {
        // Storing the URI is handled by AppSettings; this fragment keeps no copy.
        AppSettings.setDefaultDownloadDirectoryUri(uri)
    }

    /**
     * Assigned in initViews and used only by the 517 branch; calling launch before initViews runs
     * would throw.
     */
    private lateinit var launcher: ActivityResultLauncher<Intent>
}
