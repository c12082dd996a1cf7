/*
 * Pins a reply in the fragment's current thread. On success the pinned post is serialized with
 * Gson and passed to showPinPost; otherwise a toast shows the API's error message or a fixed
 * fallback text.
 */
package com.galteren.app.fragment

import android.content.Context
import com.google.gson.Gson
import com.galteren.app.api.ThreadApi
import com.galteren.app.showToastSafely

class PinReplyTask(
    private val fragment: ThreadWebFragment, private val postId: String,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val json = ThreadApi(fragment.context).pinReply(fragment.thread!!.thread_id.toString(), postId)
        if (json.success == 1) {
            // response!! throws if a success reply carries no response body.
            val data = Gson().toJson(json.response!!.pinned_post)
            if (data?.isNotEmpty() == true) {
                fragment.showPinPost(data)
            }
        } else {
            context.showToastSafely(json.error_message ?: "無法置頂回覆，請稍候再試")
        }
    }
}
