/*
 * Reports a thread like or dislike result to the web page on the UI thread. On success it updates
 * threadFragment with the returned thread and calls APP.like_dislike_callback; for example, 12
 * likes and 3 dislikes give (false,12,3). On failure it toasts the error and passes 'x' for all
 * three arguments.
 */
package com.galteren.app.fragment

import android.content.Context
import com.galteren.app.obj.json.LikeJson
import com.galteren.app.showToastSafely

class LikeResultOnUi(
    private val response: LikeJson,
    private val fragment: ThreadWebFragment
) : (Context) -> Unit {

    override fun invoke(context: Context) {
        if (response.success == 1) {
            fragment.threadFragment.onThreadLoaded(response.response.thread)
            fragment.webView?.evaluateOnUiThread(
                "APP.like_dislike_callback(" +
                        "false," +
                        response.response.thread.like_count + "," +
                        response.response.thread.dislike_count + ")"
            )
        } else {
            showToastSafely(context, response.error_message)
            fragment.webView?.evaluateOnUiThread(
                "APP.like_dislike_callback('x','x','x')"
            )
        }
    }
}
