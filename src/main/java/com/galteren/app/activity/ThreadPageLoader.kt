/*
 * Loads one thread page on a background thread, parses it with the activity's Gson into
 * ContentJson and copies the results into the fragment. pages, pendingThread, showContinueThread
 * and loadingRequested are written off the UI thread. Page numbering, WebView calls and loading
 * state are changed only in applyThreadPage or applyErrorResponse, which are posted through
 * runOnUiThread. Both paths report to the page script as Requester callbacks keyed by the request
 * url.
 */
package com.galteren.app.activity

import com.galteren.app.AppController
import com.galteren.app.Utils
import com.galteren.app.api.ThreadApi
import com.galteren.app.obj.Thread
import com.galteren.app.obj.json.ContentJson
import com.galteren.app.utils.AppSettings
import org.json.JSONException
import org.json.JSONObject

/** Fetches a thread page via the API and delivers the result on the UI thread. */
class ThreadPageLoader(
    private val threadId: String,
    private val page: String,
    private val fragment: ThreadPageFragment,
    private val url: String
) : () -> Unit {

    /**
     * Non-numeric threadId or page throws here; the catch below records it and posts the error
     * callback.
     */
    override fun invoke() {
        try {
            val logger = AppController.logger
            logger.logLoadPage(threadId.toInt(), page.toInt())

            val response: String
            if (!fragment.childThreadMode) {
                response = ThreadApi(fragment.context).fetchThreadPage(threadId.toInt(), page.toInt())
            } else {
                response = ThreadApi(fragment.context).fetchThreadPage(threadId.toInt(), page.toInt(), ThreadApi.getSortScore())
            }

            val gson = fragment.masterActivity?.gson
            // If masterActivity is missing, gson is null, and the null response takes the error
            // branch below.
            val threadResponse = gson?.fromJson(response, ContentJson::class.java)

            if (threadResponse != null && threadResponse.success == 1) {
                // The response fields are passed to Thread by position, so their order must match
                // its constructor.
                val newThread = threadResponse.response.run {
                    Thread(thread_id, cat_id, sub_cat_id, title, user_id, user_nickname, user_gender, no_of_reply, like_count, dislike_count, create_time, last_reply_time, status, last_reply_user_id, first_post_id, last_post_id, total_page, is_adu, category, sub_category, is_bookmarked, last_read, user, is_hot, is_growth, is_highlight_sub_cat, timeString, readLater, remark, is_replied, last_replied, adv_index, unread_count, acf, display_vote, vote_status, allow_create_child_thread)
                }

                if (Utils.isUser()) {
                    threadResponse.response.me?.let { me ->
                        AppSettings.setNotificationCount(me.meta_data.notify_count)
                    }
                }

                if (!fragment.loadingRequested) fragment.loadingRequested = true

                // Guests get is_bookmarked from the local favourites check, which replaces the
                // value sent by the server.
                if (Utils.isUser()) {
                    threadResponse.response.me?.let { AppController.currentUser = it }
                } else {
                    newThread.is_bookmarked = Utils.isMyFav(newThread.thread_id)
                }

                val pageList = threadResponse.response.child_threads
                // An empty or missing child_threads list keeps the fragment's existing pages.
                if (!pageList.isNullOrEmpty()) {
                    fragment.pages = ArrayList(pageList)
                }
                threadResponse.response.parent_thread?.let { fragment.pendingThread = it }
                fragment.showContinueThread = threadResponse.response.allow_create_child_thread

                fragment.activity?.runOnUiThread { applyThreadPage(fragment, newThread, page, url, response) }
            } else {
                fragment.activity?.runOnUiThread { applyErrorResponse(fragment, url, response) }
            }
        } catch (e: Exception) {
            // Number parse failures, Gson failures and API errors all end here, and the error body
            // is the exception message or an empty string.
            AppController.crashlytics?.recordException(e)
            fragment.activity?.runOnUiThread { applyErrorResponse(fragment, url, e.message ?: "") }
        }
    }

    private fun applyThreadPage(fragment: ThreadPageFragment, newThread: Thread, page: String, url: String, response: String) {
        fragment.updateThread(newThread)
        // pageIndex keeps the page shown before this load: moving from 3 to 4 sets pageIndex 3 and
        // pageNumber 4.
        fragment.pageIndex = fragment.pageNumber
        fragment.pageNumber = Integer.parseInt(page)
        // originalPage and lastPage widen to the lowest and highest pages loaded, so loading 2
        // after starting at 5 makes originalPage 2.
        if (fragment.pageNumber < fragment.originalPage) fragment.originalPage = fragment.pageNumber
        if (fragment.pageNumber > fragment.lastPage) fragment.lastPage = fragment.pageNumber
        fragment.webView?.evaluateOnUiThread("Requester.onSuccessResponse(" + JSONObject.quote(url) + "," + jsonLiteral(response) + ")")
        fragment.webView?.resetPull()
        fragment.setLoading(false)
        // Pull-to-refresh is intercepted unless the new or the previous page is 1: going from 2 to
        // 3 intercepts, and going from 2 to 1 does not.
        fragment.webView?.setShouldInterceptPullToRefresh(fragment.pageNumber != 1 && fragment.pageIndex != 1)

        // A known parent thread with page 1 loaded overrides the setting above and switches
        // pulling to parent-thread mode.
        if (fragment.pendingThread != null && fragment.originalPage == 1) {
            fragment.webView?.setShouldInterceptPullToRefresh(true)
            fragment.webView?.setPull2ParentThreadMode(true)
            fragment.binding.pull2refresh?.pullMode = 1
        } else {
            fragment.webView?.setPull2ParentThreadMode(false)
            fragment.binding.pull2refresh?.pullMode = 0
        }
        fragment.pendingRefresh = true
    }

    private fun applyErrorResponse(fragment: ThreadPageFragment, url: String, response: String) {
        fragment.webView?.evaluateOnUiThread("Requester.onErrorResponse(" + JSONObject.quote(url) + "," + jsonLiteral(response) + ")")
        fragment.setLoading(false)
    }

    /**
     * An object body is re-serialised as a JSON object literal, and anything else, including
     * arrays and exception messages, becomes a quoted string.
     */
    private fun jsonLiteral(response: String): String =
        try {
            JSONObject(response).toString()
        } catch (e: JSONException) {
            JSONObject.quote(response)
        }
}
