package com.galteren.app.activity

import com.galteren.app.UiHelper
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
                UiHelper.runOnUiThread(context) { ctx ->
                    if (likePost.getSuccess() == 1) {
                        val webView = ThreadPageFragment.getWebView(fragment)
                        webView?.evaluateOnUiThread("APP.upvote_downvote_callback('${likePost.response.post.getPost_id()}',true,${likePost.response.post.getVote_score()},${likePost.response.post.getLike_count()},${likePost.response.post.getDislike_count()})")
                    } else {
                        UiHelper.showToastSafely(ctx, likePost.error_message)
                        val webView2 = ThreadPageFragment.getWebView(fragment)
                        webView2?.evaluateOnUiThread("APP.upvote_downvote_callback('x',false,'x','x','x')")
                    }
                }
            }
        }
    }
}
