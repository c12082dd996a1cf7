/*
 * Applies a like or dislike result: it stores the updated thread, passes the choice and both
 * counts to the page's JavaScript callback, then tints the matching nav icon.
 */
package com.galteren.app.activity

import androidx.core.content.ContextCompat
import com.galteren.app.R
import com.galteren.app.obj.Thread

internal fun ThreadPageFragment.likeState(thread: Thread, isLike: Boolean) {
    updateThread(thread)
    webView?.evaluateOnUiThread("APP.like_dislike_callback(" + isLike + "," + thread.like_count + "," + thread.dislike_count + ")")

    if (isLike) {
        binding.navLikeImage?.setColorFilter(ContextCompat.getColor(masterActivity!!, R.color.theme_yellow))
    } else {
        binding.navDislikeImage?.setColorFilter(ContextCompat.getColor(masterActivity!!, R.color.member_action_tint))
    }
}
