/*
 * Sends a thread reaction request on the calling thread and, if the fragment is still attached,
 * applies the result on the UI thread. On success it stores the returned thread, passes false with
 * the new like and dislike counts to the page script, and tints the dislike icon. On failure it
 * shows the error and sends 'x' placeholders so the page can reset.
 */
package com.galteren.app.activity

import androidx.core.content.ContextCompat
import com.galteren.app.R
import com.galteren.app.runOnUiThread2
import com.galteren.app.showToastSafely
import com.galteren.app.api.ThreadApi

class LikeThreadAction(private val fragment: ThreadPageFragment, private val threadId: String) : () -> Unit {
    override fun invoke() {
        val api = ThreadApi(fragment.context)
        // threadId must parse as an integer, or toInt throws NumberFormatException (for example,
        // for "abc").
        val threadRes = api.dislikeThread(threadId.toInt())
        // The reply can arrive after the fragment is detached, so the UI step is skipped rather
        // than dereferencing a null context.
        if (fragment.activity != null && fragment.context != null) {
            fragment.context!!.runOnUiThread2 { context ->
                if (threadRes.success == 1) {
                    fragment.updateThread(threadRes.response.thread)
                    fragment.getWebView()?.evaluateOnUiThread("APP.like_dislike_callback(" + false + "," + threadRes.response.thread.like_count + "," + threadRes.response.thread.dislike_count + ")")
                    fragment.binding.navDislikeImage?.setColorFilter(ContextCompat.getColor(fragment.getMasterActivity()!!, R.color.member_action_tint))
                } else {
                    context.showToastSafely(threadRes.error_message)
                    fragment.getWebView()?.evaluateOnUiThread("APP.like_dislike_callback('x','x','x')")
                }
            }
        }
    }
}
