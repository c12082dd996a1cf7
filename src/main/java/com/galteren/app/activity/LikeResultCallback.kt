/*
 * Applies a like result fetched off the UI thread: success refreshes the fragment's thread, passes
 * the new counts to the page script and tints the like icon; failure shows the server message and
 * passes 'x' placeholders.
 */
package com.galteren.app.activity

import android.content.Context
import androidx.core.content.ContextCompat
import com.galteren.app.R
import com.galteren.app.obj.json.LikeJson
import com.galteren.app.showToastSafely

/** Called on main thread after like completes. Updates UI and notifies WebView JS. */
class LikeResultCallback(private val response: LikeJson, private val fragment: ThreadPageFragment) : (Context) -> Unit {
    override fun invoke(ctx: Context) {
        if (response.success == 1) {
            fragment.updateThread(response.response.thread)
            // The counts go into the script as bare numbers, so 5 likes and 2 dislikes give
            // APP.like_dislike_callback(true,5,2).
            fragment.webView?.evaluateOnUiThread("APP.like_dislike_callback(true," + response.response.thread.like_count + "," + response.response.thread.dislike_count + ")")
            fragment.binding.navLikeImage?.setColorFilter(ContextCompat.getColor(fragment.masterActivity!!, R.color.theme_yellow))
        } else {
            showToastSafely(ctx, response.error_message)
            fragment.webView?.evaluateOnUiThread("APP.like_dislike_callback('x','x','x')")
        }
    }
}
