/*
 * Sends a vote for one post through likePost, then, via runOnUiThread2, reports the outcome to the
 * page through APP.upvote_downvote_callback and shows a toast on failure.
 */
package com.galteren.app.fragment

import com.galteren.app.api.ThreadApi
import com.galteren.app.runOnUiThread2
import com.galteren.app.showToastSafely

class VoteTask(
    private val fragment: ThreadWebFragment,
    private val threadId: String, private val postId: String
) : () -> Unit {
    override fun invoke() {
        // toInt throws NumberFormatException if threadId is not numeric; postId is passed as is.
        val json = ThreadApi(fragment.context).likePost(threadId.toInt(), postId)
        fragment.context?.runOnUiThread2 { c ->
            if (json.success == 1) {
                fragment.getWebViewOf()?.evaluateOnUiThread(
                    "APP.upvote_downvote_callback('${json.response.post.post_id}',true," +
                            "${json.response.post.vote_score},${json.response.post.like_count}," +
                            "${json.response.post.dislike_count})"
                )
            } else {
                c.showToastSafely(json.error_message)
                // The failure call passes false and 'x' placeholders where the success call passes
                // the post id, score and like and dislike counts.
                fragment.getWebViewOf()
                    ?.evaluateOnUiThread("APP.upvote_downvote_callback('x',false,'x','x','x')")
            }
        }
    }
}
