/*
 * Shows one page of a forum thread in a web view and serves as the native side of that page's
 * script. onActivityCreated resolves the hosting MasterActivity and parent ThreadPageFragment2,
 * reads the arguments, builds the web view with JsBridge registered as "android", and loads the
 * page URL; when the page calls documentFinishLoad, buildInitParams answers with a JSON of display
 * and user settings. Bridge methods are called from the web view's own thread, so they either
 * start background work with launchIo or post UI work with runOnUiThread, and native code replies
 * by running script through runJs. The page number, category ids, thread, target post and the
 * parent's per-page quote map are shared between the bridge, the loader and the parent fragment.
 */
package com.galteren.app.fragment

import android.animation.ObjectAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.kennyc.bottomsheet.BottomSheet
import com.kennyc.bottomsheet.BottomSheetListener
import com.galteren.app.AppController
import com.galteren.app.MasterActivity
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.activity.ProfileFragment
import com.galteren.app.activity.CreatePostFragment
import com.galteren.app.activity.ThreadPageFragment2
import com.galteren.app.api.UserApi
import com.galteren.app.clearMatches
import com.galteren.app.hideKeyboard
import com.galteren.app.isWifiNetwork
import com.galteren.app.launchIo
import com.galteren.app.obj.Thread
import com.galteren.app.openLink
import com.galteren.app.runOnUiThread
import com.galteren.app.shareLink
import com.galteren.app.showFragmentToast
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.ImageShareHelper
import com.galteren.app.utils.UserState
import com.galteren.app.views.WebView

import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Must be created through newInstance and hosted as a child of ThreadPageFragment2 inside a
 * MasterActivity, because onActivityCreated calls requireArguments and casts both hosts without
 * checks.
 */
class ThreadWebFragment : Fragment() {
    /**
     * Both lateinit fields are assigned in onActivityCreated; the bridge and lastReadRunnable read
     * mThreadFragment, so any use before that point throws.
     */
    lateinit var mActivity: MasterActivity
    lateinit var mThreadFragment: ThreadPageFragment2
    val threadFragment get() = mThreadFragment
    val masterActivity get() = mActivity
    fun getWebViewOf() = webView
    /**
     * Assigned from outside this class; bbCodeCallback, reply and onCreateContextMenu dereference
     * it with !!, refresh only runs script when it is set, and buildInitParams falls back to one
     * total page while it is null.
     */
    var thread: Thread? = null
    private var threadId: Int? = null
    var latestThread: Thread? = null
    /**
     * Set by requestBBCode and cleared by the first bbCodeCallback, so only a BBCode reply that
     * native code asked for opens the post editor.
     */
    private var isBBCodeRequested = false
    private var jsBridge: JsBridge? = null
    var webView: WebView? = null
    private var webViewContainer: FrameLayout? = null
    private var btn_f5: Button? = null
    private var retryLayout: LinearLayout? = null
    var showContinueThread = false
    /**
     * Stays -1 until onActivityCreated reads KEY_PAGE; it also keys this page's entry in the
     * parent's page quotes.
     */
    private var page = -1
    var sharePage = ""
    var sharePostNumber = ""
    var sharePostId = ""
    /**
     * Both ids stay -1 until updateMetaData receives them from the page; post_log and
     * setVisibleRange pass them on.
     */
    private var catId = -1
    private var subCatId = -1
    /**
     * Chosen in loadPostPage and sent as "post_id" by buildInitParams only when it is not empty.
     */
    private var targetPostId = ""
    private var queryString = ""
    private var refererUrl = ""
    private var refererOrigin = ""

    // Asks the page for the last read post unless the parent is busy or the web view is gone
    private val lastReadRunnable = Runnable {
        if (!mThreadFragment.isBusy()) {
            if (webView == null) {
                return@Runnable
            }
            if (webView!!.isDestroyedFlag()) {
                return@Runnable
            }
            // The page answers through setLastRead, which files the post id under this fragment's
            // page in the parent's page quotes.
            webView?.runJs("postHandler.getLastRead()")
        }
    }
    /**
     * The URL last loaded by loadPostPage; buildInitParams sends it as "referrer_url" when the
     * activity has no deep link URL. The developer branch of loadPostPage returns before assigning
     * it.
     */
    private var currentUrl = ""

    inner class JsBridge {

        /**
         * Shared by the bridge's refresh and request methods, which both load a page of posts in
         * the background.
         */
        private fun requestPage(threadId: String, page: String, url: String) {
            launchIo(LoadContentRequest(threadId, page, this@ThreadWebFragment, url))
        }

        private fun getPost(threadId: String, postId: String, url: String) {
            launchIo(PostContentRequest(this@ThreadWebFragment, threadId, postId, url))
        }

        /**
         * A null funcName falls back to the two-argument alert. Otherwise funcName is read as a
         * link target when the confirm button is pressed, and the cancel button only closes the
         * dialog.
         */
        @JavascriptInterface
        fun alert(title: String, message: String, funcName: String?) {
            if (funcName == null) {
                alert(title, message)
                return
            }
            activity?.runOnUiThread {
                val fragmentActivity = this@ThreadWebFragment.activity!!
                AlertDialog.Builder(fragmentActivity, AppController.getDialogStyle())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("確定") { _, _ ->
                        // Only web links are opened from the dialog
                        if (funcName.startsWith("http://") || funcName.startsWith("https://")) {
                            openLink(this@ThreadWebFragment.activity, funcName)
                        }
                    }
                    .setNegativeButton("取消") { _, _ -> }
                    .show()
            }
        }

        /**
         * Arrives as the page's answer to APP.getBBCode. The flag is cleared before anything else,
         * so a repeated callback does nothing. Unverified users are asked to verify; others get a
         * new-post editor in the current thread's category, prefilled with the returned BBCode and
         * the thread title.
         */
        @JavascriptInterface
        fun bbCodeCallback(msg: String) {
            if (isBBCodeRequested) {
                isBBCodeRequested = false
                if (Utils.userStatus() == UserState.STATE_UNVERIFIED) {
                    mActivity?.promptVerification()
                } else {
                    mActivity?.switchFragmentTo(
                        CreatePostFragment.newInstance(
                            CreatePostFragment.NEW_POST,
                            catId = thread!!.cat_id,
                            content = msg,
                            title = thread!!.title
                        )
                    )
                }
            }
        }

        @JavascriptInterface
        fun changePage() {
            context?.runOnUiThread(RefreshThreadOnUi(this@ThreadWebFragment))
        }

        /**
         * Asks the current page for its last read post before the parent switches threads, so the
         * reading position is stored first. thread_id must be a decimal integer or parseInt
         * throws.
         */
        @JavascriptInterface
        fun changeThread(thread_id: String) {
            requestLastRead()
            mThreadFragment.setThreadIdFromBridge(Integer.parseInt(thread_id))
        }

        @JavascriptInterface
        fun createChildThread() {
            // checkLogin gates the request; the same gate, followed by a verification check,
            // guards every vote, like and reply action below.
            if (Utils.checkLogin(mActivity)) {
                launchIo(FetchBbcodeRequest(this@ThreadWebFragment))
            }
        }

        /**
         * Malformed JSON or a missing "url" or "callbackKey" throws inside sendCustomRequest; the
         * exception is only printed, and no request is started.
         */
        @JavascriptInterface
        fun custom_request(data: String) {
            Utils.log("custom_request-> param->" + data)
            try {
                sendCustomRequest(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JavascriptInterface
        fun disappear_user(user_id: String, nickname: String) {
            context?.runOnUiThread(BlockUserDialog(this@ThreadWebFragment, nickname, user_id))
        }

        @JavascriptInterface
        fun dislike_thread(thread_id: String) {
            if (Utils.checkLogin(mActivity)) {
                if (Utils.userStatus() == UserState.STATE_UNVERIFIED) {
                    mActivity?.promptVerification()
                } else {
                    launchIo(LikeThreadRequest(this@ThreadWebFragment, thread_id))
                }
            }
        }

        @JavascriptInterface
        fun displayQuote(threadId: String, postId: String, isShowRelatedReply: String) {
            mThreadFragment.showQuoteView(threadId, postId, isShowRelatedReply)
        }

        /**
         * The page's key is echoed back so its Requester can match the response. For a key "init"
         * the script becomes Requester.onSuccessResponse('init', {...}), with the JSON object from
         * buildInitParams inserted as a literal.
         */
        @JavascriptInterface
        fun documentFinishLoad(key: String) {
            val params = buildInitParams()
            Utils.log(params)
            webView?.runJs("Requester.onSuccessResponse('" + key + "', " + params + ")")
        }

        @JavascriptInterface
        fun downvote_reply(thread_id: String, post_id: String) {
            if (Utils.checkLogin(mActivity)) {
                if (Utils.userStatus() == UserState.STATE_UNVERIFIED) {
                    mActivity?.promptVerification()
                } else {
                    // Downvotes use VotePostRequest, while upvote_reply uses VoteTask.
                    launchIo(VotePostRequest(this@ThreadWebFragment, thread_id, post_id))
                }
            }
        }

        @JavascriptInterface
        fun get_post(thread_id: String, post_id: String, url: String) {
            getPost(thread_id, post_id, url)
        }

        @JavascriptInterface
        fun growl(msg: String) {
            showFragmentToast(this@ThreadWebFragment, msg)
        }

        @JavascriptInterface
        fun image_action(image_url: String) {
            context?.runOnUiThread(ShareImageOnUi(this@ThreadWebFragment, image_url))
        }

        @JavascriptInterface
        fun like_thread(thread_id: String) {
            if (Utils.checkLogin(mActivity)) {
                if (Utils.userStatus() == UserState.STATE_UNVERIFIED) {
                    mActivity?.promptVerification()
                } else {
                    launchIo(LikeThreadTask(this@ThreadWebFragment, thread_id))
                }
            }
        }

        /**
         * Expects JSON such as {"url": ..., "callbackKey": ..., "headers": {...}, "post": {...}},
         * where only "headers" and "post" are optional. For example,
         * {"url":"u","callbackKey":"k","post":{"a":1}} gives isGet false, no headers and the body
         * {"a":1}.
         */
        fun sendCustomRequest(data: String) {
            val json = JSONObject(data)
            val url = json.getString("url")
            // Requests without a "post" body are sent as GET
            val isGet = !json.has("post")
            val callbackKey = json.getString("callbackKey")
            val headers = HashMap<String, String>()
            if (json.has("headers")) {
                val headerObj = json.getJSONObject("headers")
                val iterator = headerObj.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    val value = headerObj.getString(key)
                    headers.put(key, value)
                }
            }
            // optJSONObject returns null when "post" is missing, which matches isGet being true.
            // If "post" exists but is not an object, isGet is false and the body is still null.
            launchIo(NativeRequestTask(isGet, url, headers, json.optJSONObject("post"), this@ThreadWebFragment, callbackKey))
        }

        @JavascriptInterface
        fun open_player(data: String) {
            Utils.log("open_player-> " + data)
            // Only failures raised while handing the raw data to EmbedMediaTask are caught here;
            // they are reported to crash reporting and printed.
            try {
                context?.runOnUiThread(EmbedMediaTask(data, this@ThreadWebFragment))
            } catch (e: Exception) {
                AppController.getCrashlytics()?.recordException(e)
                e.printStackTrace()
            }
        }

        @JavascriptInterface
        fun post_log() {
            // Only the fragment whose page equals the parent's last page logs, using the category
            // ids last set by updateMetaData.
            if (mThreadFragment.getLastPage() == page) {
                mThreadFragment.logPost(catId, subCatId, page)
            }
        }

        @JavascriptInterface
        fun refresh(thread_id: String, page: String, url: String) {
            requestPage(thread_id, page, url)
        }

        @JavascriptInterface
        fun remove_pin_post(thread_id: String) {
            context?.runOnUiThread(UnpinConfirmDialog(this@ThreadWebFragment, thread_id))
        }

        /**
         * thread_id and msg_num must be decimal integers or parseInt throws. The reply editor is
         * opened from the parent fragment with this fragment's page; the thread owner id becomes
         * "0" when the parent has no thread or user, and thread must already be set for its title.
         */
        @JavascriptInterface
        fun reply(thread_id: String, post_id: String, msg_num: String, quote_msg: String) {
            if (Utils.checkLogin(mActivity)) {
                if (Utils.userStatus() == UserState.STATE_UNVERIFIED) {
                    mActivity?.promptVerification()
                } else {
                    mActivity?.hideKeyboard()
                    mActivity?.setFragmentFrom(
                        mThreadFragment,
                        CreatePostFragment.newInstance(
                            CreatePostFragment.REPLY,
                            Integer.parseInt(thread_id),
                            post_id,
                            Integer.parseInt(msg_num),
                            quote_msg,
                            mThreadFragment.getThread()?.user?.user_id ?: "0",
                            title = thread!!.title,
                            page = page
                        )
                    )
                }
            }
        }

        @JavascriptInterface
        fun request(thread_id: String, page: String, url: String) {
            requestPage(thread_id, page, url)
        }

        /**
         * Answer to postHandler.getLastRead. For example, post "abc" on page 3 is stored under key
         * 3, and the next loadPostPage of page 3 targets "abc".
         */
        @JavascriptInterface
        fun setLastRead(post_id: String) {
            Utils.log("fragment lastread -> " + page + "/ " + post_id)
            mThreadFragment?.getPageQuotes()?.put(page, post_id)
        }

        @JavascriptInterface
        fun share_post(postObj: String) {
            // The page supplies only the post JSON; the id, page and post number come from the
            // share fields, which other code assigns.
            sharePost(postObj, sharePostId, sharePage, sharePostNumber)
        }

        /**
         * type must be a decimal integer. A timing of "0" shows the fullscreen ad at once on the
         * UI thread; any other value stores the slot in the activity as pending.
         */
        @JavascriptInterface
        fun showInterstitialAd(type: String, adUnit: String, targeting: String, timing: String) {
            if (timing == "0") {
                mActivity?.runOnUiThread { mActivity?.popFullscreenAdOverlay(Integer.parseInt(type), targeting, adUnit) }
            } else {
                mActivity?.setPendingAdSlot(Integer.parseInt(type), targeting, adUnit)
            }
        }

        @JavascriptInterface
        fun show_image(image_url: String) {
            context?.runOnUiThread(ShowImageTask(this@ThreadWebFragment, image_url))
        }

        /**
         * Each key is optional, and a missing key keeps the previous value, but setVisibleRange is
         * always called with the current ids. The list marks are cleared only when
         * "viewing_author" is present with an explicit null: {"viewing_author": null} clears them
         * while a quote position is set, and {} leaves them alone.
         */
        @JavascriptInterface
        fun updateMetaData(json: String) {
            val jsonObj = JSONObject(json)
            if (jsonObj.has("cat_id")) {
                catId = jsonObj.getInt("cat_id")
            }
            if (jsonObj.has("sub_cat_id")) {
                subCatId = jsonObj.getInt("sub_cat_id")
            }
            if (jsonObj.has("display_vote")) {
                thread?.display_vote = jsonObj.getBoolean("display_vote")
            }
            mThreadFragment.setVisibleRange(catId, subCatId)
            // The page left the single-author view, so clear the marks in the list
            if (mThreadFragment.getQuotePosition() != -1
                && jsonObj.has("viewing_author") && jsonObj.isNull("viewing_author")) {
                mThreadFragment.pagerAdapter?.updatePostStatus("", "", false)
            }
        }

        @JavascriptInterface
        fun upvote_reply(thread_id: String, post_id: String) {
            Utils.log("upvote_reply")
            if (Utils.checkLogin(mActivity)) {
                if (Utils.userStatus() == UserState.STATE_UNVERIFIED) {
                    mActivity?.promptVerification()
                } else {
                    launchIo(VoteTask(this@ThreadWebFragment, thread_id, post_id))
                }
            }
        }

        @JavascriptInterface
        fun user_profile(post_id: String, user_id: String, nickname: String, isBlocked: Boolean, isAdult: Boolean, page: String, post_number: String) {
            context?.runOnUiThread(
                ShowProfileAction(nickname, user_id, isBlocked, isAdult, post_number, this@ThreadWebFragment, post_id, page)
            )
        }

        /**
         * The confirm button only closes this dialog.
         */
        @JavascriptInterface
        fun alert(title: String, message: String) {
            activity?.runOnUiThread {
                val fragmentActivity = this@ThreadWebFragment.activity!!
                AlertDialog.Builder(fragmentActivity, AppController.getDialogStyle())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("確定") { _, _ -> }
                    .show()
            }
        }

        /**
         * The page may call these three methods, but they do nothing.
         */
        @JavascriptInterface
        fun enable_refresh(enable: Boolean) {
        }

        @JavascriptInterface
        fun setCurrentPage(page: String) {
        }

        @JavascriptInterface
        fun stop_refresh(stop: Boolean) {
        }
    }

    /**
     * Argument keys written by newInstance and read back in onActivityCreated.
     */
    companion object {
        val KEY_THREAD_ID = "args_thread_id"
        val KEY_PAGE = "args_page"
        val KEY_QUERY_STRING = "args_query_string"
        val KEY_REFERER_URL = "args_referer_url"
        val KEY_REFERER_ORIGIN = "args_referer_origin"

        fun newInstance(threadId: Int, page: Int, queryString: String, refererURL: String, refererOrigin: String): ThreadWebFragment {
            val fragment = ThreadWebFragment()
            val bundle = Bundle()
            bundle.putInt(KEY_THREAD_ID, threadId)
            bundle.putInt(KEY_PAGE, page)
            bundle.putString(KEY_QUERY_STRING, queryString)
            bundle.putString(KEY_REFERER_URL, refererURL)
            bundle.putString(KEY_REFERER_ORIGIN, refererOrigin)
            fragment.arguments = bundle
            return fragment
        }
    }

    // Builds the settings handed to the page script once the document has loaded
    private fun buildInitParams(): String {
        val pageParam = JSONObject()
        pageParam.put("thread_id", threadId)
        pageParam.put("page", page)
        // Without a known thread, the page is told there is one page.
        val totalPage = if (thread != null) thread!!.total_page else 1
        pageParam.put("total_page", totalPage)
        // Any theme name other than "light" is sent as "dark".
        pageParam.put("theme", if (AppController.getThemeName() != "light") "dark" else "light")
        if (targetPostId.length > 0) {
            pageParam.put("post_id", targetPostId)
        }
        val loadImg = AppSettings.getString2("setting_loadimage_2")
        // && binds tighter than ||, so this reads as (load_wifi and not on Wi-Fi) or load_none.
        // With "load_wifi" on a mobile network, images are click-to-show and the YouTube preview
        // flag is not sent at all; on Wi-Fi the preview setting is checked instead.
        if (loadImg == "load_wifi" && !isWifiNetwork(mActivity) || loadImg == "load_none") {
            pageParam.put("is_click_2_show_img", 1)
        } else if (AppSettings.getBoolean2("setting_ytpreview", true)) {
            pageParam.put("is_show_youtube", 1)
        }
        // Both icon flags are only written as 0 when their setting is off; otherwise the key is
        // left out.
        if (!AppSettings.getBoolean2("setting_loadicon", true)) {
            pageParam.put("is_show_hkgmoji", 0)
        }
        if (!AppSettings.getBoolean2("setting_animationicon", false)) {
            pageParam.put("is_gif", 0)
        }
        if (Utils.isUser()) {
            pageParam.put("user_id", AppSettings.getString2("user_id"))
        }
        // The target post number is used once: it is sent only by the page the parent is showing,
        // then reset to -1 so later loads and other pages do not jump again.
        if (mThreadFragment.getTargetPostNumber() > 0 && mThreadFragment.getCurrentPage() == page) {
            pageParam.put("post_num", mThreadFragment.getTargetPostNumber())
            mThreadFragment.setTargetPostNumber(-1)
        }
        // A deep link URL takes precedence; the check near the end falls back to currentUrl only
        // when no referrer was set here.
        if (mActivity?.deepLinkUrl != null) {
            pageParam.put("referrer_url", mActivity?.deepLinkUrl)
        }
        if (AppSettings.isTransparent()) {
            pageParam.put("is_transparent", 1)
        }
        pageParam.put("is_shrink_reply", if (AppSettings.isShrinkReply()) 1 else 0)
        // Prefers the SHA1UUID setting, then UUID, then an empty string.
        pageParam.put("device_id", AppSettings.getString("SHA1UUID", AppSettings.getString("UUID", "")))
        pageParam.put("hide_loadingbar", 1)
        pageParam.put("is_viewpager", 1)
        pageParam.put("text_size", AppSettings.getString("setting_fontsize", "normal"))
        pageParam.put("version", 7010436)
        if (!AppSettings.isMobify()) {
            pageParam.put("mobify", 0)
        }
        if (AppController.getLocale().length > 0) {
            // The locale value must be a JSON object string; otherwise the JSONObject constructor
            // throws out of documentFinishLoad.
            pageParam.put("post_meta", JSONObject(AppController.getLocale()))
        }
        if (mThreadFragment.getQuotePosition() != -1) {
            // The quote position holds the user id set by showUserOnly, so a reloaded page reopens
            // the single-author view.
            pageParam.put("viewing_author", mThreadFragment.getQuotePosition())
        }
        if (!pageParam.has("referrer_url")) pageParam.put("referrer_url", currentUrl)
        pageParam.put("ref", refererOrigin)
        // NUL, CR and LF characters are removed, so "a\r\nb" is sent as "ab"; loadPostPage cleans
        // the Referer header the same way.
        pageParam.put("_referer", Regex("[\\u0000\\r\\n]").replace(refererUrl, ""))
        return pageParam.toString()
    }

    /**
     * Needs webViewContainer from onCreateView and mThreadFragment from onActivityCreated. The
     * container is cleared, so only the new web view is shown; the bridge is reused while the view
     * lives, and the client is told whether the developer load option is off. The first page load
     * is then started.
     */
    fun setupWebView() {
        webViewContainer?.removeAllViews()
        webView = WebView(requireContext())
        webViewContainer?.addView(webView)
        if (webView == null) {
            showFragmentToast(this, "載入失敗")
            mActivity?.onBackPressed()
            return
        }
        // Color value 0 is fully transparent, so the fragment background shows through.
        webView?.setBackgroundColor(0)
        webView?.setNestEnable(mThreadFragment.isScrollFlagsEnabled())
        if (jsBridge == null) {
            jsBridge = JsBridge()
        }
        webView?.addJavascriptInterface(jsBridge!!, "android")
        // Registering the web view lets long presses reach onCreateContextMenu below.
        registerForContextMenu(webView!!)
        webView?.webViewClient = ThreadWebViewClient(
            this,
            requireContext(),
            !AppSettings.getBoolean2("DEV_CUST_LOADPOST_PAGER", false)
        )
        loadPostPage()
    }

    /**
     * An unblock calls the API in the background and updates the page at once, without waiting for
     * the result; a block is handed to the parent fragment. Neither happens unless the user is
     * logged in.
     */
    fun toggleBlockUser(unblock: Boolean, nickname: String, userId: String) {
        if (Utils.checkLogin(mActivity)) {
            if (unblock) {
                launchIo {
                    UserApi(context).unblockUser(userId)
                }
                webView?.runJs("APP.block_or_unblock_user(" + userId + ", false)")
            } else {
                mThreadFragment?.blockUser(nickname, userId)
            }
        }
    }

    /**
     * The flag is set before the page is asked, so its answer through bbCodeCallback is accepted.
     */
    fun requestBBCode(postId: String) {
        if (Utils.checkLogin(mActivity)) {
            isBBCodeRequested = true
            webView?.runJs("APP.getBBCode('" + postId + "')")
        }
    }

    fun openUserProfile(userId: String) {
        mActivity?.setFragmentFrom(mThreadFragment, ProfileFragment.newInstance(userId))
    }

    fun scrollToBottom() {
        val web = webView
        if (web != null) {
            // Animates scrollY from its current value to the page body height over 500 ms;
            // scrollToTop animates it to 0 the same way.
            ObjectAnimator.ofInt(web, "scrollY", webView!!.scrollY, webView!!.getBodyHeight()).setDuration(500L).start()
        }
    }

    fun scrollToTop() {
        val web = webView
        if (web != null) {
            ObjectAnimator.ofInt(web, "scrollY", webView!!.scrollY, 0).setDuration(500L).start()
        }
    }

    fun updateAdapterUserMark(blocking: Boolean, userId: String, postId: String) {
        // updateMetaData calls the same adapter method with empty ids and false to clear the
        // marks.
        mThreadFragment.pagerAdapter?.updatePostStatus(userId, postId, blocking)
    }

    /**
     * Does nothing when the fragment is detached or the activity is finishing. Inside the posted
     * block the web view is checked again, since it may have been destroyed in the meantime, and
     * script runs only while it is attached and a thread is known. With four total pages,
     * afterReply sends APP.after_reply(4).
     */
    fun refresh(afterReply: Boolean) {
        if (activity != null && !requireActivity().isFinishing) {
            context?.runOnUiThread {
                if (webView == null) {
                    return@runOnUiThread
                }
                if (webView!!.isAttachedToWindow && thread != null) {
                    webView?.runJs(
                        if (afterReply) "APP.after_reply(" + thread!!.total_page + ")" else "APP.refresh()"
                    )
                }
            }
        }
    }

    fun voteCallback(postId: String, isUpvote: Boolean, upvote: Int, downvote: Int, status: Int) {
        // postId is quoted and the counts are inserted as numbers: "p1", true, 10, 2, 1 becomes
        // APP.upvote_downvote_callback('p1',true,10,2,1).
        webView?.runJs("APP.upvote_downvote_callback('" + postId + "'," + isUpvote + "," + upvote + "," + downvote + "," + status + ")")
    }

    /**
     * user_id is inserted without quotes, so the page receives it as a number;
     * disappearOrAppearUser builds its call the same way.
     */
    fun blockOrUnblockUser(user_id: String, block: Boolean) {
        if (block) {
            webView?.runJs("APP.block_or_unblock_user(" + user_id + ", true)")
        } else {
            webView?.runJs("APP.block_or_unblock_user(" + user_id + ", false)")
        }
    }

    fun disappearOrAppearUser(user_id: String, disappear: Boolean) {
        if (disappear) {
            webView?.runJs("APP.disappear_or_appear_user(" + user_id + ", true)")
        } else {
            webView?.runJs("APP.disappear_or_appear_user(" + user_id + ", false)")
        }
    }

    /**
     * Keeps the parent's quote position in step with the page: the user id while filtering and -1
     * when showing all. buildInitParams and updateMetaData read that value later. An empty post_id
     * calls showAll(false). user_id must be numeric, and parseInt runs after the script has
     * already been sent.
     */
    fun showUserOnly(user_id: String, post_id: String, userOnly: Boolean) {
        if (userOnly) {
            webView?.runJs("postHandler.showUserOnly(" + user_id + ", '" + post_id + "')")
            mThreadFragment.setQuotePosition(Integer.parseInt(user_id))
        } else {
            webView?.runJs(if (post_id.length > 0) "postHandler.showAll('" + post_id + "')" else "postHandler.showAll(false)")
            mThreadFragment.setQuotePosition(-1)
        }
    }

    /**
     * The order matters: the hosts and arguments must be set before setupWebView, because
     * loadPostPage builds the URL from threadId, page and queryString. The retry button shows the
     * web view again, hides the retry layout and reloads the same page.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mActivity = activity as MasterActivity
        mThreadFragment = parentFragment as ThreadPageFragment2
        threadId = requireArguments().getInt(KEY_THREAD_ID)
        page = requireArguments().getInt(KEY_PAGE)
        queryString = requireArguments().getString(KEY_QUERY_STRING, "")
        refererUrl = requireArguments().getString(KEY_REFERER_URL, "")
        refererOrigin = requireArguments().getString(KEY_REFERER_ORIGIN, "")
        setupWebView()

        btn_f5?.setOnClickListener {
            webView?.visibility = View.VISIBLE
            retryLayout?.visibility = View.GONE
            loadPostPage()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only looks up the container and retry views; the web view itself is created later in
        // setupWebView.
        val view = inflater.inflate(R.layout.fragment_vp_thread, container, false)
        this.webViewContainer = view?.findViewById<FrameLayout>(R.id.webViewContainer)
        this.btn_f5 = view?.findViewById<Button>(R.id.btn_f5)
        this.retryLayout = view?.findViewById<LinearLayout>(R.id.retryLayout)
        return view
    }

    /**
     * The bridge is dropped along with the web view, so the next view creation registers a fresh
     * one.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        destroyWebView()
        webViewContainer = null
        jsBridge = null
    }

    /**
     * Exceptions raised while posting the script are printed and swallowed; onVideoClose behaves
     * the same and quotes elementId as a string.
     */
    fun resetAllVideo() {
        try {
            context?.runOnUiThread {
                webView?.runJs("APP.resetAllVideo()")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun onVideoClose(elementId: String) {
        try {
            context?.runOnUiThread {
                webView?.runJs("APP.onVideoClose('" + elementId + "')")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Tears down in order: load a blank page, stop loading, detach the chrome client, clear queued
     * handler messages, remove child views, detach from the parent, destroy, then drop the
     * reference. Any exception is swallowed.
     */
    fun destroyWebView() {
        try {
            webView?.loadUrl("about:blank")
            webView?.stopLoading()
            webView?.webChromeClient = null
            webView?.handler?.removeCallbacksAndMessages(null)
            webView?.removeAllViews()
            val webViewParent = webView?.parent
            if (webViewParent != null) {
                (webViewParent as ViewGroup).removeView(webView)
                // Also empties the parent container of any other views.
                webViewParent.removeAllViews()
            }
            webView?.destroy()
            webView = null
        } catch (ex: Exception) {
        }
    }

    /**
     * Fires for the web view registered in setupWebView.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        val result = webView?.hitTestResult
        if (result != null) {
            // 5 and 8 are image hits, 7 is a plain link
            if (result.type == 5 || result.type == 8) {
                // The image menu runs in a main-thread coroutine, which checks again that the
                // activity and an undestroyed web view are still present. It needs thread set for
                // its id and cleaned title.
                CoroutineScope(Dispatchers.Main).launch {
                    if (mActivity == null || webView == null) {
                        return@launch
                    }
                    if (webView!!.isDestroyedFlag()) {
                        return@launch
                    }
                    val imageUrl = ImageShareHelper.getImageUrl(webView!!, result)
                    ImageShareHelper.showImageMenu(
                        mActivity!!,
                        imageUrl,
                        thread!!.thread_id,
                        thread!!.title.clearMatches()
                    )
                }
            } else if (result.type == 7) {
                // For link hits, extra holds the link address. Only http and https links get the
                // sheet, offering open, copy and share; other schemes show nothing.
                val uri = Uri.parse(result.extra)
                if (uri.scheme == "http" || uri.scheme == "https") {
                    val builder = BottomSheet.Builder(mActivity, AppController.getBottomSheetStyle())
                        .setTitle("網頁選單")
                        .setSheet(R.menu.menu_browser_link)
                        .setListener(object : BottomSheetListener {
                            override fun onSheetItemSelected(sheet: BottomSheet, item: MenuItem) {
                                when (item.itemId) {
                                    R.id.browser -> {
                                        openLink(mActivity, uri.toString())
                                    }
                                    R.id.copy -> {
                                        val clipboardManager = context!!.getSystemService("clipboard") as ClipboardManager
                                        clipboardManager.setPrimaryClip(ClipData.newPlainText("Forum", uri.toString()))
                                    }
                                    R.id.share -> {
                                        val activity = mActivity
                                        if (activity != null) {
                                            shareLink(activity, uri.toString())
                                        }
                                    }
                                }
                            }

                            override fun onSheetDismissed(sheet: BottomSheet, which: Int) {
                            }

                            override fun onSheetShown(sheet: BottomSheet) {
                            }
                        })
                    // Any dialog style other than the light one gets the dark sheet.
                    if (AppController.getDialogStyle() != R.style.DialogLight) {
                        builder.dark()
                    }
                    builder.show()
                }
            }
        }
    }

    /**
     * threadId comes from the arguments; userId and page must be decimal integers or parseInt
     * throws. The report is shown as a dialog over this fragment.
     */
    fun openReport(postId: String, userId: String, page: String) {
        val reportFragment = ReportFragment()
        val bundle = Bundle()
        bundle.putInt("thread_id", threadId!!)
        bundle.putString("post_id", postId)
        bundle.putInt("user_id", Integer.parseInt(userId))
        bundle.putInt("page", Integer.parseInt(page))
        reportFragment.arguments = bundle
        reportFragment.show(childFragmentManager, "ReportFragment")
    }

    /**
     * postObj must contain user_nickname, user_gender and bbcode, or getString throws.
     */
    fun sharePost(postObj: String, postId: String, page: String, postNumber: String) {
        val jsonObject = JSONObject(postObj)
        mActivity?.showShareDialog(
            thread,
            page,
            postNumber,
            postId,
            jsonObject.getString("user_nickname"),
            jsonObject.getString("user_gender"),
            jsonObject.getString("bbcode"),
            this
        )
    }

    /**
     * Chooses the target post in order, and the last match wins: the parent's stored post id, then
     * its last-read post id when its page menu index equals this page (which also clears the
     * parent's referer origin and sets its previous page to 1), then this page's entry from
     * setLastRead. With stored "a", last read "b" and page quote "c", the target is "c".
     */
    fun loadPostPage() {
        targetPostId = mThreadFragment.getStoredPostId()
        mThreadFragment.refreshPager("")
        if (mThreadFragment.getLastReadPostIdValue().length > 0 && mThreadFragment.getPageMenuIndex() == page) {
            targetPostId = mThreadFragment.getLastReadPostIdValue()
            mThreadFragment.setRefererOrigin("")
            mThreadFragment.setPreviousPage(1)
        }
        if (mThreadFragment.getPageQuotes().indexOfKey(page) >= 0) {
            targetPostId = mThreadFragment.getPageQuotes().get(page)
        }

        // For thread 42, page 2 and query "x=1", the path ends in thread/42/page/2/?x=1; with an
        // empty query it ends in the trailing slash.
        val url = "https://forum.example/thread/" + threadId + "/page/" + page + '/' +
            (if (queryString.length > 0) "?" + queryString else "")

        // Developer option: load the post page from a custom address
        if (AppSettings.getBoolean2("DEV_CUST_LOADPOST_PAGER", false)) {
            // The value returned by getSessionId is used as the base address, plus the query. A
            // blank value only shows a toast, and neither case updates currentUrl.
            if (!AppController.getSessionId().isBlank()) {
                webView?.loadUrl(AppController.getSessionId() + (if (queryString.length > 0) "?" + queryString else ""))
                return
            }
            showFragmentToast(this, "*post.html URL is empty*")
            return
        }

        val headerMap = HashMap<String, String>()
        // The Referer header is sent only when a referer was passed in.
        if (refererUrl.length > 0) {
            headerMap.put("Referer", Regex("[\\u0000\\r\\n]").replace(refererUrl, ""))
        }
        // Set before loading, so the fallback referrer in buildInitParams matches the page being
        // loaded.
        currentUrl = url
        webView?.loadUrl(url, headerMap)
    }

    fun showPinPost(pinnedPost: String) {
        // pinnedPost is inserted as a raw script argument, so it has to be a script literal such
        // as a JSON object.
        webView?.runJs("APP.show_pin(" + pinnedPost + ");")
    }

    fun requestLastRead() {
        // Runs the runnable directly on the caller's thread instead of posting it.
        lastReadRunnable.run()
    }
}
