/*
 * Sends a like for a post on the calling thread. The result then goes to the page's
 * APP.upvote_downvote_callback on the UI thread, provided the fragment still has an activity and a
 * context.
 */
package com.galteren.app.activity

import com.galteren.app.runOnUiThread2
import com.galteren.app.showToastSafely
import com.galteren.app.api.ThreadApi

internal class VoteTask(
    private val fragment: ThreadPageFragment,
    private val threadId: String,
    private val postId: String
) : () -> Unit {
    override fun invoke() {
        val likePost = ThreadApi(fragment.context).likePost(threadId.toInt(), postId)
        if (fragment.activity != null) {
            val context = fragment.context
            if (context != null) {
                // On success the callback gets the post id, true, and the new vote score, like
                // count and dislike count. On failure the error message is toasted, and the
                // callback gets false with 'x' in every other value.
                context.runOnUiThread2 { ctx ->
                    if (likePost.success == 1) {
                        val webView = ThreadPageFragment.getWebView(fragment)
                        webView?.evaluateOnUiThread("APP.upvote_downvote_callback('${likePost.response.post.post_id}',true,${likePost.response.post.vote_score},${likePost.response.post.like_count},${likePost.response.post.dislike_count})")
                    } else {
                        ctx.showToastSafely(likePost.error_message)
                        val webView2 = ThreadPageFragment.getWebView(fragment)
                        webView2?.evaluateOnUiThread("APP.upvote_downvote_callback('x',false,'x','x','x')")
                    }
                }
            }
        }
    }
}
