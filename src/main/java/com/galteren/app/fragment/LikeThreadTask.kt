/*
 * Sends a like for a thread, then, through runOnUiThread2, updates the thread fragment with the
 * returned thread and reports the outcome to the page's JavaScript via APP.like_dislike_callback.
 */
package com.galteren.app.fragment

import com.galteren.app.api.ThreadApi
import com.galteren.app.runOnUiThread2
import com.galteren.app.showToastSafely

class LikeThreadTask(
    private val fragment: ThreadWebFragment,
    private val threadId: String
) : () -> Unit {
    override fun invoke() {
        // toInt throws NumberFormatException if threadId is not numeric.
        val json = ThreadApi(fragment.context).likeThread(threadId.toInt())
        fragment.context?.runOnUiThread2 { c ->
            if (json.success == 1) {
                fragment.threadFragment.onThreadLoaded(json.response.thread)
                fragment.getWebViewOf()
                    ?.evaluateOnUiThread("APP.like_dislike_callback(true,${json.response.thread.like_count},${json.response.thread.dislike_count})")
            } else {
                c.showToastSafely(json.error_message)
                // On failure every callback argument is the literal 'x' in place of the flag and
                // counts.
                fragment.getWebViewOf()
                    ?.evaluateOnUiThread("APP.like_dislike_callback('x','x','x')")
            }
        }
    }
}
