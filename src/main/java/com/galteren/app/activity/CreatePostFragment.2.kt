package com.galteren.app.activity

import alert.AlertBar
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.adapter.EmojiListAdapter
import com.galteren.app.adapter.EmojiAdapter
import com.galteren.app.adapter.ThreadTitleAdapter
import com.galteren.app.api.ThreadApi
import com.galteren.app.obj.Category
import com.galteren.app.obj.DBDraft
import com.galteren.app.obj.GALTERENWebViewClient
import com.galteren.app.obj.Post
import com.galteren.app.obj.SubCategory
import com.galteren.app.hideKeyboard
import com.galteren.app.showKeyboard
import com.galteren.app.runOnUiThread2
import com.galteren.app.shouldOverrideUrl
import com.galteren.app.launchIo
import com.galteren.app.views.EditText
import com.galteren.app.views.PostTitleAutoCompleteTextView
import com.galteren.app.views.QuoteWebView
import com.galteren.app.views.WebView
import com.galteren.app.views.ToolbarFragment
import com.galteren.app.views.PostPreviewDialog
import com.galteren.app.views.KeyboardAwareLayout
import java.util.ArrayList
import java.util.HashMap
import java.util.regex.Pattern
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import storage.RecentEmojiDao

class CreatePostFragment : ToolbarFragment() {

    private var post: Post? = null
    private var category: Category? = null
    private var subCategory: SubCategory? = null
    /**
     * "{}" is an empty JSON object until a quoted post is restored.
     */
    private var quoteJson: String = "{}"
    /**
     * -1 means unset for the page, thread, message and selection fields.
     */
    private var quotePage: Int = -1
    private var threadId: Int = -1
    private var quotePostId: String = ""
    private var extraTitle: String = ""
    private var quoteMessageId: Int = -1
    private var quoteContent: String = ""
    private var pendingRequest: AlertBar? = null
    private var mode: Int = MODE_CREATE
    private var selectedPage: Int = -1
    private var selectedIndex: Int = -1
    private var keyword: String = ""
    private var matchedKeywords: ArrayList<Any> = ArrayList()
    private var emojiSuggestions: ArrayList<Any> = ArrayList()
    private var cachedViews: HashMap<Int, Any> = HashMap()
    /**
     * dp values are converted to pixels once, when the fragment is constructed.
     */
    private var dockHeight: Int = Utils.dp2px(260)
    private val dockHeightMin: Int = Utils.dp2px(260)
    private val keyboardMinHeight: Int = Utils.dp2px(240)
    private val keyboardMaxHeight: Int = Utils.dp2px(320)
    private var isDrawerOpen = false
    private val colorNames by lazy { ColorNameList }
    private val colorValues by lazy { ColorKeyList }
    private val colorByName: HashMap<String, Int> = HashMap()
    private val sizeNames by lazy { SizeNameList }
    private val sizeValues by lazy { SizeKeyList }
    private var pendingKeyboardHide: Boolean = false
    private var isKeyboardShown: Boolean = false
    private var isLoaded: Boolean = false
    private var resumed: Boolean = false
    private var isFirstLayout: Boolean = true
    private var isFirstResume: Boolean = true
    private var shouldCheckDraft: Boolean = true
    /**
     * Maximum content length, in characters.
     */
    private val contentLengthLimit: Int = 4000
    private var imageUploading: Boolean = false
    private var isChildThread: Boolean = false
    private lateinit var emojiAdapter: EmojiAdapter
    private lateinit var emojiListAdapter: EmojiListAdapter
    private lateinit var iconPackList: ArrayList<Any>
    private lateinit var iconPageList: ArrayList<Any>
    private lateinit var recentEmojiDao: RecentEmojiDao
    private var webView: WebView? = null
    private lateinit var threadTitleAdapter: ThreadTitleAdapter
    private lateinit var keyboardLayout: KeyboardAwareLayout
    private lateinit var toolbar2: Toolbar
    private lateinit var btnPreview: LinearLayout
    private lateinit var postCatBtText: TextView
    private lateinit var btnPreviewImage: ImageView
    private lateinit var btnPushImage: ImageView
    private lateinit var btnPush: LinearLayout
    private lateinit var post_cat_bt: CardView
    private lateinit var txtTitle: PostTitleAutoCompleteTextView
    private lateinit var txtContent: EditText
    private lateinit var contentLengthCount: TextView
    private lateinit var post_childthread_container: CardView
    private lateinit var childThreadLabel: TextView
    private lateinit var childThreadToggle: ImageView
    private lateinit var iconDock: LinearLayout
    private lateinit var editorIcon: FrameLayout
    private lateinit var editorBold: FrameLayout
    private lateinit var editorItalic: FrameLayout
    private lateinit var editorUnderline: FrameLayout
    private lateinit var editorStrike: FrameLayout
    private lateinit var editorTextColor: FrameLayout
    private lateinit var editorFontSize: FrameLayout
    private lateinit var editorAlignLeft: FrameLayout
    private lateinit var editorAlignCenter: FrameLayout
    private lateinit var editorAlignRight: FrameLayout
    private lateinit var editorSpoiler: FrameLayout
    private lateinit var editorQuote: FrameLayout
    private lateinit var editorCode: FrameLayout
    private lateinit var editorLink: FrameLayout
    private lateinit var editorImage: FrameLayout
    private lateinit var editorHide: FrameLayout
    private lateinit var actionIconContainer: LinearLayout
    private lateinit var postTitleContainer: LinearLayout
    private lateinit var iconTab: RecyclerView
    private lateinit var iconDrawer: RecyclerView
    private lateinit var quoteWebView: QuoteWebView
    private lateinit var progressBar: MaterialProgressBar
    private lateinit var createPostInfoFullscreenContainer: FrameLayout
    private lateinit var createPostInfoContainer: FrameLayout

    /**
     * Showing the keyboard always closes an open icon dock, clears pendingKeyboardHide and resumes
     * the GIF spans the dock had paused.
     */
    private fun setKeyboardShown(enabled: Boolean) {
        isKeyboardShown = enabled
        if (enabled) {
            pendingKeyboardHide = false
            if (iconDock.isVisible) {
                iconDock.visibility = View.GONE
                isDrawerOpen = false
                txtContent.startGifSpans()
            }
        }
        updatePostFormState()
    }

    private

    /**
     * Applies the keyboard state to the form. While the keyboard is shown, emoji text scales to
     * 0.8 on wide screens or 0.6 otherwise, content scales to 0.6, and the title, category and
     * content inputs are disabled.
     */
    fun updatePostFormState() {
        val textScale = if (isKeyboardShown) {
            if (Utils.isWide(requireActivity())) 0.8f else 0.6f
        } else 1f
        emojiAdapter.setTextSize(textScale)
        val contentScale = if (isKeyboardShown) 0.6f else 1f
        txtContent.term(contentScale)
        txtTitle.isEnabled = !isKeyboardShown
        post_cat_bt.isClickable = !isKeyboardShown
        txtContent.isEnabled = !isKeyboardShown
        // The height listener is detached while the keyboard is shown. It is attached again on
        // each update made while the keyboard is hidden.
        keyboardLayout.setKeyboardHeightListener(if (isKeyboardShown) null else onKeyboardListener)
        // Action icons are toggled only in quote and create modes. In reply mode they keep their
        // current visibility.
        if (mode == MODE_QUOTE || mode == MODE_CREATE) {
            actionIconContainer.isVisible = isKeyboardShown
        }
        childThreadLabel.isVisible = !isKeyboardShown
        // The flag is cleared before hiding, so a later state update does not hide the keyboard a
        // second time.
        if (isKeyboardShown && pendingKeyboardHide) {
            pendingKeyboardHide = false
            getMasterActivity()?.hideKeyboard()
        }
    }

    private var onKeyboardListener = object : PostPreviewDialog.PreviewCallBack() {
        override fun onOptionSelected(buttonType: Int) {
            // buttonType 10 marks the keyboard as hidden, and every other value marks it as shown.
            if (buttonType == 10) {
                setKeyboardShown(false)
            } else {
                setKeyboardShown(true)
            }
            updatePostFormState()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: android.os.Bundle?) {
        postCatBtText = view.findViewById(R.id.post_cat_bt_text)
        quoteWebView = view.findViewById(R.id.quote_post_content)
        keyboardLayout = view.findViewById(R.id.inc_post_keyboard)
        createPostInfoContainer = view.findViewById(R.id.create_post_info_container)
        createPostInfoFullscreenContainer = view.findViewById(R.id.create_post_info_fullscreen)
        post_cat_bt = view.findViewById(R.id.post_cat_button)
        btnPreview = view.findViewById(R.id.btn_preview)
        btnPreviewImage = view.findViewById(R.id.btn_preview_img)
        btnPush = view.findViewById(R.id.btn_push)
        btnPushImage = view.findViewById(R.id.btn_push_img)
        actionIconContainer = view.findViewById(R.id.action_icon_container)
        txtTitle = view.findViewById(R.id.post_title_input)
        txtContent = view.findViewById(R.id.post_content_input)
        progressBar = view.findViewById(R.id.post_progress_loading)
        contentLengthCount = view.findViewById(R.id.content_length_count)
        childThreadLabel = view.findViewById(R.id.child_thread_label)
        childThreadToggle = view.findViewById(R.id.child_thread_toggle)
        iconTab = view.findViewById(R.id.icon_tab)
        iconDrawer = view.findViewById(R.id.icon_drawer)
        iconDock = view.findViewById(R.id.post_icon_dock)
        postTitleContainer = view.findViewById(R.id.post_title_container)
        post_childthread_container = view.findViewById(R.id.attachment_card)
        toolbar2 = view.findViewById(R.id.toolbar2)
        editorIcon = view.findViewById(R.id.editor_icon)
        editorBold = view.findViewById(R.id.editor_bold)
        editorItalic = view.findViewById(R.id.editor_italic)
        editorUnderline = view.findViewById(R.id.editor_underline)
        editorStrike = view.findViewById(R.id.editor_strike)
        editorTextColor = view.findViewById(R.id.editor_text_color)
        editorFontSize = view.findViewById(R.id.editor_font_size)
        editorAlignLeft = view.findViewById(R.id.editor_align_left)
        editorAlignCenter = view.findViewById(R.id.editor_align_center)
        editorAlignRight = view.findViewById(R.id.editor_align_right)
        editorSpoiler = view.findViewById(R.id.editor_spoiler)
        editorQuote = view.findViewById(R.id.editor_quote)
        editorCode = view.findViewById(R.id.editor_code)
        editorLink = view.findViewById(R.id.editor_link)
        editorImage = view.findViewById(R.id.editor_image)
        editorHide = view.findViewById(R.id.editor_hide)
        // The quote view starts loading before the info container is shown. The listener is
        // attached and the keyboard-hidden state is applied once at creation.
        setupQuoteWebView()
        createPostInfoContainer.visibility = View.VISIBLE
        postTitleContainer.isVisible = false
        keyboardLayout.setKeyboardHeightListener(onKeyboardListener)
        updatePostFormState()
    }

    /**
     * In create mode the category button text must differ from the literal label. In reply mode
     * selectedIndex must be above 0, so 0 or -1 blocks posting. Quote mode skips both checks.
     * Every mode also needs isLoaded and no image upload in progress.
     */
    private fun canPost(): Boolean {
        val hasSelection =
            !(mode == MODE_CREATE && postCatBtText.text.toString() == "選擇分類") &&
                !(mode == MODE_REPLY && selectedIndex <= 0)
        val canSubmit = mode == MODE_QUOTE || hasSelection
        return isLoaded && !imageUploading && canSubmit
    }

    private fun showCancelLinkDialog(v: View) {
        val activity = getMasterActivity()!!
        AlertDialog.Builder(activity, AppController.getDialogTheme())
            .setTitle("取消連結")
            .setMessage("取消連結後，新主題將不會成為本主題之延續主題")
            .setPositiveButton("確定") { d, _ ->
                isChildThread = false
                // Cancelling the link clears both the child-thread flag and the keyword, so a
                // later submit takes the plain create path.
                keyword = ""
                post_childthread_container.visibility = View.GONE
                d.dismiss()
            }
            .setNegativeButton("取消") { d, _ -> d.dismiss() }
            .create()
            .show()
    }

    /**
     * Does nothing while the content field is disabled, which is the case during a submit and
     * while the keyboard is shown. A request to open the dock while the keyboard is up only hides
     * the keyboard and sets pendingKeyboardHide. GIF spans are paused while the dock is open and
     * resumed when it closes.
     */
    private fun toggleIconDock(show: Boolean) {
        if (!txtContent.isEnabled) return
        if (!show) {
            iconDock.visibility = View.GONE
            isDrawerOpen = false
            txtContent.startGifSpans()
        } else {
            if (isKeyboardShown) {
                pendingKeyboardHide = true
                getMasterActivity()?.hideKeyboard()
            } else {
                iconDock.visibility = View.VISIBLE
                isDrawerOpen = true
                txtContent.pauseGifSpans()
            }
        }
    }

    private fun setupQuoteWebView() {
        quoteWebView.visibility = View.VISIBLE
        // Both shouldOverrideUrlLoading overloads go through shouldOverrideUrl. A null request
        // returns true, which keeps the WebView from loading it. context!! and
        // getMasterActivity()!! require the fragment to be attached.
        quoteWebView.webViewClient = object : GALTERENWebViewClient(context!!) {
            override fun shouldOverrideUrlLoading(
                view: android.webkit.WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                return request?.let {
                    shouldOverrideUrl(this, getMasterActivity()!!, it.url)
                } ?: true
            }

            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, url: String): Boolean {
                return shouldOverrideUrl(this, getMasterActivity()!!, Uri.parse(url))
            }
        }
        quoteWebView.setNestEnable(false)
        // Exposes QuoteJsBridge to page scripts under the name "android".
        quoteWebView.addJavascriptInterface(QuoteJsBridge(), "android")
        quoteWebView.loadUrl("https://forum.example/quote/0/page/1/")
    }

    /**
     * The draft is saved before the inputs are disabled because saveDraft writes nothing once
     * txtContent is disabled. While the request runs, the title, the content and the category
     * button stay locked. They are unlocked again on the UI thread after every response, whether
     * it failed or not.
     */
    private fun submitPost() {
        saveDraft()
        txtContent.isEnabled = false
        progressBar.visibility = View.VISIBLE
        txtTitle.isEnabled = false
        post_cat_bt.isClickable = false
        if (isChildThread) {
            if (mode == MODE_CREATE) {
                launchIo {
                    val threadApi = ThreadApi(context)
                    val threadId = selectedIndex
                    val catId = category!!.cat_id
                    val subCatId = subCategory?.sub_cat_id
                    val title = txtTitle.text.toString()
                    val content = txtContent.text.toString()
                    val hasImage = if (imageUploading) 1 else 0
                    val response = threadApi.createChildThread(threadId, catId, subCatId, title, content, hasImage)
                    // A success value of 0 means the request failed, and only error_message is
                    // shown. Otherwise the response type decides: "success" finishes the screen,
                    // and "duplicate" shows the server message in a dialog. Any other type just
                    // unlocks the form.
                    if (response.success == 0) {
                        context?.runOnUiThread2 {
                            Toast.makeText(requireContext(), response.error_message, Toast.LENGTH_LONG).show()
                        }
                    } else {
                        val responseType = response.response.type
                        if (responseType == "success") {
                            onPostSucceeded()
                            finishWithResult(MODE_CREATE)
                        } else if (responseType == "duplicate") {
                            context?.runOnUiThread2 {
                                AlertDialog.Builder(requireActivity())
                                    .setMessage(response.response.message)
                                    .setPositiveButton("確定", null)
                                    .show()
                            }
                        }
                    }
                    context?.runOnUiThread2 {
                        txtContent.isEnabled = true
                        progressBar.visibility = View.GONE
                        txtTitle.isEnabled = true
                        post_cat_bt.isClickable = true
                    }
                }
            }
        } else {
            launchIo {
                // The endpoint depends on the mode and the subcategory: a reply, a thread without
                // a subcategory, or a thread with one. The create branches need category to be
                // set, or category!! throws.
                val response = if (mode == MODE_REPLY) {
                    val threadApi = ThreadApi(context)
                    val threadId = threadId
                    val content = txtContent.text.toString()
                    val keyword = getThreadTitle()
                    val color = getSelectedColor()
                    val containsImage = isLoaded
                    threadApi.postReply(threadId, content, keyword, color, containsImage)
                } else if (subCategory == null) {
                    val threadApi = ThreadApi(context)
                    // no subcategory
                    threadApi.createThreadInCategory(
                        category!!.cat_id,
                        txtTitle.text.toString(),
                        txtContent.text.toString(),
                    )
                } else {
                    val threadApi = ThreadApi(context)
                    // with subcategory
                    threadApi.createThread(
                        category!!.cat_id,
                        subCategory!!.sub_cat_id,
                        txtTitle.text.toString(),
                        txtContent.text.toString(),
                    )
                }
                val generalJson = response
                if (generalJson.success == 0) {
                    context?.runOnUiThread2 {
                        Toast.makeText(requireContext(), generalJson.error_message, Toast.LENGTH_LONG).show()
                    }
                } else {
                    onPostSucceeded()
                    finishWithResult(MODE_CREATE)
                }
                context?.runOnUiThread2 {
                    progressBar.visibility = View.GONE
                    txtContent.isEnabled = true
                    txtTitle.isEnabled = true
                    post_cat_bt.isClickable = true
                }
            }
        }
    }

    /**
     * The quote view is reloaded only when a quoted post exists. The cursor is placed at the end
     * of the restored text.
     */
    private fun restoreTextDraft(draft: DBDraft, d: DialogInterface, i: Int) {
        if (post != null) {
            setupQuoteWebView()
        }
        txtContent.setText(draft.content)
        txtContent.setSelection(txtContent.length())
        getMasterActivity()?.showKeyboard()
    }

    /**
     * The draft must hold non-null quoteJson, quoteMessageId and quotePostId, or the !! operators
     * throw. quoteMessageId must also be numeric, or toInt throws NumberFormatException.
     */
    private fun restoreQuoteDraft(draft: DBDraft, d: DialogInterface, i: Int) {
        quoteJson = draft.quoteJson!!
        // Yields null if there is no activity or Gson, which leaves post null.
        post = getMasterActivity()?.getGson()?.fromJson(quoteJson, Post::class.java)
        quoteMessageId = draft.quoteMessageId!!.toInt()
        quotePostId = draft.quotePostId!!
        setupQuoteWebView()
        txtContent.setText(draft.content)
        txtContent.setSelection(txtContent.length())
        getMasterActivity()?.showKeyboard()
    }

    /**
     * Returns true at the first pattern that finds a match, and false for an empty pattern list.
     * Each pattern is compiled again on every call.
     */
    private fun hasEmojiCode(text: String): Boolean {
        for (codeListItem in NoEmojiPatternList) {
            if (Pattern.compile(codeListItem.pattern).matcher(text).find()) {
                return true
            }
        }
        return false
    }

    /**
     * Writes only while the fragment is resumed and the content field is enabled. The quote fields
     * are written only when a quoted post exists.
     */
    private fun saveDraft() {
        Log.e(LOG_TAG, "onPause")
        if (resumed && txtContent.isEnabled) {
            preferencesHelper.title = txtTitle.text.toString()
            preferencesHelper.content = txtContent.text.toString()
            if (post != null) {
                preferencesHelper.quoteJson = post?.toJson()
                // A quoteMessageId of -1 means no quoted message and is stored as an empty string.
                preferencesHelper.quoteMessageId = if (quoteMessageId == -1) "" else quoteMessageId.toString()
                preferencesHelper.quotePostId = quotePostId
            }
        }
    }

    /**
     * Compares a position with the last selected page, so -1 matches nothing valid.
     */
    fun isSelected(position: Int): Boolean = selectedPage == position

    /**
     * The WebView moves only if it is the first child of the normal container. The keyboard is
     * hidden before it fills the fullscreen container.
     */
    private fun moveWebViewToFullscreen() {
        if (createPostInfoContainer.childCount > 0) {
            if (createPostInfoContainer.getChildAt(0) == webView) {
                getMasterActivity()?.hideKeyboard()
                createPostInfoContainer.removeView(webView)
                createPostInfoFullscreenContainer.addView(webView)
                webView?.layoutParams = android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                )
                createPostInfoFullscreenContainer.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Moves the WebView back only if it is the first fullscreen child. The normal height is a
     * fixed 256 dp.
     */
    private fun moveWebViewToNormal() {
        if (createPostInfoFullscreenContainer.childCount > 0) {
            if (createPostInfoFullscreenContainer.getChildAt(0) === webView) {
                createPostInfoFullscreenContainer.removeView(webView)
                createPostInfoContainer.addView(webView)
                webView?.layoutParams = android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    Utils.dp2px(256)
                )
                createPostInfoFullscreenContainer.visibility = View.GONE
            }
        }
    }

    override fun onPause() {
        resumed = false
        saveDraft()
        super.onPause()
    }

    override fun onResume() {
        resumed = true
        super.onResume()
    }

    inner class PostInfoJsBridge {
        @android.webkit.JavascriptInterface
        fun setQuotePostId(id: String) {
            // Called from the WebView's JavaScript thread, not the UI thread.
            quotePostId = id
        }
    }

    inner class QuoteJsBridge {
        @android.webkit.JavascriptInterface
        fun updateBlockHeight(height: Int) {
            // The height from JavaScript is multiplied by the screen density; for example 100 at
            // density 2.75 gives 275 px. The change is posted to the UI thread because
            // JavascriptInterface methods are called on a background thread.
            val scaled = (height * resources.displayMetrics.density).toInt()
            getMasterActivity()?.runOnUiThread { quoteWebView.layoutParams.height = scaled }
        }
    }

    companion object {
        const val LOG_TAG = "PostActivity"

        const val MODE_CREATE = 1
        const val MODE_QUOTE = 2
        const val MODE_REPLY = 27015
        const val EXTRA_TYPE = "EXT_TYPE"
        const val EXTRA_THREAD_ID = "EXT_THREAD_ID"
        const val EXTRA_POST_ID = "EXT_POST_ID"
        const val EXTRA_QUOTE_PAGE = "EXT_QUOTE_PAGE"
        const val EXTRA_TITLE = "EXT_TITLE"
        const val EXTRA_QUITE_MSG = "EXT_QUITE_MSG"
        const val EXTRA_CREATE_CHANNEL = "EXT_CREATE_CHANNEL"
        const val EXTRA_CREATE_SUB_CHANNEL = "EXT_CREATE_SUB_CHANNEL"
        const val EXTRA_MSG_AS_NEWPOST = "EXT_MSG_AS_NEWPOST"
        const val EXTRA_MSG_AS_CHILDTHREAD = "EXT_MSG_AS_CHILDTHREAD"
        private const val EXTRA_PARENT_THREAD_ID_OF_CHILD = "EXT_PARENT_THREAD_ID_OF_CHILD"
        private const val EXTRA_MSG_NUM = "EXT_MSG_NUM"
        private const val EXTRA_AUTHOR_ID = "EXT_AUTHOR_ID"
        const val ARG_REQUEST_CODE = 35416
        const val REQUEST_CODE_SECOND = 27016
    }
}
