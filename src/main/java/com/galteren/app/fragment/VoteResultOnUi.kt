/*
 * Reports a post vote result to the web page on the UI thread. On success it calls
 * APP.upvote_downvote_callback; for example, post 7 with score 2, 5 likes and 3 dislikes gives
 * ('7',false,2,5,3). On failure it toasts the error and sends 'x' placeholders, keeping false in
 * second place.
 */
package com.galteren.app.fragment

import android.content.Context
import com.galteren.app.obj.json.VoteJson
import com.galteren.app.showToastSafely

class VoteResultOnUi(
    private val response: VoteJson,
    private val fragment: ThreadWebFragment
) : (Context) -> Unit {

    override fun invoke(context: Context) {
        if (response.success == 1) {
            fragment.webView?.evaluateOnUiThread(
                "APP.upvote_downvote_callback(" +
                        "'${response.response.post.post_id}'," +
                        "false," +
                        "${response.response.post.vote_score}," +
                        "${response.response.post.like_count}," +
                        "${response.response.post.dislike_count})"
            )
        } else {
            showToastSafely(context, response.error_message)
            fragment.webView?.evaluateOnUiThread(
                "APP.upvote_downvote_callback('x',false,'x','x','x')"
            )
        }
    }
}
