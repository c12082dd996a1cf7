package com.galteren.app.activity

import com.galteren.app.api.ThreadApi
import com.galteren.app.runOnUiThread2

/** Fetches a single post and hands the result to PostFetchCallback on the UI thread. */
class PostFetcher(private val fragment: ThreadPageFragment, private val threadId: String, private val postId: String, private val url: String) : () -> Unit {
    /**
     * Runs off the UI thread with no try, so a non-numeric threadId throws to the caller.
     */
    override fun invoke() {
        val response = ThreadApi(fragment.context).fetchPost(threadId.toInt(), postId)
        // A null context drops the result.
        fragment.context?.runOnUiThread2(PostFetchCallback(fragment, response, url))
    }
}
