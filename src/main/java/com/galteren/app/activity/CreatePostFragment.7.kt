package com.galteren.app.activity

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.TooltipCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.storage.RecentLimojiDao
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.adapter.EmojiAdapter
import com.galteren.app.adapter.EmojiListAdapter
import com.galteren.app.adapter.ThreadTitleAdapter
import com.galteren.app.obj.DBDraft
import com.galteren.app.obj.Post
import com.galteren.app.showFragmentToast
import com.galteren.app.showKeyboard
import com.galteren.app.toEditable
import com.galteren.app.views.EditText
import com.galteren.app.views.PostTitleAutoCompleteTextView
import com.galteren.app.views.RootLayout
import com.galteren.app.views.ToolbarFragment
import kotlin.jvm.internal.Ref

/**
 * One fragment serves both replying (MODE_QUOTE) and creating a topic (MODE_CREATE). Arguments
 * choose the mode and prefill the fields.
 */
class CreatePostFragment : ToolbarFragment() {
    companion object {
        /**
         * These keys are lateinit and must be assigned before onActivityCreated reads them.
         * Otherwise access throws UninitializedPropertyAccessException.
         */
        lateinit var TAG: String
        lateinit var EXTRA_TITLE: String
        lateinit var EXTRA_AUTHOR_ID: String
        lateinit var EXTRA_TYPE: String
        lateinit var EXTRA_THREAD_ID: String
        lateinit var EXTRA_POST_ID: String
        lateinit var EXTRA_QUOTE_MSG_NUM: String
        lateinit var EXTRA_QUITE_MSG: String
        lateinit var EXTRA_CREATE_CHANNEL: String
        lateinit var EXTRA_CREATE_SUB_CHANNEL: String
        lateinit var EXTRA_MSG_AS_NEWPOST: String
        lateinit var EXTRA_QUOTE_PAGE: String
        lateinit var EXTRA_PARENT_THREAD_ID_OF_CHILD: String

        val MODE_CREATE = 1
        val MODE_QUOTE = 2
    }

    private lateinit var rootView: RootLayout

    private val colorByName = HashMap<String, Int>()

    private lateinit var toolbar: Toolbar
    private lateinit var post_title: LinearLayout

    private lateinit var btn_push: LinearLayout
    private lateinit var btn_push_image: ImageView
    private lateinit var btn_preview: LinearLayout
    private lateinit var btn_preview_image: ImageView

    private lateinit var action_icon_container: LinearLayout

    private var threadId = 0
    private var quotePostId: String? = null
    private var keyword: String = ""
    private var quoteMessageId = 0
    private var quoteJson: String? = null
    private var quoteContent: String = ""
    private var quotePage = 0
    private var mode = 0
    private var isLoading = false
    private var disposable: RecentLimojiDao? = null

    private lateinit var post_cat_bt: CardView
    private var post: Post? = null
    private lateinit var txtTitle: PostTitleAutoCompleteTextView

    private lateinit var txtContent: EditText

    /**
     * Exceeding the limit only recolours the counter and sets an error. The text is never
     * truncated.
     */
    private val maxContentLength = 5000
    private lateinit var contentLengthCount: TextView

    private var emojiAdapter2: ThreadTitleAdapter? = null

    private lateinit var editor_icon: FrameLayout
    private lateinit var editor_image: FrameLayout
    private lateinit var editor_link: FrameLayout
    private lateinit var editor_textcolor: FrameLayout
    private lateinit var editor_fontsize: FrameLayout
    private lateinit var editor_bold: FrameLayout
    private lateinit var editor_italic: FrameLayout
    private lateinit var editor_underline: FrameLayout
    private lateinit var editor_strike: FrameLayout
    private lateinit var editor_alignleft: FrameLayout
    private lateinit var editor_aligncenter: FrameLayout
    private lateinit var editor_alignright: FrameLayout
    private lateinit var editor_quote: FrameLayout
    private lateinit var editor_code: FrameLayout
    private lateinit var editor_hide: FrameLayout

    private var emojiList: ArrayList<*>? = null
    private var emojiAdapter: EmojiAdapter? = null
    private lateinit var icon_tab: RecyclerView

    private lateinit var icon_drawer: RecyclerView
    private var iconAdapter: EmojiListAdapter? = null

    private var childCatId = 0
    private var originalTitle: String? = null
    private var imageUploadAllowed = false
    private var continuingTopic = false
    private lateinit var post_childthread_container: CardView
    private lateinit var post_childthread_label: TextView
    private lateinit var post_childthread_toggle: ImageView


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setMenuEnabled(false)
        setupToolbar(toolbar)
        onViewCreatedHook()

        // Theme 42 tints the push, preview and direct ImageView children of the action container
        // dark grey. Other views in the container are left as they are.
        if (Utils.usingTheme == 42) {
            btn_push_image.setColorFilter(Color.parseColor("#222222"), PorterDuff.Mode.SRC_IN)
            btn_preview_image.setColorFilter(Color.parseColor("#222222"), PorterDuff.Mode.SRC_IN)
            for(i in 0 until action_icon_container.childCount)
            {
                val view = action_icon_container.getChildAt(i)
                if (view is ImageView) {
                    view.setColorFilter(Color.parseColor("#222222"), PorterDuff.Mode.SRC_IN)
                }
            }
        }

        initWebView()
        disposable = AppController.database?.recentStickerDao
        // A missing type argument falls back to 1, which is MODE_CREATE.
        mode = requireArguments().getInt(EXTRA_TYPE, 1)

        // Wrapped in a Ref so the dialog callbacks below share the same draft holder.
        val draft = Ref.ObjectRef<DBDraft?>()

        if (mode == MODE_QUOTE) {
            toolbar.title = "回覆"

            threadId = requireArguments().getInt(EXTRA_THREAD_ID, 0)

            if (requireArguments().containsKey(EXTRA_POST_ID)) {
                quotePostId = requireArguments().getString(EXTRA_POST_ID)!!
            }

            if (requireArguments().containsKey(EXTRA_QUOTE_MSG_NUM)) {
                quoteMessageId = requireArguments().getInt(EXTRA_QUOTE_MSG_NUM, -1)
            }

            if (requireArguments().containsKey(EXTRA_QUITE_MSG)) {
                quoteJson = requireArguments().getString(EXTRA_QUITE_MSG)!!

                // post stays null if masterActivity or its gson is null, which also suppresses the
                // quote preview.
                post = masterActivity?.gson?.fromJson(quoteJson, Post::class.java)
            }

            if (requireArguments().containsKey(EXTRA_AUTHOR_ID)) {
                quoteContent = requireArguments().getString(EXTRA_AUTHOR_ID, "")
            }

            if (requireArguments().containsKey(EXTRA_TITLE)) {
                keyword = requireArguments().getString(EXTRA_TITLE, "")
            }

            if (requireArguments().containsKey(EXTRA_QUOTE_PAGE)) {
                quotePage = requireArguments().getInt(EXTRA_QUOTE_PAGE, -1)
            }

            // A sub-channel of -1 means none was passed. The channel defaults to 1.
            updateCategory(requireArguments().getInt(EXTRA_CREATE_CHANNEL, 1), if(requireArguments().containsKey(EXTRA_CREATE_SUB_CHANNEL)) requireArguments().getInt(EXTRA_CREATE_SUB_CHANNEL) else -1)

            // Drafts are keyed by thread id. In create mode threadId stays 0, so every new-topic
            // draft shares key 0.
            draft.element = Utils.getDraft(threadId)
            // The quoted post is previewed only without a draft. With a draft, the dialog below
            // decides what is shown.
            if (draft.element == null && post != null) {
                setupQuoteWebView()
            }
            // Replies have no title field.
            post_title.visibility = View.GONE

            AppController.firebaseAnalytics?.apply {
                val params = Bundle()
                params.putInt("thread_id", threadId)
                if (keyword.isNotEmpty()) {
                    params.putString("title", keyword)
                }
                // Analytics parameter names are sent as written. Renaming them splits reported
                // data.
                params.putString("is_quoteing", (post != null).toString())

                logEvent("Compose_Reply", params)
            }
        } else if (mode == MODE_CREATE) {
            toolbar.title = "發表主題"
            updateCategory(requireArguments().getInt(EXTRA_CREATE_CHANNEL, 1), if(requireArguments().containsKey(EXTRA_CREATE_SUB_CHANNEL)) requireArguments().getInt(EXTRA_CREATE_SUB_CHANNEL) else -1)
            post_cat_bt.setOnClickListener { onCategoryButtonClick(this, it) }
            draft.element = Utils.getDraft(threadId)

            if (requireArguments().containsKey(EXTRA_TITLE)) {
                keyword = requireArguments().getString(EXTRA_TITLE, "")
                txtTitle.setText(keyword.toEditable())
            }

            if (requireArguments().containsKey(EXTRA_MSG_AS_NEWPOST)) {
                val content = requireArguments().getString(EXTRA_MSG_AS_NEWPOST)!!
                txtContent.setText(content.toEditable())

                showFragmentToast("請留意是否需要修改主題標題")

                // The content watcher is attached further down, so text set here does not trigger
                // it. The counter and the over-limit error must be set by hand.
                val chars = txtContent.text.toString().length
                contentLengthCount.text = "$chars/$maxContentLength"

                if (chars > maxContentLength) {
                    txtContent.setError("內文長度已逾上限")
                }
            }

            // A TAG argument carries the body of a continued topic. Its presence switches the form
            // into continuation mode.
            if (requireArguments().containsKey(TAG)) {
                originalTitle = keyword

                // Bump the last bracketed number in the title, e.g. "(2)" becomes "(3)"
                val num = "[\\[\\(（](\\d+)[\\]\\)）](?!.*[\\[\\(（]\\d+[\\]\\)）])".toRegex().find(keyword)
                if(num != null && num.groupValues.size > 1) {
                    try {
                        val counter = num.groupValues[1].toLong()
                        // Guards the counter + 1 below against overflow. Digit runs longer than a
                        // Long can hold make toLong throw, and the catch leaves the title
                        // unbumped.
                        if(counter < Long.MAX_VALUE)
                        {
                            // Replaces only the digits between the brackets: range.last is the
                            // closing bracket and the end index is exclusive. "Topic (2)" matches
                            // 6..8, so replaceRange(7, 8, "3") gives "Topic (3)". The lookahead in
                            // the pattern picks the last bracketed number, and ASCII and
                            // full-width brackets may be mixed.
                            keyword = keyword.replaceRange(num.range.start + 1, num.range.last, "${counter + 1}")
                            txtTitle.setText(keyword.toEditable())
                        }
                    }
                    catch (ex: Exception)
                    {
                        ex.printStackTrace()
                    }
                }

                post_childthread_container.visibility = View.VISIBLE
                // The label shows the title as passed in, not the bumped one in txtTitle.
                post_childthread_label.text = requireArguments().getString(EXTRA_TITLE)
                post_childthread_toggle.setOnClickListener { onChildThreadToggleClick(this, it) }
                continuingTopic = true

                txtContent.setText(requireArguments().getString(TAG)!!.toEditable())

                // -1 means no parent thread id was supplied.
                childCatId = if(requireArguments().containsKey(EXTRA_PARENT_THREAD_ID_OF_CHILD)) requireArguments().getInt(
                    EXTRA_PARENT_THREAD_ID_OF_CHILD) else -1
            }

            AppController.firebaseAnalytics?.apply {
                val params = Bundle()
                params.putInt("default_cat_id", requireArguments().getInt(EXTRA_CREATE_CHANNEL, 1))
                if (keyword.isNotEmpty()) {
                    params.putString("default_title", keyword)
                }
                params.putString("is_msg_as_new_post", requireArguments().containsKey(EXTRA_MSG_AS_NEWPOST).toString())

                logEvent("Compose_Create", params)
            }
        }

        emojiList = loadAvailableEmojis()
        val typesDark = AppController.theme == "dark"

        // Names not listed map to 0. "peach" uses the magenta resources.
        for (name in colorValues)
        {
            val color = when (name) {
                "yellow" -> ContextCompat.getColor(context!!, if (typesDark ) R.color.text_yellow_dark else R.color.text_yellow_light)
                "red" -> ContextCompat.getColor(context!!, if (typesDark) R.color.text_red_dark else R.color.text_red_light)
                "blue" -> ContextCompat.getColor(context!!, if (typesDark) R.color.text_blue_dark else R.color.text_blue_light)
                "aqua" -> ContextCompat.getColor(context!!, if (typesDark) R.color.text_aqua_dark else R.color.text_aqua_light)
                "gold" -> ContextCompat.getColor(context!!, if (typesDark) R.color.text_gold_dark else R.color.text_gold_light)
                "purple" -> ContextCompat.getColor(context!!, if (typesDark) R.color.text_purple_dark else R.color.text_purple_light)
                "green" -> ContextCompat.getColor(context!!, if (typesDark) R.color.text_green_dark else R.color.text_green_light)
                "pink" -> ContextCompat.getColor(context!!, if (typesDark) R.color.text_pink_dark else R.color.text_pink_light)
                "peach" -> ContextCompat.getColor(context!!, if (typesDark) R.color.text_magenta_dark else R.color.text_magenta_light)
                "orange" -> ContextCompat.getColor(context!!, if (typesDark) R.color.text_orange_dark else R.color.text_orange_light)
                else -> 0
            }
            colorByName[name] = color
        }

        if (draft.element != null) {
            // Mismatch applies only to replies whose draft recorded a quote target different from
            // the current one. The stored id is a string compared as an integer.
            if (mode == MODE_QUOTE && draft.element!!.quoteMessageId != null && quoteMessageId != draft.element!!.quoteMessageId!!.toInt()) {

                AppController.firebaseAnalytics?.apply {
                    val params = Bundle()
                    params.putString("quote_msg_id", draft.element!!.quoteMessageId)
                    params.putInt("quote_msg_num", quoteMessageId)

                    logEvent("Compose_Draft_Mismatch", params)
                }

                AlertDialog.Builder(masterActivity!!, AppController.dialogStyle)
                    .setTitle("載入草稿")
                    .setMessage("回覆的對象與草稿的對象不符")
                    .k(if(quoteMessageId != -1) "回覆此樓層" else "回覆此主題") { dialog, which -> onReplyTargetClick(this, draft, dialog, which) }
                    .h("回覆草稿樓層") { dialog, which -> onReplyDraftFloorClick(this, draft, dialog, which) }
                    .b(false)
                    .create()
                    .show()
            }
            else {
                AlertDialog.Builder(masterActivity!!, AppController.dialogStyle)
                    .setTitle("載入草稿")
                    .setMessage("是否載入早前儲存之草稿內容?")
                    .k("載入草稿") { dialog, which -> restoreDraft(this, draft, dialog, which) }
                    .g("捨棄") { dialog, which -> onClearDraftClick(this, dialog, which) }
                    .b(false)
                    .create()
                    .show()
            }
        } else {
            // The keyboard opens at once only when no draft dialog is shown.
            masterActivity?.showKeyboard()
        }

        // The same timer and task are handed to the title watcher, so title changes are debounced
        // through one timer.
        val timer = kotlin.jvm.internal.e0_2()
        val timerTask = TitleDebounceTimer(timer, this)

        txtTitle.addTextChangedListener(TitleLengthWatcher(timer, timerTask))

        txtTitle.setOnItemClickListener { parent, view, position, id -> onCategorySelected(this, parent, view, position, id) }

        bindEditorListeners()

        editor_icon.setOnClickListener { onIconDockToggle(this, it) }

        TooltipCompat.setTooltipText(editor_icon, "表情")
        TooltipCompat.setTooltipText(editor_image, "圖片")
        TooltipCompat.setTooltipText(editor_link, "鏈結")
        TooltipCompat.setTooltipText(editor_textcolor, "文字顏色")
        TooltipCompat.setTooltipText(editor_fontsize, "文字大小")
        TooltipCompat.setTooltipText(editor_bold, "粗體")
        TooltipCompat.setTooltipText(editor_italic, "斜體")
        TooltipCompat.setTooltipText(editor_underline, "底線")
        TooltipCompat.setTooltipText(editor_strike, "刪除線")
        TooltipCompat.setTooltipText(editor_alignleft, "置左")
        TooltipCompat.setTooltipText(editor_aligncenter, "置中")
        TooltipCompat.setTooltipText(editor_alignright, "置右")
        TooltipCompat.setTooltipText(editor_quote, "引用")
        TooltipCompat.setTooltipText(editor_code, "代碼")
        TooltipCompat.setTooltipText(editor_hide, "隱藏")
        TooltipCompat.setTooltipText(btn_push, "推文回覆")
        TooltipCompat.setTooltipText(btn_preview, "預覽")

        // Runs on every layout pass of the root view, so the icon dock height follows keyboard and
        // size changes.
        rootView.viewTreeObserver.addOnGlobalLayoutListener { adjustIconDockHeight(this) }

        // One layout manager is shared by the drawer, the tab click listener and the scroll
        // listener. Tab clicks can then scroll the drawer, and drawer scrolling can track the tab.
        val linearLayoutManager = LinearLayoutManager(masterActivity)

        emojiAdapter = EmojiAdapter(emojiList!!)
        emojiAdapter!!.setOnCardClickListener(CategoryClickListener(linearLayoutManager, this))

        iconAdapter = EmojiListAdapter(emojiList!!, txtContent)

        icon_tab.layoutManager = LinearLayoutManager(masterActivity, LinearLayoutManager.HORIZONTAL, false)
        icon_tab.itemAnimator = null
        icon_tab.adapter = emojiAdapter
        icon_drawer.layoutManager = linearLayoutManager
        icon_drawer.setHasFixedSize(true)
        icon_drawer.adapter = iconAdapter
        icon_drawer.addOnScrollListener(TabScrollListener(linearLayoutManager, this))
        // Theme 42 uses the light red, every other theme the dark red.
        val textDangerColor = ContextCompat.getColor(context!!, if(Utils.usingTheme == 42) R.color.text_red_light else R.color.text_red_dark)
        txtContent.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(sequence: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(editor: Editable?) {

                editor?.getSpans(0, editor.length, ImageSpan::class.java)

                editor?.apply {
                    val chars = editor.toString().length
                    contentLengthCount.text = "$chars/${maxContentLength}"

                    if (chars > maxContentLength) {
                        // The tag holds the counter's original colour and is non-null only while
                        // the danger colour is shown. It is saved once, so repeated over-limit
                        // edits do not overwrite it with the danger colour.
                        if (contentLengthCount.tag == null) {
                            contentLengthCount.tag = contentLengthCount.currentTextColor
                            contentLengthCount.setTextColor(
                                textDangerColor
                            )
                        }
                        txtContent.error = "內文長度已逾上限"
                    } else if (contentLengthCount.currentTextColor == textDangerColor) {
                        contentLengthCount.setTextColor(contentLengthCount.tag as Int)
                        contentLengthCount.tag = null
                    }
                }

                // Backslashes are escaped before quotes so the backslashes added for quotes are
                // not doubled. a"b\c becomes a\"b\\c inside the JS string literal. Newlines become
                // spaces, so the preview receives the content as one line.
                webView?.evaluateOnUiThread("APP.updateContent(\"${editor.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ")}\")")
            }

        })

        updateEmojiList()
        setupTitleAdapter()
        reloadEmojis()
    }
}
