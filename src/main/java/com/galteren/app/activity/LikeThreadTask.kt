package com.galteren.app.activity

import com.galteren.app.api.ThreadApi
import com.galteren.app.runOnUiThread2

/** Likes a thread via the API and hands the result to LikeResultCallback on the UI thread. */
class LikeThreadTask(private val fragment: ThreadPageFragment, private val threadId: String) : () -> Unit {
    override fun invoke() {
        val response = ThreadApi(fragment.context).likeThread(threadId.toInt())
        // Skips the callback once the fragment has left its activity.
        if (fragment.activity != null) {
            fragment.context?.runOnUiThread2(LikeResultCallback(response, fragment))
        }
    }
}
