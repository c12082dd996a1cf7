/*
 * Off the UI thread, sends a dislike for one post through ThreadApi.dislikePost, with threadId
 * parsed as an Int. It posts the result to VoteResultOnUi only if the fragment still has a
 * context.
 */
package com.galteren.app.fragment

import com.galteren.app.api.ThreadApi
import com.galteren.app.runOnUiThread2

class VotePostRequest(
    private val fragment: ThreadWebFragment,
    private val threadId: String,
    private val postId: String
) : () -> Unit {

    override fun invoke() {
        val response = ThreadApi(fragment.context).dislikePost(
            threadId.toInt(),
            postId
        )
        fragment.context?.let {
            runOnUiThread2(
                it,
                VoteResultOnUi(response, fragment)
            )
        }
    }
}
