/*
 * Runs a forum post composer that either opens a new thread (MODE_CREATE, with an optional
 * continuation of an earlier thread) or replies to a thread, possibly quoting one post
 * (MODE_QUOTE). newInstance writes the arguments, onCreateView binds the views, and
 * onActivityCreated reads the arguments, loads the embedded info WebView, offers any stored draft
 * and wires the BBCode buttons, emoji dock and title search. Text edits flow into keyword, the
 * length counter and the WebView through APP.* script calls, and two JS bridges answer page
 * callbacks with request bodies, quote data and heights. Sending goes through validateBeforePost
 * or the preview dialog into submitPost, which calls ThreadApi inside launchIo and hands results
 * back through small (Context) -> Unit task classes. One draft row keyed by threadId is written by
 * saveDraft and removed by deleteDraftRecord after a send or a discard.
 */
package com.galteren.app.activity

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Parcelable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.TooltipCompat
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.setFragmentResultListener
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.storage.RecentEmojiItem
import app.storage.RecentLimojiDao
import com.andrognito.flashbar.Flashbar
import com.galteren.app.AppController
import com.galteren.app.MasterActivity
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.adapter.EmojiAdapter
import com.galteren.app.adapter.EmojiListAdapter
import com.galteren.app.adapter.ThreadTitleAdapter
import com.galteren.app.api.EmbedPreviewApi
import com.galteren.app.api.ImageUploader
import com.galteren.app.api.ThreadApi
import com.galteren.app.escapeJs
import com.galteren.app.fragment.CategoryPopupFragment
import com.galteren.app.hideKeyboard
import com.galteren.app.intDpToPx
import com.galteren.app.isWifiNetwork
import com.galteren.app.launchIo
import com.galteren.app.obj.Category
import com.galteren.app.obj.DBDraft
import com.galteren.app.obj.GALTERENWebViewClient
import com.galteren.app.obj.ObjMenuItem
import com.galteren.app.obj.Post
import com.galteren.app.obj.SubCategory
import com.galteren.app.obj.json.CreateChildThreadJson
import com.galteren.app.obj.json.Emoji
import com.galteren.app.obj.json.Emojis
import com.galteren.app.obj.json.GeneralJson
import com.galteren.app.obj.json.PropertyJson
import com.galteren.app.obj.json.TopicListJson
import com.galteren.app.resolveThemeColor
import com.galteren.app.runInBackground
import com.galteren.app.runOnUiThread
import com.galteren.app.runOnUiThread2
import com.galteren.app.shouldOverrideUrl
import com.galteren.app.showFragmentToast
import com.galteren.app.showKeyboard
import com.galteren.app.showToastSafely
import com.galteren.app.toDisplayText
import com.galteren.app.toEditable
import com.galteren.app.toast
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.DbCleaner
import com.galteren.app.utils.getAppCache
import com.galteren.app.views.EditText
import com.galteren.app.views.KeyboardAwareLayout
import com.galteren.app.views.PostPreviewDialog
import com.galteren.app.views.PostTitleAutoCompleteTextView
import com.galteren.app.views.QuoteWebView
import com.galteren.app.views.ToolbarFragment
import com.galteren.app.views.WebView
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import org.json.JSONObject

/**
 * All composer state lives in mutable fields read both by UI callbacks and by launchIo or
 * runInBackground blocks. The lateinit views are assigned in onCreateView, so any path that reads
 * them before onCreateView has run throws UninitializedPropertyAccessException.
 */
class CreatePostFragment : ToolbarFragment() {

    /**
     * The quoted post parsed from quoteJson. Non-null means a quote is being shown: saveDraft then
     * also stores the quote columns, restore paths call setupQuoteWebView, and QuoteEditDialog
     * sets it back to null.
     */
    private var post: Post? = null
    private var category: Category? = null
    private var subCategory: SubCategory? = null
    /**
     * Raw JSON of the quoted post. The "{}" default means no quote. It is passed to
     * PostPreviewDialog, sent to the quote page through APP.display, and stored as quote_json in
     * the draft.
     */
    private var quoteJson: String = "{}"
    /**
     * Stays -1 unless the EXTRA_QUOTE_PAGE argument is present, and is saved as quote_page with
     * the other quote columns.
     */
    private var quotePage: Int = -1
    /**
     * The thread being replied to. It stays -1 for a new thread, so every new-thread draft shares
     * the row _tid = -1. It also goes into the request body as thread_id.
     */
    private var threadId: Int = -1
    /**
     * Comes from EXTRA_POST_ID or later from the page through PostInfoJsBridge.setQuotePostId. It
     * fills the third argument of postReply and is stored as quote_post_id.
     */
    private var quotePostId: String = ""
    private var extraTitle: String = ""
    /**
     * Compared in onActivityCreated with the draft's quote_msg_id. A difference opens the mismatch
     * dialog instead of the plain load-draft dialog.
     */
    private var quoteMessageId: Int = -1
    /**
     * Filled from the EXTRA_AUTHOR_ID argument and cleared by QuoteEditDialog. loadAvailableEmojis
     * matches it against show_on_2.user_ids, so an empty value fails any entry that lists user
     * ids.
     */
    private var quoteContent: String = ""
    /**
     * The upload progress bar. showUploadProgress replaces it for each file, and onDetach
     * dismisses it and sets it to null.
     */
    private var pendingRequest: Flashbar? = null
    private var mode: Int = MODE_CREATE
    /**
     * Index of the first completely visible emoji section, kept by TabScrollListener. isSelected
     * compares it with a tab position.
     */
    private var selectedPage: Int = -1
    /**
     * Read only by canPost, where MODE_REPLY needs a value above 0 to count as a selection.
     */
    private var selectedIndex: Int = -1
    /**
     * Holds the typed title while creating a thread, or the thread title passed in for a reply. It
     * drives emoji keyword matching and is stored as the draft title whenever threadId is not -1.
     */
    private var keyword: String = ""
    /**
     * Rebuilt on each loadAvailableEmojis call. It collects every keyword list found in show_on_2
     * entries, whether or not the keyword matched.
     */
    private var matchedKeywords = arrayListOf<String>()
    private var emojiSuggestions = arrayListOf<String>()
    /**
     * Maps a recent emoji's icon text to the second element of its icon entry. reloadEmojis fills
     * it and hands it to iconAdapter.setRecentUsed.
     */
    private var cachedViews = HashMap<String, String>()
    /**
     * Pixel height for the emoji dock. adjustIconDockHeight sets it from the measured keyboard
     * height and falls back to dockHeightMin when the measurement is outside
     * keyboardMinHeight..keyboardMaxHeight.
     */
    private var dockHeight: Int = Utils.dp2px(260)
    private val dockHeightMin: Int = Utils.dp2px(260)
    /**
     * Lower bound of the 240 to 320 dp window. Inside that window a measured height difference is
     * copied to the dock; a smaller difference is not treated as a keyboard at all.
     */
    private val keyboardMinHeight: Int = Utils.dp2px(240)
    private val keyboardMaxHeight: Int = Utils.dp2px(320)
    /**
     * True while the emoji dock is visible. handleBackNavigation checks it first, so Back closes
     * the dock before anything else.
     */
    private var isDrawerOpen = false
    private val colorNames by lazy { ColorNameList() }
    private val colorValues by lazy { ColorKeyList() }
    /**
     * Color key to resolved color int. onActivityCreated fills it from colorValues, and
     * showColoredChoices reads it with !!, so it must be filled before the color button is used.
     */
    private val colorByName: HashMap<String, Int> = HashMap()
    private val sizeNames by lazy { SizeNameList() }
    private val sizeValues by lazy { SizeKeyList() }
    /**
     * Set when the dock is requested while the keyboard is up. onKeyboardHidden then opens the
     * dock and clears the flag.
     */
    private var pendingKeyboardHide: Boolean = false
    private var isKeyboardShown: Boolean = false
    private var isLoaded: Boolean = false
    private var isFirstLayout: Boolean = true
    private var isFirstResume: Boolean = true
    private var shouldCheckDraft: Boolean = true
    /**
     * Set by onPushToggleClick and by the preview callback, passed to postReply as its last
     * argument, and forced to true in onDetach. canPost returns false while it is true.
     */
    private var imageUploading: Boolean = false
    private var imageUploadAllowed = false
    /**
     * Gate for onPushToggleClick. It is false while the push-state bar is on screen, and
     * ToolbarListener sets it back to true when that bar is dismissed.
     */
    private var draftLoaded = true
    /**
     * Set to true by the ChildThreadDialog resend button and sent to createChildThread as 1
     * instead of 0 on the next attempt.
     */
    private var confirmDuplicate = false
    private var tnc = false
    private var username: String? = null
    private var emojiList: ArrayList<Emoji>? = null
    private var emojiAdapter: EmojiAdapter? = null
    private var iconAdapter: EmojiListAdapter? = null
    private var emojiSourceList: ArrayList<Emoji>? = null
    private lateinit var iconPackList: ArrayList<Any>
    private lateinit var iconPageList: ArrayList<Any>
    private var recentLimojiDao: RecentLimojiDao? = null
    /**
     * Recent emoji list: the most-used items first, then the recent items. Entries whose
     * category's time window excludes now are removed.
     */
    private var emojiList2: ArrayList<RecentEmojiItem> = ArrayList()
    /**
     * The post-info WebView built by initWebView. It moves between createPostInfoContainer and
     * createPostInfoFullscreenContainer and becomes null after destroyWebViews.
     */
    private var webView: WebView? = null
    private lateinit var suggestionAdapter: ThreadTitleAdapter
    private lateinit var rootView: KeyboardAwareLayout
    private lateinit var toolbar2: Toolbar
    private lateinit var post_title: LinearLayout
    private lateinit var btn_push: LinearLayout
    private lateinit var btn_push_image: ImageView
    private lateinit var btn_preview: LinearLayout
    private lateinit var btn_preview_image: ImageView

    private lateinit var action_icon_container: LinearLayout
    private lateinit var post_cat_bt_text: TextView
    private lateinit var post_cat_bt: CardView
    private lateinit var txtTitle: PostTitleAutoCompleteTextView

    private lateinit var txtContent: EditText

    /**
     * Character limit for the body. The counter shows "count/5000", turns red and sets an error
     * above it, but sending is not blocked here.
     */
    private val maxContentLength = 5000
    private lateinit var contentLengthCount: TextView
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
    private lateinit var editor_spoiler: FrameLayout
    private lateinit var icon_tab: RecyclerView
    private lateinit var icon_drawer: RecyclerView
    /**
     * Holds the parent thread id of a continuation, taken from EXTRA_PARENT_THREAD_ID_OF_CHILD, or
     * -1 when that argument is absent. submitPost passes it as the thread id to createChildThread.
     */
    private var childCatId = 0
    /**
     * The title as passed in, before the trailing number is bumped. validateBeforePost warns when
     * the title being sent still equals it.
     */
    private var originalTitle: String? = null
    private var continuingTopic = false
    private lateinit var post_childthread_container: CardView
    private lateinit var post_childthread_label: TextView
    private lateinit var post_childthread_toggle: ImageView
    private lateinit var iconDock: LinearLayout
    private lateinit var createPostInfoFullscreenContainer: FrameLayout // 全螢幕投稿資訊容器
    private lateinit var createPostInfoContainer: FrameLayout // 投稿資訊容器
    private lateinit var quoteWebView: QuoteWebView
    private lateinit var progressBar: MaterialProgressBar
    /**
     * Set only by onConfirmLeave. onPause then skips deleteDraftRecord even though isClosing is
     * also set, so the draft just saved survives.
     */
    private var isResumed = false
    private var isLoading: Boolean = false
    /**
     * Set when the screen is closing. onPause then stops saving the draft and may delete it
     * instead.
     */
    private var isClosing = false
    private lateinit var cardView: CardView
    private var itemList: ArrayList<Any>? = null

    /**
     * Receives the send choice from the preview dialog. The choice only sets imageUploading, and
     * the same checks as a direct send then run.
     */
    private var previewCallback = object : PostPreviewDialog.ActionCallback {
        override fun onOptionSelected(buttonType: Int) {
            // buttonType 10 sends without a push, every other value sends with one.
            imageUploading = buttonType != 10
            validateBeforePost()
        }
    }

    /**
     * Needs isLoaded, imageUploading false and a target. A new thread needs a category, meaning
     * the button label has changed from its placeholder. MODE_REPLY needs selectedIndex above 0.
     * MODE_QUOTE needs nothing. Example: MODE_CREATE with the label still at its placeholder gives
     * hasSelection false, so canPost returns false.
     */
    private fun canPost(): Boolean {
        val hasSelection =
            !(mode == MODE_CREATE && post_cat_bt_text.text.toString() == "選擇分類") &&
                !(mode == MODE_REPLY && selectedIndex <= 0)
        val canSubmit = mode == MODE_QUOTE || hasSelection
        return isLoaded && !imageUploading && canSubmit
    }

    /**
     * Confirming clears continuingTopic, so submitPost takes the normal createThread path. It also
     * empties keyword, which affects emoji keyword matching and the stored draft title.
     */
    private fun showCancelLinkDialog(v: View) {
        val activity = masterActivity!!
        AlertDialog.Builder(activity, AppController.getDialogTheme())
            .setTitle("取消連結")
            .setMessage("取消連結後，新主題將不會成為本主題之延續主題")
            .setPositiveButton("確定") { d, _ ->
                continuingTopic = false
                keyword = ""
                post_childthread_container.visibility = View.GONE
                d.dismiss()
            }
            .setNegativeButton("取消") { d, _ -> d.dismiss() }
            .create()
            .show()
    }

    /**
     * Keeps the dock, isDrawerOpen and GIF span playback in step. Opening while the keyboard is up
     * only hides the keyboard and sets pendingKeyboardHide; onKeyboardHidden calls this again to
     * show the dock, so dock and keyboard never share the screen. Does nothing while txtContent is
     * disabled, for example during a send.
     */
    private fun toggleIconDock(show: Boolean) {
        if (!txtContent.isEnabled) return
        if (!show) {
            iconDock.visibility = View.GONE
            isDrawerOpen = false
            txtContent.startGifSpans()
        } else {
            // Showing the dock at once here would stack it on the keyboard, so the dock waits for
            // the keyboard-hidden callback.
            if (isKeyboardShown) {
                pendingKeyboardHide = true
                masterActivity?.hideKeyboard()
            } else {
                iconDock.visibility = View.VISIBLE
                isDrawerOpen = true
                txtContent.pauseGifSpans()
            }
        }
    }

    /**
     * Shows the quote WebView, routes its links through shouldOverrideUrl, exposes QuoteJsBridge
     * to page script and loads the quote page. QuoteJsBridge.documentFinishLoad answers the page's
     * load key with buildRequestBody and then passes quoteJson to APP.display.
     */
    private fun setupQuoteWebView() {
        quoteWebView.visibility = View.VISIBLE
        // Both shouldOverrideUrlLoading overloads go through shouldOverrideUrl. A null request
        // returns true, which keeps the WebView from loading it. context!! and
        // masterActivity!! require the fragment to be attached.
        quoteWebView.webViewClient = object : GALTERENWebViewClient(context!!) {
            override fun shouldOverrideUrlLoading(
                view: android.webkit.WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                return request?.let {
                    shouldOverrideUrl(masterActivity!!, it.url)
                } ?: true
            }

            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, url: String): Boolean {
                return shouldOverrideUrl(masterActivity!!, Uri.parse(url))
            }
        }
        quoteWebView.setNestEnable(false)
        // Page script reaches QuoteJsBridge methods through the global name "android". Only
        // methods annotated @JavascriptInterface are callable.
        quoteWebView.addJavascriptInterface(QuoteJsBridge(), "android")
        quoteWebView.loadUrl("https://forum.example/quote/0/page/1/")
    }

    /**
     * Saves the draft first so a failed send still keeps the text. It then disables the inputs and
     * shows progress until the response is handled. A continuation (continuingTopic in
     * MODE_CREATE) goes to createChildThread. Otherwise MODE_QUOTE uses postReply, and a new
     * thread uses createThreadInCategory or createThread depending on whether subCategory is set.
     * On success the draft row is deleted and finishWithResult closes the screen.
     */
    private fun submitPost() {
        saveDraft()
        txtContent.isEnabled = false
        progressBar.visibility = View.VISIBLE
        txtTitle.isEnabled = false
        post_cat_bt.isClickable = false
        if (continuingTopic) {
            if (mode == MODE_CREATE) {
                launchIo {
                    val threadApi = ThreadApi(requireContext())
                    // This local threadId shadows the field: the request's thread id is the parent
                    // thread id held in childCatId.
                    val threadId = childCatId
                    val catId = category!!.cat_id
                    val subCatId = subCategory?.sub_cat_id
                    val title = txtTitle.text.toString()
                    val content = txtContent.text.toString()
                    // The duplicate flag becomes the last argument: 0 on the first attempt, and 1
                    // after the user chooses to send again from ChildThreadDialog.
                    val hasImage = if (confirmDuplicate) 1 else 0
                    val response = threadApi.createChildThread(threadId, catId, subCatId, title, content, hasImage)
                    // A success value of 0 means the request failed, and only error_message is
                    // shown. Otherwise the response type decides: "success" finishes the screen,
                    // and "duplicate" offers the existing child thread or sending again. Any other
                    // type just unlocks the form.
                    if (response.success == 0) {
                        context?.runOnUiThread2 {
                            Toast.makeText(requireContext(), response.error_message, Toast.LENGTH_LONG).show()
                        }
                    } else {
                        val responseType = response.response.type
                        if (responseType == "success") {
                            // These calls run inside the launchIo block. finishWithResult moves
                            // its own fragment-result work onto the UI thread through
                            // runOnUiThread.
                            deleteDraftRecord()
                            finishWithResult(MODE_CREATE)
                        } else if (responseType == "duplicate") {
                            context?.runOnUiThread2(ChildThreadDialog(this@CreatePostFragment, response))
                        }
                    }
                    // The form is re-enabled in every outcome. After a failure this lets the user
                    // edit and resend.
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
                // The locals only label positional arguments to postReply: threadId, the body,
                // quotePostId, quoteMessageId and the imageUploading flag.
                val response = if (mode == MODE_QUOTE) {
                    val threadApi = ThreadApi(requireContext())
                    val threadId = threadId
                    val content = txtContent.text.toString()
                    val keyword = quotePostId
                    val color = quoteMessageId
                    val containsImage = imageUploading
                    threadApi.postReply(threadId, content, keyword, color, containsImage)
                } else if (subCategory == null) {
                    val threadApi = ThreadApi(requireContext())
                    // no subcategory
                    threadApi.createThreadInCategory(
                        category!!.cat_id,
                        txtTitle.text.toString(),
                        txtContent.text.toString(),
                    )
                } else {
                    val threadApi = ThreadApi(requireContext())
                    // with subcategory
                    threadApi.createThread(
                        category!!.cat_id,
                        subCategory!!.sub_cat_id,
                        txtTitle.text.toString(),
                        txtContent.text.toString(),
                    )
                }
                val generalJson = response
                // Unlike the continuation branch, any nonzero success counts as done here: the
                // draft is deleted and the screen closes without checking a response type.
                if (generalJson.success == 0) {
                    context?.runOnUiThread2 {
                        Toast.makeText(requireContext(), generalJson.error_message, Toast.LENGTH_LONG).show()
                    }
                } else {
                    deleteDraftRecord()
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
     * Used by the mismatch dialog's reply-here button. It keeps the quote target from the
     * arguments and takes only the draft's text. The quote view is set up now because
     * onActivityCreated skips it whenever a draft exists.
     */
    private fun restoreTextDraft(draft: DBDraft, d: DialogInterface, i: Int) {
        if (post != null) {
            setupQuoteWebView()
        }
        txtContent.setText(draft.content)
        txtContent.setSelection(txtContent.length())
        masterActivity?.showKeyboard()
    }

    /**
     * Used by the draft-floor button. It replaces the quote target with the draft's stored JSON,
     * message id and post id. The !! calls require those columns to be non-null, and the mismatch
     * check only confirmed quote_msg_id.
     */
    private fun restoreQuoteDraft(draft: DBDraft, d: DialogInterface, i: Int) {
        quoteJson = draft.quoteJson!!
        post = masterActivity?.gson?.fromJson(quoteJson, Post::class.java)
        quoteMessageId = draft.quoteMessageId!!.toInt()
        quotePostId = draft.quotePostId!!
        setupQuoteWebView()
        txtContent.setText(draft.content)
        txtContent.setSelection(txtContent.length())
        masterActivity?.showKeyboard()
    }

    fun isSelected(position: Int): Boolean = selectedPage == position

    /**
     * Moves webView from the inline container into the fullscreen container at MATCH_PARENT size,
     * only when it is that container's first child. PostInfoJsBridge calls it when the page
     * reports a height of -1.
     */
    private fun moveWebViewToFullscreen() {
        if (createPostInfoContainer.childCount > 0) {
            if (createPostInfoContainer.getChildAt(0) == webView) {
                masterActivity?.hideKeyboard()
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
     * Reverse of moveWebViewToFullscreen. It puts webView back inline at a fixed 256 dp height and
     * hides the fullscreen container.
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


    /**
     * Per-file upload callbacks driven by ProgressNotifyTask and ResultNotifyTask. onError
     * receives the upload result for every file; uploadImages treats an empty string as a failure.
     */
    interface LoadCallback {
        fun onProgress(current: Int, total: Int)
        fun onComplete()
        fun onError(result: String)
    }

    /**
     * Replaces the previous bar with one whose title counts from 1. For example, currentFile 0 of
     * totalFiles 3 shows (1/3). Exceptions, such as activity!! after detach, are printed and then
     * ignored.
     */
    private fun showUploadProgress(currentFile: Int, totalFiles: Int) {
        try {
            pendingRequest?.dismiss()
            pendingRequest =
                Flashbar.Builder(activity!!).gravity(Flashbar.Gravity.BOTTOM)
                    .title("正在上載圖片 (${currentFile + 1}/${totalFiles})")
                    .backgroundColorRes(R.color.colorPrimaryDark).showProgress(Flashbar.ProgressPosition.RIGHT).progressTintRes(
                        R.color.colorAccent
                    )
                    .build()
            if (!pendingRequest!!.isShowing()) {
                pendingRequest?.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Takes the draft through the Ref captured in onActivityCreated. MODE_CREATE restores the
     * category from cid with no subcategory, plus the title. MODE_QUOTE restores the quote target
     * only when the draft has quote_json. The content is then restored with the cursor at the end,
     * and Compose_Draft_Reply is logged in every mode.
     */
    private fun restoreDraft(mDraft: Ref.ObjectRef<DBDraft?>, di: DialogInterface, i: Int) {
        val draft = mDraft.element!!

        if (mode == MODE_CREATE) {
            // saveDraft writes cid as -1 when no category was set. A -1 matches no menu category,
            // so the category chosen from the arguments stays in place.
            updateCategory(draft.cid, -1)
            txtTitle.setText(draft.title)
            AppController.firebaseAnalytics?.logEvent("Compose_Draft_Create", Bundle().apply {
                putInt("cat_id", draft.cid)
                putString("title", draft.title)
            })
        } else if (mode == MODE_QUOTE) {
            draft.quoteJson?.let {
                quoteJson = it
                post = masterActivity?.gson?.fromJson(quoteJson, Post::class.java)
                quoteMessageId = draft.quoteMessageId!!.toInt()
                quotePostId = draft.quotePostId!!
                setupQuoteWebView()
            }
        }

        txtContent.setText(draft.content)
        txtContent.setSelection(txtContent.length())

        masterActivity?.showKeyboard()
        AppController.firebaseAnalytics?.logEvent("Compose_Draft_Reply", Bundle())
    }

    /**
     * Discarding deletes the row. The quote view is then shown, because onActivityCreated skipped
     * it while a draft was pending.
     */
    private fun onClearDraftClick(di: DialogInterface, i: Int) {
        deleteDraftRecord()
        if (post != null) setupQuoteWebView()
        masterActivity?.showKeyboard()
    }

    /**
     * Handles a click in the title suggestion dropdown. Position 0 is ignored. Any other position
     * applies the suggestion's category and subcategory and then opens that thread at page 1
     * through callViewThread.
     */
    private fun onCategorySelected(
        view: AdapterView<*>?,
        arg1: View?,
        i: Int,
        arg3: Long
    ) {
        masterActivity?.hideKeyboard()
        if (i == 0) return

        val listItem = suggestionAdapter.getItem(i) ?: return
        updateCategory(listItem.catId, listItem.subCatId)
        masterActivity?.callViewThread(listItem.threadId, 1)
    }

    private fun onIconDockToggle(view: View) {
        if (iconDock.visibility == View.VISIBLE) {
            toggleIconDock(false)
        } else {
            toggleIconDock(true)
        }
    }

    /**
     * Runs on every global layout. The gap between the root view's height and the visible frame's
     * bottom is taken as the keyboard height. Example at density 3: root 2400 px with bottom 1600
     * gives 800 px, inside 720..960, so the dock becomes 800 px. A 1200 px gap is above 960, so
     * the dock falls back to 780 px (260 dp). A gap under 720 px changes nothing.
     */
    private fun adjustIconDockHeight() {
        // The dock is not resized once the fragment has left its view.
        if (!isAdded || view == null) {
            return
        }

        val r = Rect()
        rootView.getWindowVisibleDisplayFrame(r)
        val heightDifference = rootView.rootView.height - r.bottom

        if (heightDifference >= keyboardMinHeight) {
            isKeyboardShown = true
            dockHeight = heightDifference

            // Out-of-range heights fall back to dockHeightMin.
            if (dockHeight < keyboardMinHeight || dockHeight > keyboardMaxHeight) {
                dockHeight = dockHeightMin
            }

            val params = iconDock.layoutParams
            params.height = dockHeight
            iconDock.layoutParams = params
        }
    }

    /**
     * Opens the category popup. A cat_id and sub_cat_id returned under the CategorySelectFragment
     * result key are applied by the listener registered in onCreateView.
     */
    private fun onCategoryButtonClick(view: View?) {
        if (masterActivity != null) {
            CategoryPopupFragment.newInstance(3)
                .show(masterActivity!!.supportFragmentManager, "CategoryFragment")
        }
    }

    /**
     * Saves, then sets isResumed so that the onPause which follows finishWithResult, with
     * isClosing set, keeps the row instead of deleting it.
     */
    private fun onConfirmLeave(di: DialogInterface, i: Int) {
        saveDraft()
        isResumed = true
        di.dismiss()
        finishWithResult(REQUEST_CODE_SECOND)
    }

    /**
     * Deletes the draft and closes. isResumed stays false, so onPause deletes the row again, which
     * leaves it gone either way.
     */
    private fun onCancelLeave(di: DialogInterface, i: Int) {
        deleteDraftRecord()
        di.dismiss()
        finishWithResult(REQUEST_CODE_SECOND)
    }

    private fun ignoreDialogClick(di: DialogInterface, i: Int) {
        // Do nothing intentionally
    }

    /**
     * An empty list means the picker produced nothing, so only a toast is shown. Otherwise the top
     * entry of the activity's back stack is popped before the upload starts.
     */
    private fun handleSelectedImages(uris: List<Uri>) {
        if (uris.isEmpty()) {
            showFragmentToast("圖片輸出錯誤")
            return
        }
        activity?.supportFragmentManager?.popBackStack()
        uploadImages(uris)
    }

    /**
     * The first call reads limoji.json from the files directory into emojiSourceList; later calls
     * reuse it. Emojis with neither show_on nor show_on_2 always pass. Emojis with a non-empty
     * show_on_2 pass only if every condition holds. Any other emoji is left out. Each show_on_2
     * entry overwrites only the flags for the conditions it lists, so for a condition set by
     * several entries, the last entry decides.
     */
    private fun loadAvailableEmojis(): ArrayList<Emoji> {
        var actualEmojiList: Emojis? = null
        var returnEmojiList = arrayListOf<Emoji>()
        var areStartEndValid: Boolean
        var areUserIdsValid: Boolean
        var areCatIdsValid: Boolean
        var areKeywordsValid: Boolean
        var areAllValid: Boolean

        if (emojiSourceList == null) {
            masterActivity?.let {
                // A missing file yields a null string, which Gson turns into null. emojiSourceList
                // then stays null and the next call reads the file again.
                actualEmojiList = it.gson?.fromJson(
                    java.io.File(
                        AppController.getFilesDir(),
                        "limoji.json"
                    ).takeIf { f -> f.exists() }?.readText(), Emojis::class.java
                )
            }
            if (actualEmojiList != null) {
                val limojiList = actualEmojiList!!

                emojiSourceList = limojiList.emojis
            }
        }
        // Cleared on every call, so it reflects only the latest filtering pass.
        matchedKeywords.clear()
        emojiSourceList?.forEachIndexed { i, it ->
            if (it.show_on_2 == null && it.show_on == null) {
                returnEmojiList.add(it)
            } else if (it.show_on_2 != null && it.show_on_2!!.isNotEmpty()) {
                areStartEndValid = true
                areUserIdsValid = true
                areCatIdsValid = true
                areKeywordsValid = true
                it.show_on_2!!.forEach { showOn2 ->
                    if (showOn2.start_time != null && showOn2.end_time != null) {
                        // Both bounds are exclusive and compared with the device clock in
                        // milliseconds.
                        areStartEndValid =
                            (System.currentTimeMillis() > showOn2.start_time!!) && (System.currentTimeMillis() < showOn2.end_time!!)
                    }
                    if (showOn2.user_ids != null && showOn2.user_ids!!.isNotEmpty()) {
                        areUserIdsValid =
                            if (quoteContent.length > 0) showOn2.user_ids!!.contains(quoteContent) else false
                    }
                    if (showOn2.cat_ids != null && showOn2.cat_ids!!.isNotEmpty()) {
                        areCatIdsValid = if (category != null) {
                            showOn2.cat_ids!!.contains(category!!.cat_id)
                        } else false
                    }
                    // The keyword test is a case-insensitive substring search of the current
                    // title. Example: keyword "Happy New Year" against the entry keyword "new
                    // year" passes. A blank keyword never passes.
                    if (showOn2.keywords != null && showOn2.keywords!!.isNotEmpty()) {
                        areKeywordsValid = false
                        for (j in 0..showOn2.keywords!!.size - 1) {
                            val keyword = showOn2.keywords!!.get(j)
                            if (!this.keyword.isBlank() && this.keyword.contains(keyword, true)) {
                                areKeywordsValid = true
                                break
                            }
                        }
                        // Every keyword of the entry is collected, matched or not.
                        matchedKeywords.addAll(showOn2.keywords!!)
                    }
                }

                areAllValid =
                    areStartEndValid && areCatIdsValid && areKeywordsValid && areUserIdsValid

                if (areAllValid)
                    returnEmojiList.add(it)
            }
        }
        return returnEmojiList
    }

    /**
     * Builds each label as a span in its own color, looked up by the parallel tag list. Example:
     * tapping the first item inserts tag "red", giving [red]...[/red]. A key missing from the
     * color mapping in onActivityCreated resolves to 0, which is transparent text.
     */
    private fun showColoredChoices(
        title: String,
        insertText: List<String>,
        tag: List<String>
    ) {
        if (!txtContent.isEnabled) return

        val coloredItems = arrayListOf<Spannable>()

        tag.forEachIndexed { i, it ->
            val color = colorByName[it]!!

            val sp = ForegroundColorSpan(color)
            val ssb = SpannableStringBuilder(insertText[i]).apply {
                setSpan(sp, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            coloredItems.add(ssb)
        }

        AlertDialog.Builder(masterActivity!!, AppController.dialogStyle).setTitle(title)
            .setItems(coloredItems.toTypedArray()) { _, which: Int ->
                insertTag(tag[which])
            }.show()
    }

    /**
     * Plain variant of showColoredChoices. Example: picking the second size passes "size=5", and
     * insertTag writes [size=5]...[/size=5].
     */
    private fun showChoiceDialog(
        title: String,
        insertText: List<String>,
        tag: List<String>
    ) {
        if (!txtContent.isEnabled) return

        AlertDialog.Builder(masterActivity!!, AppController.dialogStyle).setTitle(title)
            .setItems(insertText.toTypedArray()) { _, which: Int ->
                insertTag(tag[which])
            }.show()
    }

    /**
     * Copies each picked Uri into a cache file named from the time and batch index, with an
     * extension chosen by MIME type, then uploads the files one at a time. Each result arrives
     * through onError, which inserts it or shows a toast and starts the next index. Example with 3
     * files: index 0 finishes, 0+1 < 3 advances to 1; after index 1 it advances to 2; after index
     * 2 the chain stops.
     */
    private fun uploadImages(uris: List<Uri>) {
        try {
            isLoading = true
            // A shared holder, so the anonymous callback below reads the same list that this loop
            // fills.
            val images = Ref.ObjectRef<ArrayList<ImageUploader.ImageFilePayload>>()
            images.element = arrayListOf()
            for (i in uris) {
                requireContext().contentResolver?.let {
                    var copyExtension = ""
                    // A MIME type other than JPEG, PNG or GIF leaves the extension empty but still
                    // copies the file with that type.
                    var copyMime = it.getType(i) ?: ""
                    when (copyMime) {
                        "image/jpeg" -> {
                            copyExtension = ".jpg"
                        }
                        "image/png" -> {
                            copyExtension = ".png"
                        }
                        "image/gif" -> {
                            copyExtension = ".gif"
                        }
                    }
                    // The name combines the current millisecond with the image's position in this batch.
                    val picName = "galteren_copy_${System.currentTimeMillis()}_${images.element.size}${copyExtension}"
                    val input = it.openInputStream(i)
                    // A Uri whose stream cannot be opened is skipped, so the batch can be shorter
                    // than uris.
                    if (input != null) {
                        val copyFile = java.io.File(requireContext().cacheDir, picName)
                        // Both streams are closed by use even if the copy throws; the exception
                        // then reaches the outer catch.
                        input.use { src ->
                            java.io.FileOutputStream(copyFile).use { src.copyTo(it, 1024) }
                        }
                        images.element.add(ImageUploader.ImageFilePayload(copyFile, picName, copyMime))
                    }
                }
            }
            val commonCount = AtomicInteger(0)
            runJobs(images.element, commonCount, object : LoadCallback {
                override fun onProgress(current: Int, total: Int) {
                    showUploadProgress(current, total)
                }

                override fun onError(result: String) {
                    // A non-empty result is inserted with a newline at the cursor. An empty one
                    // means the upload failed, and a toast is shown only while the fragment is
                    // added.
                    if (result.length > 0) {
                        txtContent.text?.insert(txtContent.selectionStart, result+"\n")
                    } else if (isAdded)
                        showFragmentToast("上傳失敗")
                    // onDetach sets isLoading to false, which stops further files from starting
                    // after the screen goes away.
                    if (commonCount.get() + 1 < images.element.size && isLoading) {
                        commonCount.incrementAndGet()
                        runJobs(images.element, commonCount, this)
                    }
                }

                override fun onComplete() {
                    pendingRequest?.dismiss()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (isAdded)
                showFragmentToast("上傳失敗")
        }
    }


    /**
     * Saves the draft, then opens the preview. The user's "me" object comes from the stored
     * property JSON re-serialized with Gson, or an empty string when any step yields null. The
     * dialog's send choice returns through previewCallback.
     */
    private fun showPostPreview() {
        saveDraft()
        val fragmentActivity = activity!!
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
     * Does nothing until emojiAdapter, emojiSourceList and the drawer adapter all exist. Early
     * calls, such as updateCategory inside onActivityCreated, therefore return without effect.
     * After that it refilters by the current keyword and category and pushes the same list to both
     * adapters.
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

    /**
     * The row is matched by threadId as text, so a new thread (-1) clears the shared new-thread
     * draft.
     */
    private fun deleteDraftRecord() {
        Utils.writableDatabase.execSQL("DELETE FROM draft WHERE _tid='$threadId'")
    }

    /**
     * Upserts one draft row keyed by _tid = threadId: it updates when Utils.getDraft finds a
     * row and inserts otherwise. Any exception is recorded to crashlytics when present and
     * printed, and is never thrown to the caller.
     */
    private fun saveDraft() {
        try {
            val hostActivity = masterActivity
            if (hostActivity != null) {
                val cache = getAppCache(hostActivity)
                // The cache handle is closed by use after the writes, whether or not they throw.
                if (cache != null) {
                    cache.use {
                        var categoryId = -1
                        // The category is stored only when mode equals MODE_CREATE and a category
                        // is set. Otherwise cid is saved as -1.
                        if (mode == MODE_CREATE && category != null) {
                            categoryId = category!!.cat_id
                        }
                        // Utils.getDraft decides between update and insert, so one threadId keeps
                        // at most one row written here.
                        val existing = Utils.getDraft(threadId)
                        // When threadId is not -1 (a reply), the thread title in keyword is stored
                        // as the title instead of the typed title text.
                        val titleToSave = if (threadId != -1) {
                            keyword
                        } else {
                            txtTitle.text.toString()
                        }
                        if (existing != null) {
                            val where = "_tid = ?" to threadId.toString()
                            DbCleaner.update(
                                it, "draft", where,
                                "cid" to categoryId,
                                "title" to titleToSave,
                                "content" to txtContent.text.toString()
                            )
                        } else {
                            DbCleaner.insert(
                                it, "draft",
                                "_tid" to threadId,
                                "cid" to categoryId,
                                "title" to titleToSave,
                                "content" to txtContent.text.toString()
                            )
                        }
                        // The quote columns are written in a second update after the row exists. A
                        // failure here is caught on its own, so the text draft saved above stays.
                        try {
                            if (post != null) {
                                val where = "_tid = ?" to threadId.toString()
                                val quoteTitle = if (threadId != -1) {
                                    keyword
                                } else {
                                    txtTitle.text.toString()
                                }
                                DbCleaner.update(
                                    it, "draft", where,
                                    "quote_json" to quoteJson,
                                    "quote_msg_id" to quoteMessageId,
                                    "quote_post_id" to quotePostId,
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
        // Checks run in this order: a new thread needs a non-empty title, which focuses the title
        // field on failure. The body must not be empty. A continuation whose title still equals
        // originalTitle gets a dialog that either marks the title with an error or sends anyway. A
        // new thread in category 1 gets a dialog that either opens the category button or sends
        // anyway. Anything else sends at once.
        if (mode == MODE_CREATE) {
            val title = txtTitle.text
            if (title == null || title.length == 0) {
                showFragmentToast("\u8acb\u8f38\u5165\u6a19\u984c")
                txtTitle.requestFocus()
                return
            }
        }
        val content = txtContent.text
        if (content != null && content.length != 0) {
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
                submitPost()
            }
        } else {
            showFragmentToast("\u8acb\u8f38\u5165\u5167\u5bb9")
        }
    }

    // ─── Wiring ────────────────────────────────────────────────────────────────

    private fun bindEditorListeners() {
        // Connects each format button to its tag inserter. The preview button opens the preview.
        // The push toggle is shown only for replies when the preview-before-post setting is off;
        // otherwise it is hidden.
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
        btn_preview.setOnClickListener { view: View? -> onSubmitClick(view) }
        if (mode != MODE_CREATE && !AppSettings.getBoolean2("setting_preview_before_post", true)) {
            btn_push.setOnClickListener { view: View? -> onPushToggleClick(view) }
        } else {
            btn_push.visibility = View.GONE
        }

        // Every title edit stores the text in keyword and then refilters the emoji list.
        // beforeTextChanged and onTextChanged are intentionally empty.
        txtTitle.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                keyword = s.toString()
                updateEmojiList()
            }
        })
    }


    private fun onStrikeClick(view: View?) {
        insertTag("s")
    }

    private fun onItalicClick(view: View?) {
        insertTag("i")
    }

    private fun onUnderlineClick(view: View?) {
        insertTag("u")
    }

    /**
     * Tears down the WebViews and sets isClosing, so the next onPause saves nothing and deletes
     * the draft unless isResumed is set. The result bundle carries resultCode under "result" for
     * RESULT_KEY. Exceptions, for example from a detached fragment manager, are printed and then
     * ignored.
     */
    private fun finishWithResult(resultCode: Int) {
        try {
            destroyWebViews()
            isClosing = true
            val context = context
            if (context != null) {
                context.runOnUiThread {
                    masterActivity?.hideKeyboard()
                    val bundle = Bundle()
                    bundle.putInt("result", resultCode)
                    setFragmentResult(RESULT_KEY, bundle)
                }
            }
            parentFragmentManager.popBackStack()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Can run several times (finish, Back, onDestroyView, onDetach). After the first run webView
     * is null and the ?. calls do nothing. Each view is blanked, stopped, cleared, detached from
     * its parent and destroyed, and both containers are emptied. Any exception is swallowed.
     */
    private fun destroyWebViews() {
        try {
            val context = context
            if (context != null) {
                context.runOnUiThread {
                    webView?.loadUrl("about:blank")
                    webView?.stopLoading()
                    webView?.webChromeClient = null
                    webView?.handler?.removeCallbacksAndMessages(null)
                    webView?.removeAllViews()
                    if (webView?.parent != null) {
                        (webView?.parent as ViewGroup?)?.removeView(webView)
                        (webView?.parent as ViewGroup?)?.removeAllViews()
                    }
                    webView?.destroy()

                    if (::createPostInfoContainer.isInitialized) {
                        createPostInfoContainer.removeAllViews()
                    }
                    if (::createPostInfoFullscreenContainer.isInitialized) {
                        createPostInfoFullscreenContainer.removeAllViews()
                    }
                    webView = null

                    if (::quoteWebView.isInitialized) {
                        quoteWebView.loadUrl("about:blank")
                        quoteWebView.stopLoading()
                        quoteWebView.webChromeClient = null
                        quoteWebView.handler?.removeCallbacksAndMessages(null)
                        quoteWebView.removeAllViews()
                        if (quoteWebView.parent != null) {
                            (quoteWebView.parent as ViewGroup?)?.removeView(quoteWebView)
                            (quoteWebView.parent as ViewGroup?)?.removeAllViews()
                        }
                        quoteWebView.destroy()
                    }
                    // Only asks the runtime to collect garbage; the call gives no guarantee.
                    Runtime.getRuntime().gc()
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun onInsertImageClick(view: View?) {
        masterActivity?.hideKeyboard()
        if (txtContent.hasSelection()) {
            val start = txtContent.selectionStart
            val end = txtContent.selectionEnd
            val str: String = txtContent.text.toString()
            val substring = str.substring(start, end)

            if (Regex("^(http:\\/\\/|https:\\/\\/).+(\\.jpg|jpeg|gif|png|webp)$", RegexOption.IGNORE_CASE).matches(substring)) {
                // Five and six are the lengths of "[img]" and "[/img]". Newlines are stripped
                // before comparing, and the bounds check keeps substring inside the text.
                val start2 = start - 5
                val end2 = end + 6

                // Selected image URL already wrapped in [img]...[/img]: open the picker instead of wrapping again
                if (start2 >= 0 && end2 <= str.length) {
                    val before = str.substring(start2, start).replace("\n", "").trim()
                    val after = str.substring(end, end2).replace("\n", "").trim()

                    if (before == "[img]" && after == "[/img]") {
                        txtContent.setSelection(txtContent.text!!.length)

                        if (Utils.requestPermission(masterActivity!!)) {
                            val pickerFragment = MediaPickerFragment.newInstance(masterActivity!!)
                            masterActivity?.switchFragmentTo(pickerFragment)
                        }
                        return
                    }
                }

                // The closing tag goes in first so that start still points at the same character
                // when the opening tag is inserted.
                txtContent.text!!.insert(end, "[/img]")
                txtContent.text!!.insert(start, "[img]")
                return
            }
        }
        if (Utils.requestPermission(masterActivity!!)) {
            val pickerFragment = MediaPickerFragment.newInstance(masterActivity!!)
            masterActivity?.switchFragmentTo(pickerFragment)
        }
    }

    /**
     * Builds the JSON that both pages receive through Requester.onSuccessResponse and that
     * PostPreviewDialog receives. For images: load_wifi off Wi-Fi and load_none both set
     * is_click_2_show_img. Any other value, including null, may add is_show_youtube instead.
     * device_id prefers SHA1UUID, then UUID, then an empty string.
     */
    private fun buildRequestBody(): String {
        val jSONObject = JSONObject()
        jSONObject.put("thread_id", threadId)
        jSONObject.put("page", 1)
        jSONObject.put("theme", if (AppController.theme != "light") "dark" else "light")

        val settingLoadImage = AppSettings.getStringOrNull("setting_loadimage_2")

        if (settingLoadImage == "load_wifi" && !masterActivity!!.isWifiNetwork()) {
            jSONObject.put("is_click_2_show_img", 1)
        } else if (settingLoadImage != "load_none") {
            if (AppSettings.getBoolean("setting_ytpreview", true)) {
                jSONObject.put("is_show_youtube", 1)
            }
        } else {
            jSONObject.put("is_click_2_show_img", 1)
        }

        if (!AppSettings.getBoolean("setting_loadicon", true)) {
            jSONObject.put("is_show_hkgmoji", 0)
        }

        if (!AppSettings.getBoolean("setting_animationicon", false)) {
            jSONObject.put("is_gif", 0)
        }

        if (Utils.isUser()) {
            jSONObject.put("user_id", AppSettings.getStringOrNull("user_id"))
        }

        jSONObject.put("device_id", AppSettings.getString("SHA1UUID", AppSettings.getString("UUID", "")))
        jSONObject.put("hide_loadingbar", 1)
        jSONObject.put("text_size", AppSettings.getString("setting_fontsize", "normal"))
        jSONObject.put("version", 7010436)

        if (!AppSettings.isMobifyEnabled()) {
            jSONObject.put("mobify", 0)
        }

        // postMeta must be valid JSON text, because JSONObject throws JSONException otherwise.
        if (AppController.postMeta.length > 0) {
            jSONObject.put("post_meta", JSONObject(AppController.postMeta))
        }

        return jSONObject.toString()
    }

    private fun onBoldClick(view: View?) {
        insertTag("b")
    }

    private fun onUrlClick(view: View?) {
        insertTag("url")
    }

    private fun onLeftAlignClick(view: View?) {
        insertTag("left")
    }

    /**
     * Returns true only for the submit item, and only while txtContent is enabled, which blocks
     * resubmitting during a send. With preview on, an empty body shows a toast and returns false;
     * otherwise the preview opens. With preview off, it validates and sends directly.
     */
    private fun onSubmitMenuClick(item: MenuItem?): Boolean {
        if (item != null && txtContent.isEnabled && item.itemId == R.id.btn_submit) {
            if (AppSettings.getBoolean("setting_preview_before_post", true)) {
                val text = txtContent.text
                if (text == null || text.length == 0) {
                    toast("請輸入內容")
                    return false
                }
                showPostPreview()
            } else {
                validateBeforePost()
            }
            return true
        }
        return false
    }

    /**
     * In the background, builds most-used plus recent emojis and removes those whose category's
     * show_on window excludes now, also deleting them from the DAO. It then records each remaining
     * icon's stored value in cachedViews and hands both to iconAdapter.
     */
    private fun reloadEmojis() {
        runInBackground {
            if (recentLimojiDao != null) {
                val defaultEmoji = recentLimojiDao?.getMostUsedItems()
                val _emojis = recentLimojiDao?.getRecentItems()
                val emojis = mutableListOf<RecentEmojiItem>().apply { addAll(_emojis!!) }
                val finalEmojis = ArrayList<RecentEmojiItem>()
                finalEmojis.addAll(defaultEmoji!!)
                finalEmojis.addAll(emojis)

                emojiList2 = ArrayList(mutableListOf<RecentEmojiItem>().apply { addAll(finalEmojis) })

                val remove = mutableListOf<Int>()

                // Drop emojis whose category is only shown within a time window that is not now
                emojiList2.forEachIndexed { index, item ->
                    val cat = emojiSourceList?.filter { emoji -> item.categoryName == emoji.cat }
                    if (cat.isNullOrEmpty())
                        return@forEachIndexed

                    val slot = cat[0].show_on
                    if (slot == null || slot.start_time == null || slot.end_time == null)
                        return@forEachIndexed

                    if (System.currentTimeMillis() < slot.start_time!!
                        || System.currentTimeMillis() > slot.end_time!!) {
                        remove.add(index)
                        recentLimojiDao?.deleteByIconText(item.iconText)
                    }
                }

                // Removing from the highest index down keeps lower indices valid. Example:
                // removing [1, 3] in reversed order drops 3 and then 1, so 1 still names the
                // original item.
                remove.reverse()
                remove.forEach {
                    emojiList2.removeAt(it)
                }

                remove.clear()
                if (emojiSourceList != null) {
                    emojiList2?.let {
                        for (item in it) {
                            val cat = emojiSourceList!!.filter { emoji -> item.categoryName == emoji.cat }
                            if (cat.isEmpty())
                                continue

                            // An icon entry is a list whose first element is the icon text and
                            // whose second element is the value cached for display.
                            val icon = cat[0].icons.filter { iconEntry -> item.iconText == iconEntry[0] }
                            if (icon.isEmpty())
                                continue

                            cachedViews.put(item.iconText, icon[0][1])
                        }
                    }
                }

                iconAdapter?.setRecentUsed(emojiList2, cachedViews)
            }
        }
    }

    /**
     * Runs the similar-thread search off the UI thread. Only success == 1 replaces the dropdown
     * data; any other response leaves the old suggestions.
     */
    private fun searchTopics(query: String) {
        runInBackground {
            val response: TopicListJson = ThreadApi(requireContext()).searchSimilarThreads(query)

            if (response.success == 1) {
                suggestionAdapter.setThreads(response.response.items)
            }
        }
    }

    private fun onCenterClick(view: View?) {
        insertTag("center")
    }


    private fun onSpoilerClick(view: View?) {
        insertTag("spoiler")
    }

    private fun onQuoteClick(view: View?) {
        insertTag("quote")
    }
    private fun onMemberClick(view: View?) {
        insertTag("member")
    }

    private fun onRightClick(view: View?) {
        insertTag("right")
    }

    private fun onCodeClick(view: View?) {
        insertCodeBlock()
    }


    /**
     * The preview button path. It always previews, regardless of the preview setting, once the
     * body is non-empty.
     */
    private fun onSubmitClick(view: View?) {
        if (txtContent.text.isNullOrEmpty()) {
            showFragmentToast("請輸入內容")
            return
        }
        showPostPreview()
    }



    private fun onFontColorClick(view: View?) {
        showColoredChoices("字型顏色", colorNames, colorValues)
    }



    /**
     * Creates the post-info WebView with a transparent background, routes its links through
     * shouldOverrideUrl and exposes PostInfoJsBridge as "android". It loads the page with
     * theme=light for usingTheme 42 and dark otherwise, and keeps the view GONE until
     * update_height arrives.
     */
    private fun initWebView(){
        webView = WebView(context!!)
        webView!!.setBackgroundColor(0)
        webView!!.setWebViewClient(object : GALTERENWebViewClient(webView!!.context!!){
            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, request: WebResourceRequest?): Boolean {
                return request?.let { shouldOverrideUrl(masterActivity!!, it.url) } ?: true
            }

            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, url: String): Boolean {
                return shouldOverrideUrl(masterActivity!!, Uri.parse(url))
            }
        })
        webView!!.addJavascriptInterface(PostInfoJsBridge(), "android")
        val theme = if (Utils.usingTheme == 42) "light" else "dark"
        webView!!.loadUrl("https://forum.example/create_post/0/page/1/?theme=$theme")
        createPostInfoContainer.addView(webView!!)
        webView!!.visibility = View.GONE
    }

    // Fills the title field with the chosen suggestion
    private fun initTitleAdapter() {
        suggestionAdapter = ThreadTitleAdapter(context!!, -1)
        suggestionAdapter.setCallback(object : ThreadTitleAdapter.OnSuggestionClickListener {
            override fun onSuggestionClick(item: ThreadTitleAdapter.ThreadSuggestion, position: Int) {
                txtTitle.setText(toDisplayText(item.title))
            }
        })
        // Suggestions appear as the title's autocomplete dropdown. The item-click listener set in
        // onActivityCreated also fires, which is what updates the category and opens the thread.
        txtTitle.setAdapter(suggestionAdapter)
    }

    private fun onFontSizeClick(view: View?) {
        showChoiceDialog("字型大小", sizeNames, sizeValues)
    }

    // Uploads the current job in the background and reports progress and result on the UI thread
    private fun runJobs(
        imageJobs: List<ImageUploader.ImageFilePayload>,
        jobIndex: AtomicInteger,
        callback: LoadCallback
    ) {
        launchIo {
            // The progress bar for this index is shown before the upload starts.
            context?.runOnUiThread2(ProgressNotifyTask(callback, jobIndex, imageJobs))
            val uploaders = ImageUploader.buildUploaders(masterActivity?.propertyJson!!)
            // Uploads the file at the current shared index. Its result string goes to the callback
            // one second later.
            val filePath = ImageUploader.uploadWithFallback(activity!!, imageJobs[jobIndex.get()], uploaders)
            Thread.sleep(1000)
            context?.runOnUiThread2(ResultNotifyTask(callback, filePath, jobIndex, imageJobs))
        }
    }


    // Wraps the selection in inline code, or in a code block when it spans several lines
    private fun insertCodeBlock(){
        // The start and end are ordered first, because selectionStart exceeds selectionEnd when
        // text is selected backwards. Example: "abc" selected gives "`abc`" with "abc" still
        // selected at 1..4. A multi-line selection gets ``` fences on their own lines and a shift
        // of 4. An empty selection inserts "``" with the cursor between the backticks.
        if (!txtContent.isEnabled) return
        val selectionStart =
            if (txtContent.selectionStart > txtContent.selectionEnd) txtContent.selectionEnd else txtContent.selectionStart
        val selectionEnd =
            if (txtContent.selectionStart > txtContent.selectionEnd) txtContent.selectionStart else txtContent.selectionEnd

        val selection = txtContent.text.toString().substring(selectionStart, selectionEnd)
        val isSingleLine = !selection.contains("\n")

        if(selectionStart != selectionEnd){
            if(isSingleLine) {
                txtContent.text!!.insert(selectionEnd, "`")
                txtContent.text!!.insert(selectionStart, "`")
            } else {
                txtContent.text!!.insert(selectionEnd, "\n```")
                txtContent.text!!.insert(selectionStart, "```\n")
            }
            val offset = if (isSingleLine) 1 else 4
            txtContent.setSelection(
                selectionStart + offset, selectionStart + offset + selectionEnd - selectionStart
            )
        } else {
            txtContent.text!!.insert(selectionStart, "``")
            txtContent.setSelection(selectionStart + 1, selectionStart + 1)
        }
    }



    // Wraps the selection in [tag]...[/tag]; without a selection, url and img tags are pre-filled from the clipboard
    private fun insertTag(tag: String) {
        if (!txtContent.isEnabled) return
        val selectionStart =
            if (txtContent.selectionStart > txtContent.selectionEnd) txtContent.selectionEnd else txtContent.selectionStart
        val selectionEnd =
            if (txtContent.selectionStart > txtContent.selectionEnd) txtContent.selectionStart else txtContent.selectionEnd
        var defaultText: CharSequence = ""
        if (selectionStart != selectionEnd) {
            // Inserting at the end first keeps selectionStart pointing at the same character for
            // the second insert.
            txtContent.text!!.insert(selectionEnd, "[/$tag]")
            txtContent.text!!.insert(selectionStart, "[$tag]")

            txtContent.setSelection(
                (selectionStart + "[$tag]".length),
                selectionStart + "[$tag]".length + selectionEnd - selectionStart)
        } else {
            if (tag == "url" || tag == "img") {
                var defaultText2: CharSequence = "圖片網址"
                val clipboard =
                        context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                val clip = clipboard.primaryClip
                try {
                    defaultText2 = if (clip != null && clip.itemCount > 0) {
                        if (clip.getItemAt(0).text.startsWith("http://")) {
                            clip.getItemAt(0).text
                        } else {
                            if (clip.getItemAt(0).text.startsWith("https://")) {
                                clip.getItemAt(0).text
                            } else {
                                if(tag == "url") {
                                    "網址"
                                } else {
                                    "圖片網址"
                                }
                            }
                        }
                    } else {
                        if(tag == "url") {
                            "網址"
                        } else {
                            "圖片網址"
                        }
                    }
                } catch (e: Exception) {
                    defaultText2 = if(tag == "url") {
                        "網址"
                    } else {
                        "圖片網址"
                    }
                }
                defaultText = defaultText2

            }
            txtContent.text!!.insert(selectionStart, "[$tag]${defaultText}[/$tag]")
            txtContent.setSelection(
                (selectionStart + "[$tag]".length), selectionStart + "[$tag]".length + defaultText.length)
        }
    }

    /**
     * Ignored while the previous push-state bar is still showing. It flips imageUploading, shows a
     * one-second bar naming the new state, and swaps the icon: push on is tinted dark for theme 42
     * and white otherwise, and push off uses the themed yellow.
     */
    private fun onPushToggleClick(view: View?) {
        if (!draftLoaded) return
        imageUploading = !imageUploading
        draftLoaded = false
        Flashbar.Builder(masterActivity!!)
            .gravity(Flashbar.Gravity.TOP).title(if (imageUploading) "推文回覆" else "不推文回覆").backgroundColorRes(R.color.colorPrimaryDark).enableSwipeToDismiss().duration(1000).barDismissListener(ToolbarListener(this)).build().show()
        if(imageUploading){
            btn_push_image.setImageResource(R.drawable.ic_push_new)
            btn_push_image.setColorFilter(Color.parseColor(if(Utils.usingTheme == 42) "#222222" else "#FFFFFF"), PorterDuff.Mode.SRC_IN)
        } else {
            btn_push_image.setImageResource(R.drawable.ic_nopush)
            btn_push_image.setColorFilter(context!!.resolveThemeColor(R.attr.themedYellow), PorterDuff.Mode.SRC_IN)
        }
    }


    /**
     * The order matters: the toolbar and menu come first, then the WebView, then the arguments
     * that set mode, threadId and the category. The draft lookup follows, then colorByName, which
     * must be filled before the color dialog can be used. The listeners and adapters come last,
     * and only after them does updateEmojiList have anything to update.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setHasOptionsMenu(false)
        setupToolbar(toolbar2)
        onViewCreatedHook()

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
        recentLimojiDao = AppController.database?.recentLimojiDao
        // A missing EXTRA_TYPE defaults to 1, which is MODE_CREATE.
        mode = requireArguments().getInt(EXTRA_TYPE, 1)

        val draft = Ref.ObjectRef<DBDraft?>()

        if (mode == MODE_QUOTE) {
            toolbar2.title = "回覆"

            // A quote screen without EXTRA_THREAD_ID uses thread 0, which keys its draft row.
            threadId = requireArguments().getInt(EXTRA_THREAD_ID, 0)

            if (requireArguments().containsKey(EXTRA_POST_ID)) {
                quotePostId = requireArguments().getString(EXTRA_POST_ID)!!
            }

            if (requireArguments().containsKey(EXTRA_QUOTE_MSG_NUM)) {
                quoteMessageId = requireArguments().getInt(EXTRA_QUOTE_MSG_NUM, -1)
            }

            if (requireArguments().containsKey(EXTRA_QUITE_MSG)) {
                quoteJson = requireArguments().getString(EXTRA_QUITE_MSG)!!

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

            // The category defaults to 1, and the subcategory to -1, meaning none.
            updateCategory(requireArguments().getInt(EXTRA_CREATE_CHANNEL, 1), if(requireArguments().containsKey(EXTRA_CREATE_SUB_CHANNEL)) requireArguments().getInt(EXTRA_CREATE_SUB_CHANNEL) else -1)

            draft.element = Utils.getDraft(threadId)
            // When a draft exists, the quote view waits for the draft dialog's choice, because
            // that choice may replace the quote target.
            if (draft.element == null && post != null) {
                setupQuoteWebView()
            }
            post_title.visibility = View.GONE

            AppController.firebaseAnalytics?.apply {
                val params = Bundle()
                params.putInt("thread_id", threadId)
                if (keyword.isNotEmpty()) {
                    params.putString("title", keyword)
                }
                params.putString("is_quoteing", (post != null).toString())

                logEvent("Compose_Reply", params)
            }
        } else if (mode == MODE_CREATE) {
            toolbar2.title = "發表主題"
            updateCategory(requireArguments().getInt(EXTRA_CREATE_CHANNEL, 1), if(requireArguments().containsKey(EXTRA_CREATE_SUB_CHANNEL)) requireArguments().getInt(EXTRA_CREATE_SUB_CHANNEL) else -1)
            post_cat_bt.setOnClickListener { onCategoryButtonClick(it) }
            // In create mode threadId is still -1 here, so this finds the shared new-thread draft.
            draft.element = Utils.getDraft(threadId)

            if (requireArguments().containsKey(EXTRA_TITLE)) {
                keyword = requireArguments().getString(EXTRA_TITLE, "")
                txtTitle.setText(keyword.toEditable())
            }

            if (requireArguments().containsKey(EXTRA_MSG_AS_NEWPOST)) {
                val content = requireArguments().getString(EXTRA_MSG_AS_NEWPOST)!!
                txtContent.setText(content.toEditable())

                showFragmentToast("請留意是否需要修改主題標題")

                val chars = txtContent.text.toString().length
                contentLengthCount.text = "$chars/$maxContentLength"

                // Text passed in is checked against the limit once here, because the text watcher
                // that shows the error is added further below.
                if (chars > maxContentLength) {
                    txtContent.setError("內文長度已逾上限")
                }
            }

            // An EXTRA_MSG_AS_CHILDTHREAD argument carries the body of a continued topic. Its
            // presence switches the form into continuation mode.
            if (requireArguments().containsKey(EXTRA_MSG_AS_CHILDTHREAD)) {
                originalTitle = keyword

                // Bump the last bracketed number in the title, e.g. "(2)" becomes "(3)"
                val num = "[\\[\\(（](\\d+)[\\]\\)）](?!.*[\\[\\(（]\\d+[\\]\\)）])".toRegex().find(keyword)
                if(num != null && num.groupValues.size > 1) {
                    try {
                        val counter = num.groupValues[1].toLong()
                        // This check keeps counter + 1 from overflowing. A number too long for
                        // toLong throws NumberFormatException, which the catch below absorbs,
                        // leaving the title unchanged.
                        if(counter < Long.MAX_VALUE)
                        {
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
                // The label shows the title from the arguments, before the number bump.
                post_childthread_label.text = requireArguments().getString(EXTRA_TITLE)
                post_childthread_toggle.setOnClickListener { showCancelLinkDialog(it) }
                continuingTopic = true

                txtContent.setText(requireArguments().getString(EXTRA_MSG_AS_CHILDTHREAD)!!.toEditable())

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

        // Each color key resolves to a dark or light resource for the current theme. peach uses
        // the magenta resources, and any key not listed becomes 0.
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
            // A stored quote target that differs from this screen's quoteMessageId opens a
            // non-cancelable choice: reply to the current target with the draft text, or switch to
            // the draft's target. In all other cases the plain load-or-discard dialog is shown.
            // With no draft at all the keyboard opens directly.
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
                    .setPositiveButton(if(quoteMessageId != -1) "回覆此樓層" else "回覆此主題") { dialog, which -> restoreTextDraft(draft.element!!, dialog, which) }
                    .setNeutralButton("回覆草稿樓層") { dialog, which -> restoreQuoteDraft(draft.element!!, dialog, which) }
                    .setCancelable(false)
                    .create()
                    .show()
            }
            else {
                AlertDialog.Builder(masterActivity!!, AppController.dialogStyle)
                    .setTitle("載入草稿")
                    .setMessage("是否載入早前儲存之草稿內容?")
                    .setPositiveButton("載入草稿") { dialog, which -> restoreDraft(draft, dialog, which) }
                    .setNegativeButton("捨棄") { dialog, which -> onClearDraftClick(dialog, which) }
                    .setCancelable(false)
                    .create()
                    .show()
            }
        } else {
            masterActivity?.showKeyboard()
        }

        // The flag is shared by the watcher and the timer. It turns true when a title reaches five
        // characters and the 500 ms countdown starts, and it turns false when the search fires.
        // Example: typing "abcde" starts the timer, further typing during those 500 ms does not
        // restart it, and the first edit after it fires with five or more characters starts it
        // again.
        val timer = Ref.BooleanRef()
        val timerTask = TitleDebounceTimer(timer, this)

        txtTitle.addTextChangedListener(TitleLengthWatcher(timer, timerTask))

        txtTitle.setOnItemClickListener { parent, view, position, id -> onCategorySelected(parent, view, position, id) }

        bindEditorListeners()

        editor_icon.setOnClickListener { onIconDockToggle(it) }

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

        // Every layout pass remeasures the keyboard, so the dock's height follows the most recent
        // keyboard height.
        rootView.viewTreeObserver.addOnGlobalLayoutListener { adjustIconDockHeight() }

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
        // The warning color is the light red for theme 42 and the dark red otherwise. The reset
        // branch below compares against it to know when to restore the old color.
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
                        // The normal color is saved in tag only the first time the limit is
                        // passed. Example: 5001 characters turns the counter red with "5001/5000",
                        // and dropping back to 5000 restores the saved color and clears tag.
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

                // Backslashes are doubled first, so the backslashes added for quotes are not
                // doubled again. Newlines become spaces so the double-quoted script string stays
                // on one line.
                webView?.evaluateOnUiThread("APP.updateContent(\"${editor.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ")}\")")
            }

        })

        // The adapters now exist, so this refilter takes effect. updateCategory's earlier call
        // returned early.
        updateEmojiList()
        initTitleAdapter()
        reloadEmojis()
    }

    /**
     * Called directly from onActivityCreated. It inflates the post menu, themes each item, and
     * routes item clicks to onSubmitMenuClick.
     */
    override fun onViewCreatedHook() {
        // 設定工具列選單
        toolbar2.inflateMenu(R.menu.menu_post)
        if (toolbar2.menu != null) {
            for (idx in 0 until toolbar2.menu.size()) {
                Utils.setThemedElements(context!!, toolbar2.menu.getItem(idx))
            }
        }
        toolbar2.setOnMenuItemClickListener { menu -> onSubmitMenuClick(menu) }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Back first closes an open emoji dock. If title and body are both blank (whitespace counts as
     * blank), the screen closes at once, and onPause then deletes the draft because isClosing is
     * set. Otherwise a dialog offers save, delete or cancel, and the event is consumed.
     */
    override fun handleBackNavigation(): Boolean {
        // 表情選單開著時，先關掉它
        if (isDrawerOpen) {
            toggleIconDock(false)
            return true
        }

        // 內容& 標題都是空的
        val hasContent = txtContent.length() > 0 && txtContent.text.toString().isNotBlank()
        val hasTitle = txtTitle.length() > 0 && txtTitle.text.toString().isNotBlank()


        if (!hasContent && !hasTitle) {
            masterActivity?.hideKeyboard()
            isClosing = true
            destroyWebViews()
            // 直接回上一頁
            return super.handleBackNavigation()
        } else {
            // 有內容就問用儲存草稿
            AlertDialog.Builder(masterActivity!!, AppController.dialogStyle)
                .setTitle("儲存草稿")
                .setMessage("離開本頁面前是否儲存草稿?")
                .setPositiveButton("儲存草稿") { dialog, which -> onConfirmLeave(dialog, which) }
                .setNegativeButton("刪除草稿") { dialog, which -> onCancelLeave(dialog, which) }
                .setNeutralButton("取消"){ dialog, which -> ignoreDialogClick(dialog, which) }
                .create().show()
            return true
        }

    }
    /**
     * Reloads propertyJson from settings when the activity lost it. It builds a
     * KeyboardAwareLayout root whose keyboard callbacks drive the emoji dock and registers the
     * fragment-result listeners for category choice and the media picker. All lateinit views are
     * bound here, before onActivityCreated uses them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // 如果propertyJson為空，則重新讀取設定資料
        if (masterActivity?.propertyJson == null) {
            if (AppSettings.property.isNotEmpty()) {
                masterActivity?.propertyJson = masterActivity?.gson?.fromJson<PropertyJson>(AppSettings.property, PropertyJson::class.java)
                masterActivity?.buildMenuItems()
            }

        }

        val rootView = KeyboardAwareLayout(masterActivity!!, null)
        rootView.onKeyboardStatusListener = object : KeyboardAwareLayout.OnKeyboardStatusListener {
            // The keyboard appearing always closes the dock. toggleIconDock(false) also restarts
            // GIF playback.
            override fun onKeyboardShown() {
                isKeyboardShown = true
                toggleIconDock(false)
            }

            override fun onKeyboardHidden() {
                isKeyboardShown = false
                // 當鍵盤收起時，執行之前被攔截的恢復動作
                if (pendingKeyboardHide) {
                    toggleIconDock(true)
                    pendingKeyboardHide = false
                }
            }
        }

        if ( AppSettings.getBoolean2("setting_fullscreen", false)) {
            masterActivity?.applyFullscreen(false)
        }

        setFragmentResultListener("CategorySelectFragment") { requestKey, result ->
            updateCategory(result.getInt("cat_id"), result.getInt("sub_cat_id"))
        }
        setFragmentResultListener(MediaPickerFragment.imgRequestKey) { requestKey, result ->
            handleSelectedImages(result.getParcelableArrayList<Uri>("data")!!)
        }
        setFragmentResultListener(MediaPickerFragment.linkRequestKey) { requestKey, result ->
            insertTag("img")
        }
        // root view
        this.rootView = rootView

        // 綁定UI Bindings
        toolbar2 = rootView.findViewById(R.id.toolbar)
        post_title = rootView.findViewById(R.id.post_title)
        post_cat_bt_text = rootView.findViewById(R.id.post_cat_bt_text)
        btn_push_image = rootView.findViewById(R.id.btn_push_image)
        btn_preview_image = rootView.findViewById(R.id.btn_preview_image)
        action_icon_container = rootView.findViewById(R.id.action_icon_container)
        post_cat_bt = rootView.findViewById(R.id.post_cat_bt)
        txtTitle = rootView.findViewById(R.id.txtTitle)
        txtContent = rootView.findViewById(R.id.txtContent)
        contentLengthCount = rootView.findViewById(R.id.contentLengthCount)

        post_childthread_container = rootView.findViewById(R.id.post_childthread_container)
        post_childthread_label = rootView.findViewById(R.id.post_childthread_label)
        post_childthread_toggle = rootView.findViewById(R.id.post_childthread_toggle)

        iconDock = rootView.findViewById(R.id.iconDock)
        editor_icon = rootView.findViewById(R.id.editor_icon)
        editor_image = rootView.findViewById(R.id.editor_image)
        editor_link = rootView.findViewById(R.id.editor_link)
        editor_textcolor = rootView.findViewById(R.id.editor_textcolor)
        editor_fontsize = rootView.findViewById(R.id.editor_fontsize)
        editor_bold = rootView.findViewById(R.id.editor_bold)
        editor_italic = rootView.findViewById(R.id.editor_italic)
        editor_underline = rootView.findViewById(R.id.editor_underline)
        editor_strike = rootView.findViewById(R.id.editor_strike)
        editor_alignleft = rootView.findViewById(R.id.editor_alignleft)
        editor_aligncenter = rootView.findViewById(R.id.editor_aligncenter)
        editor_alignright = rootView.findViewById(R.id.editor_alignright)
        editor_spoiler = rootView.findViewById(R.id.editor_spoiler)
        editor_quote = rootView.findViewById(R.id.editor_quote)
        editor_code = rootView.findViewById(R.id.editor_code)
        editor_hide = rootView.findViewById(R.id.editor_hide)

        btn_push = rootView.findViewById(R.id.btn_push)
        btn_preview = rootView.findViewById(R.id.btn_preview)

        icon_tab = rootView.findViewById(R.id.icon_tab)
        icon_drawer = rootView.findViewById(R.id.icon_drawer)
        quoteWebView = rootView.findViewById(R.id.quoteWebView)
        progressBar = rootView.findViewById(R.id.progressBar)
        createPostInfoFullscreenContainer = rootView.findViewById(R.id.createPostInfoFullscreenContainer)
        createPostInfoContainer = rootView.findViewById(R.id.createPostInfoContainer)
        return wrapWithToolbar(rootView)
    }

    /**
     * Frees both WebViews and detaches the drawer adapter. The host must be a MasterActivity,
     * because the cast throws otherwise.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        destroyWebViews()

        icon_drawer.adapter = null
        (activity as MasterActivity).onResumeFragmentState()
    }

    /**
     * Setting isLoading to false stops the upload chain in uploadImages from starting another
     * file. Setting imageUploading to true makes canPost return false.
     */
    override fun onDetach() {
        super.onDetach()
        pendingRequest?.dismiss()
        pendingRequest = null
        this.isLoading = false
        this.imageUploading = true
        destroyWebViews()
    }

    /**
     * Takes the first menu item that is not MODE_TYPE and whose category id equals catId, then
     * sets category and the button label. A subCatId other than -1 appends "-Name" for a matching
     * subcategory; -1 clears subCategory. Example: category "A" with subcategory "B" gives "A-B".
     * When no item matches, the state stays the same. The WebView and the emoji filter are
     * refreshed afterwards.
     */
    fun updateCategory(catId:Int, subCatId:Int) {
        masterActivity!!.menuItems.any {
            if ((it.itemMode != ObjMenuItem.MODE_TYPE) && (it.category != null)) {
                if (it.category.cat_id == catId) {
                    category = it.category
                    post_cat_bt_text.text = it.category.name

                    if (subCatId != -1) {
                        // sub_category!! throws when a subcategory id is requested for a category
                        // without a list.
                        it.category.sub_category!!.any { subCat ->
                            if (subCat.sub_cat_id == subCatId) {
                                subCategory = subCat
                                post_cat_bt_text.text = "${post_cat_bt_text.text}-${subCat.name}"
                                return@any true
                            }
                            false
                        }
                    } else {
                        subCategory = null
                    }

                    return@any true
                }
            }

            false
        }

        post_cat_bt_text.requestLayout()
        if (category != null && webView != null) {
            webView?.evaluateOnUiThread("APP.updateCategory({cat_id: ${category!!.cat_id}, sub_cat_id: ${subCategory?.cat_id}})")
        }
        updateEmojiList()
    }


    /**
     * Example of the three exits: normal backgrounding saves the draft. "Save draft" on leaving
     * sets isResumed, so nothing is deleted. Closing after a successful send or an empty Back
     * deletes the row.
     */
    override fun onPause() {
        super.onPause()

        if (!isClosing) {
            saveDraft()
        } else if(!isResumed) {
            deleteDraftRecord()
        }
    }

    override fun onResume() {
        super.onResume()

        if (AppSettings.isFullscreen) {
            (activity as MasterActivity).exitFullscreen()
        }
        if (AppSettings.isCustomBgEnabled) {
            (activity as MasterActivity).applyTranslucentWindow()
        }

    }

    /**
     * Methods called by page script through the "android" name. They run on a WebView binder
     * thread rather than the UI thread, so view changes are moved onto the UI thread.
     */
    inner class QuoteJsBridge {
        @android.webkit.JavascriptInterface
        fun updateBlockHeight(height: Int) {
            // The page reports CSS pixels. Example: 100 at density 2.75 sets a 275 px height.
            val scaled = (height * resources.displayMetrics.density).toInt()
            masterActivity?.runOnUiThread { quoteWebView.layoutParams.height = scaled }
        }

        private fun loadPostQuote(threadId: String, postId: String, url: String) {
            launchIo(QuoteFetchTask(this@CreatePostFragment, threadId, postId, url))
        }

        @JavascriptInterface
        fun documentFinishLoad(key: String) {
            // The request body is inserted as a JS object literal, not a quoted string. quoteJson
            // goes through escapeJs because it sits inside a double-quoted argument.
            val dataCache = buildRequestBody()
            Utils.log(dataCache)
            quoteWebView.evaluateOnUiThread("Requester.onSuccessResponse('$key', $dataCache)")
            quoteWebView.evaluateOnUiThread("APP.display(\"${quoteJson.escapeJs()}\")")
        }

        /**
         * Fetches the post in the background. QuoteFetchTask answers the page under the same url
         * key.
         */
        @JavascriptInterface
        fun get_post(thread_id: String, post_id: String, url: String) {
            loadPostQuote(thread_id, post_id, url)
        }

        @JavascriptInterface
        fun getBBCode(msg: String) {
        }

        @JavascriptInterface
        fun growl(what: String) {
            context?.showToastSafely(what)
        }

        /**
         * The confirm dialog needs the UI thread, so it goes through runOnUiThread2.
         */
        @JavascriptInterface
        fun edit_quote(bbcode: String) {
            context?.runOnUiThread2(QuoteEditDialog(this@CreatePostFragment, bbcode))
        }

        @JavascriptInterface
        fun updatePreviewQuoteHeight(value: Long) {

        }
    }

    inner class PostInfoJsBridge {
        @android.webkit.JavascriptInterface
        fun setQuotePostId(id: String) {
            quotePostId = id
        }


        /**
         * Answers the page's load key with the request body. If a category is set it is sent next,
         * followed by the current body text, so the page starts in step with the form.
         */
        @JavascriptInterface
        fun documentFinishLoad(key: String) {

            val currentValues = buildRequestBody()


            webView?.evaluateOnUiThread("Requester.onSuccessResponse('$key', $currentValues)")

            category?.let {
                webView?.evaluateOnUiThread("APP.updateCategory({cat_id: ${category?.cat_id}, sub_cat_id: ${subCategory?.cat_id}})")
            }

            webView?.evaluateOnUiThread("APP.updateContent(\"${txtContent.text.toString().escapeJs()}\")")
        }

        @JavascriptInterface
        fun requestPreviewEmbedUrl(url: String, callbackKey: String) {
            launchIo(UrlFetchTask(url, this@CreatePostFragment, callbackKey))
        }

        @JavascriptInterface
        fun update_height(height: Int) {
            // Bridge calls arrive off the UI thread, so the resize is posted to the view.
            webView?.post { animatePostInfoHeight(height) }
        }

        /**
         * A height of -1 moves the view to fullscreen. While the view is fullscreen, any other
         * height moves it back inline at that height without animation. Otherwise the height
         * animates over 400 ms, and each frame's value goes through intDpToPx.
         */
        private fun animatePostInfoHeight(height: Int) {
            webView?.visibility = View.VISIBLE

            val params = webView?.layoutParams
            if (height != -1) {
                var reuse = false

                try {
                    if (createPostInfoFullscreenContainer.childCount > 0) {
                        if (createPostInfoFullscreenContainer.getChildAt(0) == webView) {
                            createPostInfoFullscreenContainer.removeView(webView)
                            createPostInfoFullscreenContainer.visibility = View.GONE
                            webView?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                context!!.intDpToPx(height))
                            createPostInfoContainer.addView(webView)
                            reuse = true
                        }
                    }
                } catch (e: Exception) {
                    AppController.crashlytics?.recordException(e)
                    e.printStackTrace()
                }

                if (!reuse) {
                    if (webView != null) {
                        try {
                            val animation = ValueAnimator.ofInt(webView!!.height, height)
                            animation.interpolator = AccelerateDecelerateInterpolator()
                            animation.addUpdateListener {
                                if (webView != null && params != null && context != null) {
                                    params.height = context!!.intDpToPx(it.animatedValue as Int)
                                    webView?.requestLayout()
                                }
                            }
                            animation.duration = 400
                            animation.start()
                        } catch (e: Exception) {
                            AppController.crashlytics?.recordException(e)
                            e.printStackTrace()
                        }
                    }
                }
            } else {
                moveWebViewToFullscreen()
            }
        }
    }

    /**
     * Runs inside launchIo. A null preview becomes an empty string, and the reply is dispatched on
     * the UI thread only while the fragment still has a context.
     */
    class UrlFetchTask(
        private val url: String,
        private val owner: CreatePostFragment,
        private val callbackKey: String
    ) : () -> Unit {
        override fun invoke() {
            val response = EmbedPreviewApi().fetchPreviewUrl(url) ?: ""
            owner.context?.let {
                runOnUiThread(it, FetchResponseDispatch(owner, callbackKey, response))
            }
        }

        private class FetchResponseDispatch(
            private val owner: CreatePostFragment,
            private val callbackKey: String,
            private val response: String
        ) : (Context) -> Unit {
            /**
             * Both values go through toJsStringLiteral so arbitrary response text stays one
             * single-quoted string.
             */
            override fun invoke(context: Context) {
                // Escape so the response stays a plain single-quoted JS string
                owner.webView?.evaluateOnUiThread(
                    "Requester.onSuccessResponse(${toJsStringLiteral(callbackKey)}, ${toJsStringLiteral(response)})"
                )
            }
        }
    }

    /**
     * Re-enables the title, body and category button and hides the progress bar.
     */
    private class PostFormEnabler(private val owner: CreatePostFragment) : (Context) -> Unit {
        override fun invoke(context: Context) {
            owner.txtContent.setEnabled(true)
            owner.txtTitle.setEnabled(true)
            owner.post_cat_bt.setClickable(true)
            owner.progressBar.visibility = View.GONE
        }
    }

    /**
     * Shows the server's error text only while the fragment is added.
     */
    private class PostErrorToast(
        private val owner: CreatePostFragment,
        private val result: GeneralJson
    ) : (Context) -> Unit {
        override fun invoke(context: Context) {
            if (owner.isAdded) {
                context.showToastSafely(result.error_message)
            }
        }
    }

    private class QuoteEditDialog(
        private val owner: CreatePostFragment,
        private val bbcode: String
    ) : (Context) -> Unit {
        /**
         * Only acts when a quote is present. Confirming drops the quote state (post, quoteJson,
         * quoteContent), puts the quote's BBCode plus a newline at the top of the body, and hides
         * the quote view. After that, saveDraft no longer writes the quote columns.
         */
        override fun invoke(context: Context) {
            owner.post?.let { post ->
                AlertDialog.Builder(
                    owner.masterActivity!!,
                    AppController.dialogStyle
                )
                    .setTitle("編輯引用")
                    .setMessage("編輯引用後，「${post.user_nickname}」將不會收到被引用通知，是否繼續？")
                    .setPositiveButton("啱呀") { _, _ ->
                        owner.post = null
                        owner.quoteJson = "{}"
                        owner.quoteContent = ""
                        owner.txtContent.text!!.insert(0, bbcode + "\n")
                        owner.quoteWebView.visibility = View.GONE
                    }
                    .setNegativeButton("不了") { dialog, _ -> dialog.dismiss() }
                    .create()
                    .show()
            }
        }
    }

    private class QuoteFetchTask(
        private val owner: CreatePostFragment,
        private val thread_id: String,
        private val post_id: String,
        private val url: String
    ) : () -> Unit {
        /**
         * thread_id.toInt throws NumberFormatException on non-numeric text. The fetch runs in the
         * launchIo context that QuoteJsBridge started.
         */
        override fun invoke() {
            val payload = ThreadApi(owner.requireContext()).fetchPost(thread_id.toInt(), post_id)
            owner.context?.let {
                runOnUiThread(it, QuoteResponseDispatch(owner, payload, url))
            }
        }

        private class QuoteResponseDispatch(
            private val owner: CreatePostFragment,
            private val content: String,
            private val url: String
        ) : (Context) -> Unit {
            /**
             * Success requires a parseable body with success == 1. A body that fails to parse, or
             * any other success value, goes to onErrorResponse with the same content. Both paths
             * have the page parse the text with JSON.parse.
             */
            override fun invoke(context: Context) {
                val master = owner.masterActivity
                if (master != null) {
                    val root = master.gson?.fromJson(content, GeneralJson::class.java)
                    if (root != null && root.success == 1) {
                        owner.quoteWebView.evaluateOnUiThread(
                            "Requester.onSuccessResponse(${toJsStringLiteral(url)},JSON.parse(${toJsStringLiteral(content)}))"
                        )
                        return
                    }
                }
                owner.quoteWebView.evaluateOnUiThread(
                    "Requester.onErrorResponse(${toJsStringLiteral(url)},JSON.parse(${toJsStringLiteral(content)}))"
                )
            }
        }
    }

    /**
     * Same steps as PostFormEnabler: inputs enabled and progress hidden.
     */
    private class PostFormReset(private val owner: CreatePostFragment) : (Context) -> Unit {
        override fun invoke(context: Context) {
            owner.txtContent.setEnabled(true)
            owner.txtTitle.setEnabled(true)
            owner.post_cat_bt.setClickable(true)
            owner.progressBar.visibility = View.GONE
        }
    }

    private object ColorNameList : () -> List<String> {
        override fun invoke(): List<String> {
            // Index-parallel with ColorKeyList. The label at position i inserts the key at
            // position i.
            return listOf("紅色", "橙色", "黃色", "綠色", "青色", "藍色", "紫色", "粉紅", "桃紅")
        }
    }

    private object ColorKeyList : () -> List<String> {
        override fun invoke(): List<String> {
            return listOf("red", "orange", "yellow", "green", "aqua", "blue", "purple", "pink", "peach")
        }
    }

    private object SizeNameList : () -> List<String> {
        override fun invoke(): List<String> {
            // Index-parallel with SizeKeyList, from largest (size=6) to smallest (size=1).
            return listOf("超大", "特大", "大", "一般", "小", "特小")
        }
    }

    private object SizeKeyList : () -> List<String> {
        override fun invoke(): List<String> {
            return listOf("size=6", "size=5", "size=4", "size=3", "size=2", "size=1")
        }
    }

    // Starts the debounce timer once the title has at least five characters
    private class TitleLengthWatcher(
        private val started: Ref.BooleanRef,
        private val timer: TitleDebounceTimer
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(editable: Editable?) {
            // The started flag stops a running countdown from being restarted by every keystroke.
            if (!started.element && editable.toString().length >= 5) {
                timer.start()
                started.element = true
            }
        }
    }

    /**
     * One 500 ms interval. onFinish clears the shared flag before searching, so the next edit can
     * start a new countdown. The search uses the title text as it reads when the timer fires.
     */
    private class TitleDebounceTimer(
        private val started: Ref.BooleanRef,
        private val owner: CreatePostFragment
    ) : CountDownTimer(500, 500) {
        override fun onFinish() {
            started.element = false
            owner.searchTopics(owner.txtTitle.text.toString())
        }

        override fun onTick(millisUntilFinished: Long) = Unit
    }

    private class ProgressNotifyTask(
        private val callback: LoadCallback,
        private val currentJobIndx: AtomicInteger,
        private val jobList: List<ImageUploader.ImageFilePayload>
    ) : (Context) -> Unit {
        override fun invoke(context: Context) {
            // Reads the shared index at the time it runs, which is the file about to be uploaded.
            callback.onProgress(currentJobIndx.get(), jobList.size)
        }
    }

    private class ResultNotifyTask(
        private val callback: LoadCallback,
        private val result: String,
        private val currentJobIndx: AtomicInteger,
        private val jobList: List<ImageUploader.ImageFilePayload>
    ) : (Context) -> Unit {
        /**
         * Each result goes through onError, which may advance the index and start the next file.
         * The check then reads the updated index. Example with 2 files: after file 0 the index
         * moves to 1, and 1 == 1 calls onComplete. File 1's progress task then shows a new bar,
         * and its result calls onComplete again.
         */
        override fun invoke(context: Context) {
            callback.onError(result)
            if (currentJobIndx.get() == jobList.size - 1) {
                callback.onComplete()
            }
        }
    }

    private class TabScrollListener(
        private val layoutManager: LinearLayoutManager,
        private val owner: CreatePostFragment
    ) : RecyclerView.OnScrollListener() {
        /**
         * Tracks the first fully visible emoji section and mirrors it to the tab highlight and tab
         * scroll. When no row is fully visible the position is RecyclerView.NO_POSITION (-1).
         */
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition()
            if (owner.selectedPage != firstCompletelyVisibleItem) {
                owner.selectedPage = firstCompletelyVisibleItem
                owner.emojiAdapter?.setSelectedPosition(firstCompletelyVisibleItem)
                owner.icon_tab.scrollToPosition(firstCompletelyVisibleItem)
            }
        }
    }

    private class CategoryClickListener(
        private val layoutManager: LinearLayoutManager,
        private val owner: CreatePostFragment
    ) : EmojiAdapter.OnCardClickListener {
        /**
         * Tapping a tab scrolls the drawer so that section sits at the top and highlights the tab.
         * selectedPage is set to 0 as written.
         */
        override fun onCardClick(view: View, position: Int) {
            layoutManager.scrollToPositionWithOffset(position, 0)
            owner.emojiAdapter!!.setSelectedPosition(position)
            owner.selectedPage = 0
        }
    }

    private class ChildThreadDialog(
        private val owner: CreatePostFragment,
        private val result: CreateChildThreadJson
    ) : (Context) -> Unit {
        /**
         * Shown for a "duplicate" child-thread response. The first button opens the existing
         * thread at page 1, using ThreadPageFragment2 when the viewpager setting is on and
         * ThreadPageFragment otherwise. The second button sets confirmDuplicate and runs
         * submitPost again.
         */
        override fun invoke(context: Context) {
            AlertDialog.Builder(context, AppController.dialogStyle)
                .setTitle("延續主題已開設")
                .setMessage("繼續開設新主題?")
                .setPositiveButton("立即前往") { dialog, _ ->
                    dialog.dismiss()
                    if (AppSettings.getBoolean2("setting_viewpager", false)) {
                        owner.masterActivity?.let {
                            it.switchFragmentTo(
                                ThreadPageFragment2.newInstance(result.response.thread_id.toInt(), 1, 0, false, "")
                            )
                        }
                    } else {
                        owner.masterActivity?.let {
                            it.switchFragmentTo(
                                ThreadPageFragment.newInstance(result.response.thread_id.toInt(), 1, 0, false, "")
                            )
                        }
                    }
                }
                .setNegativeButton("開設新主題") { dialog, _ ->
                    owner.confirmDuplicate = true
                    owner.submitPost()
                    dialog.dismiss()
                }
                .create()
                .show()
        }
    }

    private class ChildThreadErrorToast(
        private val owner: CreatePostFragment,
        private val result: CreateChildThreadJson
    ) : (Context) -> Unit {
        /**
         * Shows the child-thread error text only while the fragment is added.
         */
        override fun invoke(context: Context) {
            if (owner.isAdded) {
                context.showToastSafely(result.error_message)
            }
        }
    }

    private class ToolbarListener(private val owner: CreatePostFragment) : Flashbar.OnBarDismissListener {
        /**
         * Dismissing the bar allows the next push toggle.
         */
        override fun onDismissed(bar: Flashbar, event: Flashbar.DismissEvent) {
            owner.draftLoaded = true
        }

        override fun onDismissProgress(bar: Flashbar, progress: Float) = Unit
        override fun onDismissing(bar: Flashbar, isSwiping: Boolean) = Unit
    }

    /**
     * The modes and argument keys shared by newInstance and onActivityCreated.
     */
    companion object {
        const val LOG_TAG = "PostActivity"

        const val MODE_CREATE = 1
        const val MODE_QUOTE = 2
        /**
         * Only canPost compares against this value.
         */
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
        private const val EXTRA_QUOTE_MSG_NUM = "EXT_MSG_NUM"
        private const val EXTRA_AUTHOR_ID = "EXT_AUTHOR_ID"
        const val ARG_REQUEST_CODE = 35416
        const val REQUEST_CODE_SECOND = 27016
        /**
         * The mode names callers use: REPLY answers a thread (quoting a post when postId is given),
         * NEW_POST opens a new thread (content pre-fills it; bbcode with parentThreadId opens a
         * continuation thread).
         */
        const val REPLY = MODE_QUOTE
        const val NEW_POST = MODE_CREATE
        /**
         * Key of the fragment result sent when the composer closes (bundle "result").
         */
        const val RESULT_KEY = "CreatePostFragmentResult"

        /**
         * Only non-null parameters are written. onActivityCreated relies on containsKey to tell an
         * absent argument from a default, for example a missing msgNum leaves quoteMessageId at
         * -1.
         */
        fun newInstance(
            mode: Int,
            threadId: Int? = null,
            postId: String? = null,
            msgNum: Int? = null,
            quoteMsg: String? = null,
            authorId: String? = null,
            catId: Int? = null,
            subCatId: Int? = null,
            title: String? = null,
            page: Int? = null,
            content: String? = null,
            bbcode: String? = null,
            parentThreadId: Int? = null
        ): CreatePostFragment {
            val fragment = CreatePostFragment()
            val args = Bundle()

            args.putInt(EXTRA_TYPE, mode)
            threadId?.let { args.putInt(EXTRA_THREAD_ID, it) }
            postId?.let { args.putString(EXTRA_POST_ID, it) }
            msgNum?.let { args.putInt(EXTRA_QUOTE_MSG_NUM, it) }
            quoteMsg?.let { args.putString(EXTRA_QUITE_MSG, it) }
            authorId?.let { args.putString(EXTRA_AUTHOR_ID, it) }
            catId?.let { args.putInt(EXTRA_CREATE_CHANNEL, it) }
            subCatId?.let { args.putInt(EXTRA_CREATE_SUB_CHANNEL, it) }
            title?.let { args.putString(EXTRA_TITLE, it) }
            page?.let { args.putInt(EXTRA_QUOTE_PAGE, it) }
            content?.let { args.putString(EXTRA_MSG_AS_NEWPOST, it) }
            bbcode?.let { args.putString(EXTRA_MSG_AS_CHILDTHREAD, it) }
            parentThreadId?.let { args.putInt(EXTRA_PARENT_THREAD_ID_OF_CHILD, it) }

            fragment.setArguments(args)
            return fragment
        }
    }
}

/**
 * Wraps text in single quotes for JS source, escaping backslash, single quote, CR, LF and
 * U+2028/U+2029, which JS treats as line terminators. Example: it's becomes 'it\'s'. Double quotes
 * pass through unchanged, because they cannot end a single-quoted literal.
 */
private fun toJsStringLiteral(value: String): String {
    val sb = StringBuilder(value.length + 2).append('\'')
    for (c in value) {
        when (c) {
            '\\' -> sb.append("\\\\")
            '\'' -> sb.append("\\'")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\u2028' -> sb.append("\\u2028")
            '\u2029' -> sb.append("\\u2029")
            else -> sb.append(c)
        }
    }
    return sb.append('\'').toString()
}
