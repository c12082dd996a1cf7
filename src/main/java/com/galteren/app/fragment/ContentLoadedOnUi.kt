/*
 * Handles a loaded thread page on the UI thread. On success it rebuilds fragment.thread from the
 * response, saves history, and for a signed-in user refreshes the bookmark flag, the cached user
 * and the notification count. It then tells threadFragment the thread loaded and passes the raw
 * page JSON to Requester.onSuccessResponse. A failed response, or an exception before any thread
 * exists, sends the same JSON to Requester.onErrorResponse instead.
 */
package com.galteren.app.fragment

import android.content.Context
import com.galteren.app.AppController
import com.galteren.app.Utils
import com.galteren.app.obj.Thread
import com.galteren.app.obj.json.ContentJson
import com.galteren.app.utils.AppSettings

class ContentLoadedOnUi(
    private val response: ContentJson,
    private val fragment: ThreadWebFragment,
    private val url: String,
    private val content: String
) : (Context) -> Unit {

    override fun invoke(context: Context) {
        if (response.success == 1) {
            try {
                // Arguments are positional, so their order must match the Thread constructor;
                // swapping two fields of the same type would compile but mislabel data.
                fragment.thread = Thread(
                    response.response.thread_id,
                    response.response.cat_id,
                    response.response.sub_cat_id,
                    response.response.title,
                    response.response.user_id,
                    response.response.user_nickname,
                    response.response.user_gender,
                    response.response.no_of_reply,
                    response.response.like_count,
                    response.response.dislike_count,
                    response.response.create_time,
                    response.response.last_reply_time,
                    response.response.status,
                    response.response.last_reply_user_id,
                    response.response.first_post_id,
                    response.response.last_post_id,
                    response.response.total_page,
                    response.response.is_adu,
                    response.response.category,
                    response.response.sub_category,
                    response.response.is_bookmarked,
                    response.response.last_read,
                    response.response.user,
                    response.response.is_hot,
                    response.response.is_growth,
                    response.response.is_highlight_sub_cat,
                    response.response.timeString,
                    response.response.readLater,
                    response.response.remark,
                    response.response.is_replied,
                    response.response.last_replied,
                    response.response.adv_index,
                    response.response.unread_count,
                    response.response.acf,
                    response.response.display_vote,
                    response.response.vote_status,
                    response.response.allow_create_child_thread
                )
                fragment.threadFragment.saveHistory()
                fragment.showContinueThread = response.response.allow_create_child_thread
                if (Utils.isUser()) {
                    fragment.thread!!.is_bookmarked = response.response.is_bookmarked
                    // me may be absent; the cached user and the notification count change only
                    // when it is present.
                    if (response.response.me != null) {
                        AppController.me = response.response.me
                        AppSettings.setNotificationCount(response.response.me.meta_data.notify_count)
                    }
                }
            } catch (e: Exception) {
                // If an earlier load already set fragment.thread, an exception here keeps that
                // older thread, and the page still loads with it.
                e.printStackTrace()
                // Only a failure before the thread was built stops the page.
                if (fragment.thread == null) return reportError()
            }
            fragment.threadFragment.onThreadLoaded(fragment.thread!!)
            // content is spliced in as a raw JavaScript expression, so it must be the unmodified
            // JSON text; url a/b gives Requester.onSuccessResponse('a/b',{...}).
            fragment.webView?.evaluateOnUiThread(
                "Requester.onSuccess" +
                        "Response(" +
                        "'$url'," +
                        content +
                        ")"
            )
        } else {
            reportError()
        }
    }

    /**
     * Used by both the failed response and the catch block, with the same url and content.
     */
    private fun reportError() {
        fragment.webView?.evaluateOnUiThread(
            "Requester.onError" +
                    "Response(" +
                    "'$url'," +
                    content +
                    ")"
        )
    }
}
