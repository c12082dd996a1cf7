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
            activity.transitionFragment(
                fragment.threadFragment,
                CreatePostFragment.createArgs(
                    CreatePostFragment.defaultIndex,
                    content = response.response.post.bbcode,
                    threadId = fragment.thread!!.thread_id,
                    threadTitle = fragment.thread!!.title,
                    catId = fragment.thread!!.cat_id
                )
            )
        }
    }
}
