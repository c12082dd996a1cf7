/*
 * Off the UI thread, asks UserApi to hide the user, then passes the response to
 * BlockUserResultOnUi on the UI thread through runOnUiThread2 with the dialog's context.
 */
package com.galteren.app.fragment

import android.content.Context
import com.galteren.app.api.UserApi
import com.galteren.app.runOnUiThread2

class BlockUserRequest(
    private val fragment: ThreadWebFragment,
    private val userId: String,
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        val response = UserApi(fragment.context).hideUser(userId)
        runOnUiThread2(context, BlockUserResultOnUi(response, fragment, userId))
    }
}
