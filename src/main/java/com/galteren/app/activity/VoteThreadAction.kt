/*
 * Sends a post reaction request on the calling thread and, if the fragment is still attached,
 * reports the result to the page script on the UI thread. On success it passes the post id, false,
 * and the new vote score, like count and dislike count. On failure it shows the error and sends
 * 'x' placeholders.
 */
package com.galteren.app.activity

import com.galteren.app.runOnUiThread2
import com.galteren.app.showToastSafely
import com.galteren.app.api.ThreadApi

class VoteThreadAction(private val fragment: ThreadPageFragment, private val threadId: String, private val postId: String) : () -> Unit {
    override fun invoke() {
        val api = ThreadApi(fragment.context)
        // threadId must parse as an integer, while postId is sent as given.
        val postRes = api.dislikePost(threadId.toInt(), postId)
        if (fragment.activity != null && fragment.context != null) {
            fragment.context!!.runOnUiThread2 { context ->
                if (postRes.success == 1) {
                    // post_id is wrapped in single quotes in the script, and the numbers are
                    // inserted bare.
                    fragment.getWebView()?.evaluateOnUiThread("APP.upvote_downvote_callback('" + postRes.response.post.post_id + "'," + false + "," + postRes.response.post.vote_score + "," + postRes.response.post.like_count + "," + postRes.response.post.dislike_count + ")")
                } else {
                    context.showToastSafely(postRes.error_message)
                    fragment.getWebView()?.evaluateOnUiThread("APP.upvote_downvote_callback('x'," + false + ",'x','x','x')")
                }
            }
        }
    }
}
