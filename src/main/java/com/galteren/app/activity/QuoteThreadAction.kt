/*
 * Fetches the BBCode of the current thread's first post on the calling thread. On success it opens
 * a new-post editor prefilled with that text and the thread's category, id and title. A failed
 * fetch changes nothing on screen.
 */
package com.galteren.app.activity

import com.galteren.app.api.ThreadApi

class QuoteThreadAction(private val fragment: ThreadPageFragment) : () -> Unit {
    override fun invoke() {
        val api = ThreadApi(fragment.context)
        // thread must already be loaded, or the !! throws before the request is sent.
        val currentThread = fragment.thread!!
        val rawRes = api.fetchBbcode(currentThread.thread_id, currentThread.first_post_id.toString())
        
        if (rawRes.success == 1) {
            fragment.getMasterActivity()?.setFragmentFrom(fragment, CreatePostFragment.newInstance(
                CreatePostFragment.NEW_POST, catId = currentThread.cat_id,
                bbcode = rawRes.response.post.bbcode, parentThreadId = currentThread.thread_id,
                title = currentThread.title))
        }
    }
}
