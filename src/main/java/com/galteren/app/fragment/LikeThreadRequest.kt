/*
 * Off the UI thread, sends a dislike for the thread through ThreadApi.dislikeThread, with threadId
 * parsed as an Int. It posts the result to LikeResultOnUi only if the fragment still has a
 * context.
 */
package com.galteren.app.fragment

import com.galteren.app.api.ThreadApi
import com.galteren.app.runOnUiThread2

class LikeThreadRequest(
    private val fragment: ThreadWebFragment,
    private val threadId: String
) : () -> Unit {

    override fun invoke() {
        val response = ThreadApi(fragment.context).dislikeThread(threadId.toInt())
        fragment.context?.let {
            runOnUiThread2(
                it,
                LikeResultOnUi(response, fragment)
            )
        }
    }
}
