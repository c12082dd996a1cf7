/*
 * Off the UI thread, fetches the BBCode of the current thread's first post and, when success == 1,
 * opens the reply screen through ReplyWithBbcodeOnUi. fragment.thread must be set beforehand; a
 * failed response or a missing context posts nothing.
 */
package com.galteren.app.fragment

import com.galteren.app.api.ThreadApi
import com.galteren.app.runOnUiThread2

class FetchBbcodeRequest(
    private val fragment: ThreadWebFragment
) : () -> Unit {

    override fun invoke() {
        val response = ThreadApi(fragment.context).fetchBbcode(
            fragment.thread!!.thread_id,
            fragment.thread!!.first_post_id.toString()
        )
        if (response.success == 1) {
            fragment.context?.let {
                runOnUiThread2(
                    it,
                    ReplyWithBbcodeOnUi(fragment, response)
                )
            }
        }
    }
}
