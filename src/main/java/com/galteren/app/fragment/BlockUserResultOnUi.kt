/*
 * Applies a block result on the UI thread. When success == 1, it marks the user as blocked in the
 * pager adapter, which is skipped if the adapter is null; otherwise it toasts the server's error
 * message.
 */
package com.galteren.app.fragment

import android.content.Context
import com.galteren.app.obj.json.GeneralJson
import com.galteren.app.showToastSafely

class BlockUserResultOnUi(
    private val response: GeneralJson,
    private val fragment: ThreadWebFragment,
    private val userId: String
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        if (response.success == 1) {
            fragment.threadFragment.pagerAdapter?.setUserBlocked(userId, true)
        } else {
            showToastSafely(context, response.error_message)
        }
    }
}
