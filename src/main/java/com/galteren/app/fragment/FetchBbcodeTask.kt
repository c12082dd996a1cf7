/*
 * Fetches the BBCode of one post in the fragment's current thread. When the API reports success 1,
 * it opens a CreatePostFragment in NEW_POST mode from the thread fragment. That fragment is
 * prefilled with the BBCode and the thread's category, id and title.
 */
package com.galteren.app.fragment

import com.galteren.app.activity.CreatePostFragment
import com.galteren.app.api.ThreadApi
import com.galteren.app.runOnUiThread2

class FetchBbcodeTask(
    private val fragment: ThreadWebFragment,
    private val postId: String
) : () -> Unit {
    override fun invoke() {
        // thread!! throws if the fragment has no thread loaded. Any success value other than 1
        // opens nothing and shows no message.
        val json = ThreadApi(fragment.context).fetchBbcode(fragment.thread!!.thread_id, postId)
        if (json.success == 1) {
            fragment.context?.runOnUiThread2 {
                fragment.masterActivity?.setFragmentFrom(
                    fragment.threadFragment,
                    CreatePostFragment.newInstance(
                        CreatePostFragment.NEW_POST,
                        catId = fragment.thread!!.cat_id,
                        bbcode = json.response.post.bbcode,
                        parentThreadId = fragment.thread!!.thread_id,
                        title = fragment.thread!!.title
                    )
                )
            }
        }
    }
}
