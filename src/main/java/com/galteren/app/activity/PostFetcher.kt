package com.galteren.app.activity

import com.galteren.app.api.ThreadApi
import com.galteren.app.runOnUiThread2

/** Fetches a single post and hands the result to PostFetchCallback on the UI thread. */
class PostFetcher(private val fragment: ThreadPageFragment, private val threadId: String, private val postId: String, private val url: String) : () -> Unit {
    /**
     * Runs off the UI thread. A non-numeric threadId gives an empty response, which
     * PostFetchCallback reports as an error.
     */
    override fun invoke() {
        val response = threadId.toIntOrNull()?.let { ThreadApi(fragment.context).fetchPost(it, postId) } ?: ""
        // A null context drops the result.
        fragment.context?.runOnUiThread2(PostFetchCallback(fragment, response, url))
    }
}
