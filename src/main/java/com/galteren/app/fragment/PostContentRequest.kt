/*
 * Off the UI thread, fetches one post as raw JSON through ThreadApi.fetchPost, with threadId
 * parsed as an Int. It passes the unparsed text to PostContentResultOnUi, or drops it if the
 * fragment has no context.
 */
package com.galteren.app.fragment

import com.galteren.app.api.ThreadApi
import com.galteren.app.runOnUiThread2

class PostContentRequest(
    private val fragment: ThreadWebFragment,
    private val threadId: String,
    private val postId: String,
    private val url: String
) : () -> Unit {

    override fun invoke() {
        val rawJson = ThreadApi(fragment.context).fetchPost(
            threadId.toInt(),
            postId
        )
        fragment.context?.let {
            runOnUiThread2(
                it,
                PostContentResultOnUi(
                    fragment,
                    rawJson,
                    url
                )
            )
        }
    }
}
