/*
 * Opens the post editor as a new post prefilled with the fetched BBCode, switching from the thread
 * fragment through the master activity. It takes the current thread as parent, along with that
 * thread's title and category. Nothing happens if masterActivity is null, and fragment.thread must
 * be non-null.
 */
package com.galteren.app.fragment

import android.content.Context
import com.galteren.app.activity.CreatePostFragment
import com.galteren.app.obj.json.BBCodeJson

class ReplyWithBbcodeOnUi(
    private val fragment: ThreadWebFragment,
    private val response: BBCodeJson
) : (Context) -> Unit {

    override fun invoke(context: Context) {
        val activity = fragment.masterActivity
        if (activity != null) {
            activity.setFragmentFrom(
                fragment.threadFragment,
                CreatePostFragment.newInstance(
                    CreatePostFragment.NEW_POST,
                    bbcode = response.response.post.bbcode,
                    parentThreadId = fragment.thread!!.thread_id,
                    title = fragment.thread!!.title,
                    catId = fragment.thread!!.cat_id
                )
            )
        }
    }
}
