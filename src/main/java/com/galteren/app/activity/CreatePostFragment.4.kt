package com.galteren.app.activity

import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.AppController
import com.galteren.app.Utils
import com.galteren.app.adapter.EmojiAdapter
import com.galteren.app.adapter.EmojiListAdapter
import com.galteren.app.obj.Category
import com.galteren.app.obj.Post
import com.galteren.app.obj.json.PropertyJson
import com.galteren.app.showFragmentToast
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.DbCleaner
import com.galteren.app.utils.getAppCache
import com.galteren.app.views.AppFragment
import com.galteren.app.views.EditText
import com.galteren.app.views.PostPreviewDialog
import com.galteren.app.views.PostTitleAutoCompleteTextView
import com.galteren.app.views.WebView

class CreatePostFragment : AppFragment() {
    companion object {
        private val EXTRA_TYPE: String
        private val EXTRA_THREAD_ID: String
        private val EXTRA_POST_ID: String
        private val EXTRA_DRAFT_ID: String
        private val EXTRA_AUTHOR_ID: String
        private val EXTRA_QUITE_MSG: String
        private val EXTRA_CREATE_CHANNEL: String
        private val EXTRA_CREATE_SUB_CHANNEL: String
        private val EXTRA_MSG_AS_NEWPOST: String
        private val EXTRA_TITLE: String
        private val EXTRA_QUOTE_PAGE: String
        private val TAG: String
        private val EXTRA_PARENT_THREAD_ID_OF_CHILD: String
        private val MODE_CREATE: Int
    }

    private lateinit var txtTitle: PostTitleAutoCompleteTextView
    private lateinit var post_cat_bt: CardView
    private lateinit var txtContent: EditText
    private lateinit var editor_bold: FrameLayout
    private lateinit var editor_italic: FrameLayout
    private lateinit var editor_underline: FrameLayout
    private lateinit var editor_strike: FrameLayout
    private lateinit var editor_alignleft: FrameLayout
    private lateinit var editor_aligncenter: FrameLayout
    private lateinit var editor_alignright: FrameLayout
    private lateinit var editor_spoiler: FrameLayout
    private lateinit var editor_quote: FrameLayout
    private lateinit var editor_hide: FrameLayout

    private lateinit var editor_code: FrameLayout
    private lateinit var editor_image: FrameLayout
    private lateinit var editor_link: FrameLayout
    private lateinit var editor_textcolor: FrameLayout
    private lateinit var editor_fontsize: FrameLayout

    private lateinit var btn_push: LinearLayout
    private lateinit var btn_preview: LinearLayout
    private var imageUploading = false
    private var draftLoaded = false
    private var category: Category? = null
    private var post: Post? = null
    private var threadId = 0
    private var quotePostId: String? = null
    private var keyword: String? = null
    private var quoteJson: String? = null
    private var mode = 0
    private var attachmentCard: CardView? = null
    private var webView: WebView? = null
    private var imageUploadAllowed = false
    private var selectedPage = defaultIndex
    private var continuingTopic = false
    private lateinit var icon_drawer: RecyclerView
    private var emojiList: ArrayList<Any>? = null
    private var createPostInfoContainer: FrameLayout? = null
    private var createPostInfoFullscreenContainer: FrameLayout? = null
    private var previewCallback: PostPreviewDialog.PostCallback
    private var emojiSourceList: ArrayList<Any>? = null
    private var emojiAdapter: EmojiAdapter? = null
    private var emojiSuggestions: ArrayList<Any>? = null
    private var originalTitle: String? = null
    private var cachedViews: HashMap<Any, Any?>? = null

    private fun showPostPreview() {
        // The draft is written before the dialog opens, so what is previewed is already stored
        // even if the user leaves from the preview.
        saveDraft()
        val fragmentActivity = activity!!
        // Parses the stored property JSON and re-serialises only its response.me object. A null at
        // any step of the chain, including a missing masterActivity, gives the elvis fallback
        // instead.
        val meJson = masterActivity?.gson?.toJson(
            masterActivity?.gson?.fromJson(AppSettings.getPropertyJson(), PropertyJson::class.java)?.response?.me
        ) ?: ""
        PostPreviewDialog(
            fragmentActivity,
            mode,
            meJson,
            txtContent.text.toString(),
            quoteJson,
            buildRequestBody(),
            previewCallback
        ).showPreviewDialog()
    }

    /**
     * Returns early unless emojiAdapter, emojiSourceList and the drawer's adapter all exist. The
     * list is only reloaded once all three are set.
     */
    private fun updateEmojiList() {
        if (emojiAdapter == null) {
            return
        } else if (emojiSourceList == null) {
            return
        } else if (icon_drawer.adapter == null) {
            return
        }
        emojiList = loadAvailableEmojis()
        // Both adapters are refreshed only when the drawer holds an EmojiListAdapter, and both get
        // the same freshly loaded list.
        if (icon_drawer.adapter != null) {
            if (icon_drawer.adapter is EmojiListAdapter) {
                val adapter = icon_drawer.adapter as EmojiListAdapter
                adapter.setEmojis(emojiList!!)
                if (emojiAdapter != null) {
                    emojiAdapter!!.setEmojis(emojiList!!)
                }
            }
        }
    }

    private fun deleteDraftRecord() {
        Utils.writableDatabase.execSQL("DELETE FROM draft WHERE _tid='$threadId'")
    }

    /**
     * Upserts one draft row keyed by _tid = selectedPage: it updates when Utils.getDraft finds a
     * row and inserts otherwise. Any exception is recorded to crashlytics when present and
     * printed, and is never thrown to the caller.
     */
    private fun saveDraft() {
        try {
            val hostActivity = masterActivity
            if (hostActivity != null) {
                val cache = getAppCache(hostActivity)
                if (cache != null) {
                    // use closes the cache when the block ends, including when it throws.
                    cache.use {
                        var categoryId = -1
                        // The category is stored only when mode equals defaultIndex and a category
                        // is set. Otherwise cid is saved as -1.
                        if (mode == defaultIndex && category != null) {
                            categoryId = category!!.cat_id
                        }
                        val existing = Utils.getDraft(selectedPage)
                        // When selectedPage is not -1, threadUrl is stored as the title instead of
                        // the typed title text.
                        val titleToSave = if (selectedPage != -1) {
                            threadUrl
                        } else {
                            txtTitle.text.toString()
                        }
                        if (existing != null) {
                            val where = "_tid = ?" to selectedPage.toString()
                            DbCleaner.update(
                                this, "draft", where,
                                "cid" to categoryId,
                                "title" to titleToSave,
                                "content" to txtContent.text.toString()
                            )
                        } else {
                            DbCleaner.insert(
                                this, "draft",
                                "_tid" to selectedPage,
                                "cid" to categoryId,
                                "title" to titleToSave,
                                "content" to txtContent.text.toString()
                            )
                        }
                        // Quote fields are written in a second update, and only when post is
                        // non-null. A failure here is caught on its own, so the row written just
                        // above is kept and the method still returns normally.
                        try {
                            if (post != null) {
                                val where = "_tid = ?" to selectedPage.toString()
                                val quoteTitle = if (selectedPage != -1) {
                                    threadUrl
                                } else {
                                    txtTitle.text.toString()
                                }
                                DbCleaner.update(
                                    this, "draft", where,
                                    "quote_json" to quoteJson,
                                    "quote_msg_id" to selectedColor,
                                    "quote_post_id" to threadTitle,
                                    "title" to quoteTitle,
                                    "quote_page" to quotePage
                                )
                            }
                        } catch (ex: Exception) {
                            val crashlytics = AppController.crashlytics
                            if (crashlytics != null) {
                                crashlytics.recordException(ex)
                            }
                            ex.printStackTrace()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            val crashlytics = AppController.crashlytics
            if (crashlytics != null) {
                crashlytics.recordException(e)
            }
            e.printStackTrace()
        }
    }

    // ─── UI actions ────────────────────────────────────────────────────────────

    private fun validateBeforePost() {
        // A title is required only in MODE_CREATE. When it is empty, a toast is shown, focus moves
        // to the title, and nothing is sent.
        if (mode == MODE_CREATE) {
            val title = txtTitle.text
            if (title == null || title.length == 0) {
                showFragmentToast(this, "\u8acb\u8f38\u5165\u6a19\u984c")
                txtTitle.requestFocus()
                return
            }
        }
        val content = txtContent.text
        // Empty or null content skips every dialog and only shows the toast in the else branch.
        if (content != null && content.length != 0) {
            // In MODE_CREATE, a continuing topic whose title still equals originalTitle needs
            // confirmation. Cancelling dismisses the dialog and sets an error on the title field.
            // The positive button submits anyway.
            if (mode == MODE_CREATE && continuingTopic && originalTitle == txtTitle.text.toString()) {
                val ctx = context
                if (ctx != null) {
                    AlertDialog.Builder(
                        ctx,
                        AppController.Companion.getDialogStyle()
                    )
                        .setTitle("\u76f8\u540c\u6a19\u984c")
                        .setMessage("\u4f60\u6b63\u5728\u958b\u8a2d\u7684\u5ef6\u7e8c\u4e3b\u984c\u5c1a\u672a\u66f4\u6539\u6a19\u984c")
                        .setNegativeButton(
                            "\u53d6\u6d88"
                        ) { dialog: DialogInterface, which: Int ->
                            dialog.dismiss()
                            txtTitle.error = "\u5ef6\u7e8c\u4e3b\u984c\u7684\u6a19\u984c\u672a\u66f4\u6539"
                        }
                        .setPositiveButton(
                            "\u76f4\u63a5\u767c\u9001"
                        ) { _: DialogInterface?, _: Int -> submitPost() }
                        .create()
                        .show()
                }
            } else if (mode == MODE_CREATE && category!!.cat_id == 1) {
                val ctx = context
                if (ctx != null) {
                    AlertDialog.Builder(
                        ctx,
                        AppController.Companion.getDialogStyle()
                    )
                        .setTitle("\u5439\u6c34\u53f0")
                        .setMessage("\u9078\u64c7\u5408\u9069\u5206\u53f0\u53ef\u907f\u514d\u592a\u5feb\u6c88\u5e95")
                        .setNegativeButton(
                            "\u9078\u64c7\u5206\u53f0"
                        ) { _: DialogInterface?, _: Int -> post_cat_bt.performClick() }
                        .setPositiveButton(
                            "\u76f4\u63a5\u767c\u9001"
                        ) { _: DialogInterface?, _: Int -> submitPost() }
                        .create()
                        .show()
                }
            } else {
                // Reached when no confirmation dialog applies.
                submitPost()
            }
        } else {
            showFragmentToast(this, "\u8acb\u8f38\u5165\u5167\u5bb9")
        }
    }

    // ─── Wiring ────────────────────────────────────────────────────────────────

    private fun bindEditorListeners() {
        editor_image.setOnClickListener { view: View? -> onInsertImageClick(view) }
        editor_link.setOnClickListener { view: View? -> onUrlClick(view) }
        editor_bold.setOnClickListener { view: View? -> onBoldClick(view) }
        editor_italic.setOnClickListener { view: View? -> onItalicClick(view) }
        editor_underline.setOnClickListener { view: View? -> onUnderlineClick(view) }
        editor_strike.setOnClickListener { view: View? -> onStrikeClick(view) }
        editor_alignleft.setOnClickListener { view: View? -> onLeftAlignClick(view) }
        editor_aligncenter.setOnClickListener { view: View? -> onCenterClick(view) }
        editor_alignright.setOnClickListener { view: View? -> onRightClick(view) }
        editor_spoiler.setOnClickListener { view: View? -> onSpoilerClick(view) }
        editor_quote.setOnClickListener { view: View? -> onQuoteClick(view) }
        editor_hide.setOnClickListener { view: View? -> onMemberClick(view) }
        editor_code.setOnClickListener { view: View? -> onCodeClick(view) }
        editor_textcolor.setOnClickListener { view: View? -> onFontColorClick(view) }
        editor_fontsize.setOnClickListener { view: View? -> onFontSizeClick(view) }
        // The preview button is routed to onSubmitClick.
        btn_preview.setOnClickListener { view: View? -> onSubmitClick(view) }
        // The push toggle is wired only outside MODE_CREATE and when setting_preview_before_post
        // is off. That setting defaults to true, so by default the button is hidden.
        if (mode != MODE_CREATE && !AppSettings.getBoolean2("setting_preview_before_post", true)) {
            btn_push.setOnClickListener { view: View? -> onPushToggleClick(view) }
        } else {
            btn_push.visibility = View.GONE
        }

        // Every title edit stores the text in keyword and then calls triggerReset.
        // beforeTextChanged and onTextChanged are intentionally empty.
        txtTitle.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                keyword = s.toString()
                triggerReset()
            }
        })
    }
}
