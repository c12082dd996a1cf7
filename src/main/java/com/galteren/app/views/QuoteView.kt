/*
 * Shows the quote page for one post in a swipe-back web view that slides in from the right edge,
 * and passes messages between that page's script and the native app. The constructor starts the
 * slide-in, loads the page and shows a spinner until the page calls onPostReady. Script calls
 * arrive on the JsBridge methods. Those that need the network run on an IO coroutine, then return
 * to the UI thread to call the page's Requester or APP objects with the result and to notify the
 * QuoteCallback. The owning QuoteStackView pauses, resumes and destroys the web view through the
 * public methods, and after destroyWebView every call made through webView is skipped.
 */
package com.galteren.app.views

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.google.gson.Gson
import com.galteren.app.AppController
import com.galteren.app.Utils
import com.galteren.app.api.ThreadApi
import com.galteren.app.fragment.ProfileBottomSheet
import com.galteren.app.isWifiNetwork
import com.galteren.app.launchIo
import com.galteren.app.runOnUiThread2
import com.galteren.app.shouldOverrideUrl
import com.galteren.app.showToastSafely
import com.galteren.app.obj.GALTERENWebViewClient
import com.galteren.app.obj.Thread
import com.galteren.app.obj.json.ContentJson
import com.galteren.app.obj.json.GeneralJson
import com.galteren.app.obj.json.LikeJson
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.NetworkClient
import com.galteren.app.utils.UserState
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.abs

/**
 * One layer in a stack of quote views. threadId and postId pick the quoted post, threadObj is
 * passed on to nested quotes and supplies the thread owner id for the profile sheet, and stackId
 * is used only in the destroy log. Swipe events and script actions are reported to callback.
 */
class QuoteView(context: Context, val threadId: String, val postId: String, val stackId: Int, val shouldShowRelatedReply: String, val threadObj: Thread, val controller: QuoteStackView, val callback: QuoteCallback) : RelativeLayout(context),
    SwipeBackWebView.SwipeCallback {

    /**
     * Nullable so destroyWebView can release it; each use goes through a safe call, so late script
     * callbacks do nothing once it is null.
     */
    private var webView: SwipeBackWebView? = null
    /**
     * Width of the display in pixels, used as the starting horizontal offset of the slide-in.
     */
    private var screenWidth = 0
    private val fullScreenParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    /**
     * These three are set together when profile menu item 12 is picked, and are read later by
     * share_post when the page answers; until then they are empty strings.
     */
    private var currentPage = ""
    private var replyPostId = ""
    private var replyPostNumber = ""
    var isCoverAnimating = false


    init {
        // enter animation
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        // With a 1080 px wide display, the view starts at translationX 1080, fully off screen to
        // the right, and moves to 0 over 200 ms.
        val size = Point()
        display.getSize(size)
        screenWidth = size.x
        translationX = screenWidth.toFloat()
        this.animate().translationX(0f).setDuration(200).setInterpolator(AccelerateDecelerateInterpolator()).start()

        // The web view receives the stack controller and this view, which acts as its
        // SwipeCallback, so swipe gestures come back through the onSwipe methods below.
        webView = SwipeBackWebView(context, controller, this)
        webView?.setBackgroundColor(Color.TRANSPARENT)
        webView?.setHorizontalScrollBarEnabled(false)
        webView?.setNestEnable(false)
        // Link taps are routed through shouldOverrideUrl instead of being loaded inside this web
        // view.
        webView?.setWebViewClient(QuoteWebViewClient(context, this))
        // Exposes JsBridge to page script as the global "android"; its method names must match the
        // names the page calls.
        webView?.addJavascriptInterface(JsBridge(), "android")
        // The quote page always opens at page 1, with the thread and post ids given both in the
        // path and in the query.
        webView?.loadUrl("https://galteren.com/view_quote/$threadId/page/1?thread_id=$threadId&post_id=$postId")
        webView?.setLayoutParams(fullScreenParams)
        addView(webView)
        // Added after the web view so the spinner is drawn above it.
        addLoadingSpinner()
    }

    /**
     * Adds a centred ProgressBar tagged "spinner"; onPostReady finds it by that tag to remove it.
     */
    private fun addLoadingSpinner() {
        val spinner = ProgressBar(context)
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        spinner.layoutParams = layoutParams
        // -1 is the value of RelativeLayout.TRUE. The params object is changed after assignment,
        // which still works because the view keeps the same object and reads it at layout time.
        layoutParams.addRule(CENTER_IN_PARENT, -1)
        spinner.tag = "spinner"
        addView(spinner)
    }

    /**
     * Builds the options object that documentFinishLoad hands to the page. Most display flags are
     * written only when a feature is turned off, so a missing key leaves the page's own default in
     * place.
     */
    private fun buildRequestJson(): String {
        val jsonObject = JSONObject()
        jsonObject.put("thread_id", threadId)
        jsonObject.put("page", 1)
        jsonObject.put("post_id", postId)
        // Any theme value other than "light" is sent as "dark".
        jsonObject.put("theme", if (AppController.theme != "light") "dark" else "light")
        val setting_loadimage = AppSettings.getString2("setting_loadimage_2")
        // Example: with "load_wifi" set and the device on mobile data, is_click_2_show_img is 1
        // and is_show_youtube is not written. With any other image setting, the YouTube preview
        // flag depends on its own setting, which defaults to true.
        if ((setting_loadimage == "load_wifi" && !isWifiNetwork(controller.mActivity)) || setting_loadimage == "load_none") {
            jsonObject.put("is_click_2_show_img", 1) // load none
        } else {
            if (AppSettings.getBoolean2("setting_ytpreview", true)) jsonObject.put("is_show_youtube", 1)
        }
        if (!AppSettings.getBoolean2("setting_loadicon", true)) {
            jsonObject.put("is_show_hkgmoji", 0) // disable emoji
        }
        if (!AppSettings.getBoolean2("setting_animationicon", false)) {
            jsonObject.put("is_gif", 0) // disable animated icon
        }
        // user_id is sent only for a logged-in user, while device_id is sent in every case.
        if (Utils.isUser()) {
            jsonObject.put("user_id", AppSettings.getString2("user_id"))
        }
        jsonObject.put("device_id", AppSettings.getString2("SHA1UUID"))
        jsonObject.put("hide_loadingbar", 1)
        jsonObject.put("text_size", AppSettings.getString2("setting_fontsize", "normal"))
        jsonObject.put("version", 7010436)

        // low bandwidth mode
        if (!AppSettings.isReduceBandwidth()) {
            jsonObject.put("mobify", 0) // disable mobify
        }

        jsonObject.put("is_show_related_reply", shouldShowRelatedReply)
        jsonObject.put("is_quote_view", 1)

        // The locale string must hold JSON object text, because it is parsed into a nested object;
        // text that does not parse makes JSONObject throw out of this method.
        val propLoc = AppController.locale
        if (propLoc.isNotEmpty()) {
            jsonObject.put("post_meta", JSONObject(propLoc))
        }
        val str: String = jsonObject.toString()
        return str
    }

    override fun onRawTouch(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
            }
        }
    }

    /**
     * Swipe progress from the web view is passed to the callback unchanged.
     */
    override fun onSwipeProgress(offset: Int, progress: Int) {
        callback.onDragProgress(offset, progress)
    }

    override fun onSwipeReleased() {
        callback.onDragEnd()
    }

    /**
     * A cancelled swipe is reported to the callback as onDragStart.
     */
    override fun onSwipeCancelled() {
        callback.onDragStart()
    }

    override fun onSwipeCommitted(scrollY: Int) {
        callback.onScrollChanged(scrollY)
    }

    /**
     * Turns off swipe handling and marks the web view as in the background before
     * restoreOffscreen; resumeWebView undoes both and settles the view back to its start.
     */
    fun pauseWebView() {
        setShouldIntercept(false)
        webView?.setIsInBackground(true)
        webView?.restoreOffscreen()
    }

    fun resumeWebView() {
        setShouldIntercept(true)
        webView?.setIsInBackground(false)
        webView?.settleToStart()
    }

    /**
     * Passes the distance of progress from 100 to the web view. Example: progress 30 gives 70, and
     * progress 120 gives 20.
     */
    fun applyDragPercentage(progress: Int) {
        val offset = 100 - progress
        val swipeProgress = abs(offset)
        webView?.setSwipeProgress(swipeProgress)
    }

    /**
     * Loads a blank page first so the quote page stops running, then stops loading, detaches the
     * chrome client, drops pending handler messages and destroys the view. The log reads webView
     * before it is cleared, so it prints false on the first call; a second call skips every step
     * and prints true.
     */
    fun destroyWebView() {
        webView?.loadUrl("about:blank")
        webView?.stopLoading()
        webView?.setWebChromeClient(null)
        webView?.handler?.removeCallbacksAndMessages(null)
        webView?.removeAllViews()
        webView?.destroy()
        Utils.log("quote webView(${webView == null}) destroy@$stackId")
        webView = null
    }

    fun setShouldIntercept(b: Boolean) {
        webView?.setSwipeEnabled(b)
    }

    fun disableWebViewScroll() {
        webView?.shouldPreventWebviewScroll = true
    }

    /**
     * Returns 0 once the web view has been destroyed.
     */
    fun getLastDragPercentage(): Int {
        webView?.let {
            return it.lastDragPercentage
        }
        return 0
    }

    /**
     * Returns false once the web view has been destroyed.
     */
    fun getWebViewIsInStaticState(): Boolean {
        webView?.let {
            return it.isAtStart
        }
        return false
    }

    /**
     * Sends every navigation the page tries through shouldOverrideUrl with the host activity; the
     * two overloads cover the request-based and string-based versions of the WebViewClient
     * callback.
     */
    class QuoteWebViewClient(ctx: Context, private val quoteView: QuoteView) : GALTERENWebViewClient(ctx) {

        override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, request: WebResourceRequest?): Boolean {
            request?.let {
                return shouldOverrideUrl(this, quoteView.controller.mActivity, it.url)
            }
            // With no request, returning true tells the WebView not to load anything.
            return true
        }

        override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, url: String): Boolean {
            return shouldOverrideUrl(this, quoteView.controller.mActivity, Uri.parse(url))
        }
    }

    /**
     * Implemented by the owner of the stack. bbCodeCallback, reply, show_image, displayQuote,
     * share_post and close call it directly on the WebView's script thread, and the pin path calls
     * onPinnedReply from the IO coroutine, so implementations cannot assume the UI thread for
     * those.
     */
    interface QuoteCallback {
        fun onBbCodeReceived(msg: String)
        fun onShowImage(url: String)
        fun onReply(threadId: String, postId: String, post_number: String, message: String)
        fun onDisplayQuote(threadId: String, postId: String, shouldShowRelatedReply: String, threadObj: Thread)
        fun onJumpToPost(threadId: String, postId: String, page: Int)
        fun onClose()
        fun onLikeStateChanged(response: LikeJson, thread: Thread, isUpVote: Boolean, likeCount: Int, dislikeCount: Int)
        fun onUpvoteUpdated(threadId: String, postId: String, voteScore: Int, likeCount: Int, dislikeCount: Int)
        fun onDownvoteUpdated(threadId: String, postId: String, voteScore: Int, likeCount: Int, dislikeCount: Int)
        fun onSharePost(postObj: String, postId: String, page: String, postNumber: String)
        fun onUnblockUser(userId: String)
        fun onReplyToPost(targetedQuote: Boolean, userId: String, postId: String)
        fun onPinnedReply(json: String)
        fun onBlockUser(blockUser: Boolean, name: String, userId: String)
        fun onReportPost(postId: String, userId: String, page: String)
        fun onDragProgress(offset: Int, progress: Int)
        fun onDragEnd()
        fun onDragStart()
        fun onScrollChanged(scrollY: Int)
    }

    inner class JsBridge {
        @JavascriptInterface
        fun custom_request(param: String) {
            Utils.log("custom_request-> param->$param")
            try {
                performCustomRequest(param)
            } catch (e: java.lang.Exception) {
                AppController.crashlytics?.recordException(e)
                e.printStackTrace()
            }
        }

        @Throws(JSONException::class)
        fun performCustomRequest(param: String) {
            val jsonObj = JSONObject(param)
            val url = jsonObj.getString("url")
            // The choice depends only on whether the key is present, not on its value.
            val isGet = !jsonObj.has("post")
            val callbackKey = jsonObj.getString("callbackKey")
            val headers: HashMap<String, String> = HashMap()
            if (jsonObj.has("headers")) {
                val headerObj = jsonObj.getJSONObject("headers")
                val headersIter = headerObj.keys()
                while (headersIter.hasNext()) {
                    val key = headersIter.next()
                    val value = headerObj.getString(key)
                    headers[key] = value
                }
            }
            launchIo {
                var response = when {
                    isGet -> NetworkClient.getWithHeaders(url, headers)
                    else -> NetworkClient.postWithHeaders(url, headers, jsonObj.optJSONObject("post"))
                }
                Utils.log("resp-> $response")
                // A body is passed to the page as a quoted JS string. With a null response, the
                // error call carries the text null in place of a body.
                response?.let { body ->
                    runOnUiThread2(context) {
                        webView?.evaluateOnUiThread("Requester.onSuccessResponse('$callbackKey', ${JSONObject.quote(body)})")
                    }
                } ?: run {
                    runOnUiThread2(context) {
                        webView?.evaluateOnUiThread("Requester.onErrorResponse('$callbackKey', '$response')")
                    }
                }
            }
        }

        @JavascriptInterface
        fun bbCodeCallback(msg: String) {
            callback.onBbCodeReceived(msg)
        }

        /**
         * Upvotes a reply. A logged-out user gets no request. An unverified user is prompted to
         * verify, and the method returns without a request.
         */
        @JavascriptInterface
        fun upvote_reply(threadId: String, postId: String) {
            val context = context
            if (Utils.checkLogin(context)) {
                if (Utils.userStatus() == UserState.STATE_UNVERIFIED) {
                    controller?.mActivity?.promptVerification()
                    return
                }
                launchIo {
                    val api = ThreadApi(context)
                    var response = api.likePost(threadId.toInt(), postId)
                    // On success the callback and the page both get the server's vote score and
                    // counts. On failure the server message is shown as a toast and the page gets
                    // placeholder 'x' values.
                    runOnUiThread2(context) {
                        if (response.success == 1) {
                            val post_id = response.response.post.post_id
                            val vote_score = response.response.post.vote_score
                            val like_count = response.response.post.like_count
                            val dislike_count = response.response.post.dislike_count
                            callback.onUpvoteUpdated(threadId, postId, vote_score, like_count, dislike_count)
                            webView?.evaluateOnUiThread("APP.upvote_downvote_callback('" + post_id + "',true," + vote_score + "," + like_count + "," + dislike_count + ")")
                        } else {
                            context.showToastSafely(response.error_message)
                            webView?.evaluateOnUiThread("APP.upvote_downvote_callback('x',false,'x','x','x')")
                        }
                    }
                }
            }
        }

        @JavascriptInterface
        fun downvote_reply(threadId: String, postId: String) {
            val context = context
            if (Utils.checkLogin(context)) {
                if (Utils.userStatus() == UserState.STATE_UNVERIFIED) {
                    controller?.mActivity?.promptVerification()
                    return
                }
                launchIo {
                    val api = ThreadApi(context)
                    var response = api.dislikePost(threadId.toInt(), postId)
                    runOnUiThread2(context) {
                        if (response.success == 1) {
                            val post_id = response.response.post.post_id
                            val vote_score = response.response.post.vote_score
                            val like_count = response.response.post.like_count
                            val dislike_count = response.response.post.dislike_count
                            callback.onDownvoteUpdated(threadId, postId, vote_score, like_count, dislike_count)
                            webView?.evaluateOnUiThread("APP.upvote_downvote_callback('" + post_id + "',false," + vote_score + "," + like_count + "," + dislike_count + ")")
                        } else {
                            context.showToastSafely(response.error_message)
                            webView?.evaluateOnUiThread("APP.upvote_downvote_callback('x',false,'x','x','x')")
                        }
                    }
                }
            }
        }

        @JavascriptInterface
        fun like_thread(threadId: String) {
            val context = context
            if (Utils.checkLogin(context)) {
                if (Utils.userStatus() == UserState.STATE_UNVERIFIED) {
                    controller?.mActivity?.promptVerification()
                    return
                }
                launchIo {
                    val api = ThreadApi(context)
                    var response = api.likeThread(threadId.toInt())
                    runOnUiThread2(context) {
                        if (response.success == 1) {
                            val like_count = response.response.thread.like_count
                            val dislike_count = response.response.thread.dislike_count
                            callback.onLikeStateChanged(response, response.response.thread, true, like_count, dislike_count)
                            webView?.evaluateOnUiThread("APP.like_dislike_callback(true," + like_count + "," + dislike_count + ")")
                        } else {
                            context.showToastSafely(response.error_message)
                            webView?.evaluateOnUiThread("APP.like_dislike_callback('x','x','x')")
                        }
                    }
                }
            }
        }

        @JavascriptInterface
        fun dislike_thread(threadId: String) {
            val context = context
            if (Utils.checkLogin(context)) {
                if (Utils.userStatus() == UserState.STATE_UNVERIFIED) {
                    controller?.mActivity?.promptVerification()
                    return
                }
                launchIo {
                    val api = ThreadApi(context)
                    var response = api.dislikeThread(threadId.toInt())
                    runOnUiThread2(context) {
                        if (response.success == 1) {
                            val like_count = response.response.thread.like_count
                            val dislike_count = response.response.thread.dislike_count
                            callback.onLikeStateChanged(response, response.response.thread, false, like_count, dislike_count)
                            webView?.evaluateOnUiThread("APP.like_dislike_callback(false," + like_count + "," + dislike_count + ")")
                        } else {
                            context.showToastSafely(response.error_message)
                            webView?.evaluateOnUiThread("APP.like_dislike_callback('x','x','x')")
                        }
                    }
                }
            }
        }

        @JavascriptInterface
        fun reply(threadId: String, postId: String, post_number: String, quoteMsg: String) {
            callback.onReply(threadId, postId, post_number, quoteMsg)
        }

        @JavascriptInterface
        fun get_post(threadId: String, postId: String, requestKey: String) {
            launchIo {
                try {
                    val api = ThreadApi(context)
                    val response = api.fetchPost(threadId.toInt(), postId)
                    runOnUiThread2(context) {
                        val jsonResp = Gson().fromJson(response, GeneralJson::class.java)
                        if (jsonResp.success == 1) {
                            webView?.evaluateOnUiThread("Requester.onSuccessResponse('" + requestKey + "'," + response + ")")
                        } else {
                            webView?.evaluateOnUiThread("Requester.onErrorResponse('" + requestKey + "'," + response + ")")
                        }
                    }
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                    AppController.crashlytics?.recordException(ex)
                    webView?.evaluateOnUiThread("Requester.onErrorResponse('$requestKey','')")
                }
            }
        }

        @JavascriptInterface
        fun request(threadId: String, page: String, requestKey: String) {
            launchIo {
                val context = context
                try {
                    Utils.log("$threadId,$page,$requestKey")
                    val api = ThreadApi(context)
                    val response = api.fetchThreadPage(Integer.valueOf(threadId), Integer.valueOf(page))
                    val jsonResp = Gson().fromJson(response, ContentJson::class.java)
                    runOnUiThread2(context) {
                        if (jsonResp.success == 1) {
                            webView?.evaluateOnUiThread("Requester.onSuccessResponse('" + requestKey + "'," + response + ")")
                            // This guards against a response object that is missing even though
                            // success is 1.
                            try {
                                if (jsonResp.response.me != null) {
                                    AppController.currentUser = jsonResp.response.me
                                }
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()

                            }
                        } else {
                            webView?.evaluateOnUiThread("Requester.onErrorResponse('" + requestKey + "', " + response + ")")
                        }
                    }
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                    AppController.crashlytics?.recordException(ex)
                    webView?.evaluateOnUiThread("Requester.onErrorResponse('$requestKey','')")
                }
            }
        }

        @JavascriptInterface
        fun show_image(imageUrl: String) {
            callback.onShowImage(imageUrl)
        }

        @JavascriptInterface
        fun displayQuote(threadId: String, postId: String, shouldShowRelatedReply: String) {
            callback.onDisplayQuote(threadId, postId, shouldShowRelatedReply, threadObj)
        }

        @JavascriptInterface
        fun share_post(postObj: String) {
            callback.onSharePost(postObj, replyPostId, currentPage, replyPostNumber)
        }

        @JavascriptInterface
        fun updateMetaData(metaData: String) {
        }

        @JavascriptInterface
        fun onPostReady() {
            context?.let {
                runOnUiThread2(it) {
                    webView?.animateIn()
                    val spinner = findViewWithTag<ProgressBar>("spinner")
                    removeView(spinner)
                }
            }
        }

        @JavascriptInterface
        fun post_quotes_request(thread_id: String, post_id: String, page: String, requestKey: String) {
            launchIo {
                try {
                    val api = ThreadApi(context)
                    var response = api.fetchQuotes(thread_id, post_id, Integer.valueOf(page))
                    val jsonResp = JSONObject(response)
                    runOnUiThread2(context) {
                        if (jsonResp != null && jsonResp.has("success")) {
                            if (jsonResp.getInt("success") == 1) {
                                webView?.evaluateOnUiThread("Requester.onSuccessResponse('" + requestKey + "', " + response + ")")
                            } else {
                                webView?.evaluateOnUiThread("Requester.onErrorResponse('" + requestKey + "', " + response + ")")
                            }
                        } else {
                            webView?.evaluateOnUiThread("Requester.onErrorResponse('" + requestKey + "', " + response + ")")
                        }
                    }
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                    AppController.crashlytics?.recordException(ex)
                    webView?.evaluateOnUiThread("Requester.onErrorResponse('$requestKey','')")
                }
            }
        }

        @JavascriptInterface
        fun documentFinishLoad(callbackKey: String) {
            val requestJson = buildRequestJson()
            Utils.log(requestJson)
            webView?.evaluateOnUiThread("Requester.onSuccessResponse('$callbackKey', $requestJson)")
        }

        @JavascriptInterface
        fun jumpToPost(threadId: String, postId: String, page: String) {
            context?.let {
                runOnUiThread2(it) {
                    callback.onJumpToPost(threadId, postId, page.toInt())
                }
            }
        }

        @JavascriptInterface
        fun user_profile(postId: String, userId: String, nickname: String, isBlocked: Boolean, isShowingAll: Boolean, page: String, post_number: String) {
            runOnUiThread2(context) {
                try {
                    ProfileBottomSheet.create(nickname, userId, isBlocked, isShowingAll, post_number.toInt() > 1, threadObj.user_id, false, object : ProfileBottomSheet.MenuCallback {
                        override fun onMenuItemSelected(menuItem: ProfileBottomSheet.MenuItem2) {
                            Utils.log("#" + menuItem.id + "(" + menuItem.title + ") clicked")
                            when (menuItem.id) {
                                10 -> {
                                    // Starts a reply to that user and then closes this quote view.
                                    callback.onReplyToPost(isShowingAll, userId, postId)
                                    callback.onClose()
                                }
                                11 -> {
                                    // Clicks the post's reply button in the page through a
                                    // selector built from postId.
                                    webView?.evaluateOnUiThread("\$('.post-$postId .reply-btn').click();")
                                }
                                12 -> {
                                    // Stores the share context first, because the page answers
                                    // APP.get_post through share_post, which reads these fields.
                                    currentPage = page
                                    replyPostId = postId
                                    replyPostNumber = post_number
                                    webView?.evaluateOnUiThread("APP.get_post('$postId')")
                                }
                                13 -> {
                                    // Asks for the BBCode of this view's own postId rather than
                                    // the tapped post's id; the answer comes back through
                                    // bbCodeCallback.
                                    webView?.evaluateOnUiThread("APP.getBBCode('" + this@QuoteView.postId + "')")
                                }
                                14 -> callback.onReportPost(postId, userId, page)
                                15 -> {
                                    // Pins the reply on the IO coroutine. On success the pinned
                                    // post is turned into JSON with Gson and passed on. On failure
                                    // the server message is shown, or a fixed fallback text when
                                    // it is null.
                                    launchIo {
                                        val api = ThreadApi(context)
                                        val json = api.pinReply(threadId.toString(), postId)
                                        if (json.success == 1) {
                                            val gson = Gson()
                                            val postStr = gson.toJson(json.response!!.pinned_post)

                                            if (postStr != null && postStr.isNotEmpty()) {
                                                callback.onPinnedReply(postStr)
                                            }
                                        } else {
                                            context.showToastSafely(json.error_message ?: "無法置頂回覆，請稍候再試")
                                        }
                                    }
                                }
                            }
                        }

                        // A tap on the profile entry is reported as onUnblockUser with that user's
                        // id.
                        override fun onProfileClick() {
                            callback.onUnblockUser(userId)
                        }

                        // Requires login and passes the current isBlocked state, so the receiver
                        // can tell which way to toggle.
                        override fun onBlockClick() {
                            val context = context
                            if (Utils.checkLogin(context)) {
                                callback.onBlockUser(isBlocked, nickname, userId)
                            }
                        }
                    }).show(controller.mActivity.supportFragmentManager, "PROFILE")
                } catch (ex: java.lang.Exception) {
                    AppController.crashlytics?.recordException(ex)
                    ex.printStackTrace()
                }
            }
        }

        @JavascriptInterface
        fun open_player(param: String) {
            Utils.log("open_player-> $param")
            try {
                runOnUiThread2(context) {
                    var jsonObj = JSONObject(param)
                    val elId = jsonObj.getString("elId")
                    val type = jsonObj.getString("source_type")
                    val source_data = jsonObj.getString("source_data")
                    val source_url = jsonObj.getString("source_url")

                    if (controller != null) {
                        if (controller.mActivity != null) {
                            if (controller.mActivity.propertyJson != null) {
                                val watermark = jsonObj.getString("watermark")

                                if (type == "youtube") {
                                    controller.mActivity?.playVideo(source_data, elId, watermark, source_url)
                                } else if (type == "og:video") {
                                    controller.mActivity?.playNativeVideo(source_data, elId, watermark, source_url)
                                }
                            }
                        }
                    }
                }
            } catch (e: java.lang.Exception) {
                AppController.crashlytics?.recordException(e)
                e.printStackTrace()
            }
        }

        @JavascriptInterface
        fun growl(what: String) {
            context?.let {
                context.showToastSafely(what)
            }
        }

        @JavascriptInterface
        fun close() {
            callback.onClose()
        }
    }
}
