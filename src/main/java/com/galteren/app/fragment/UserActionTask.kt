/*
 * Unblocks one user through UserApi; the call's result is not read and nothing in the UI is
 * updated.
 */
package com.galteren.app.fragment

import com.galteren.app.api.UserApi

class UserActionTask(
    val fragment: ThreadWebFragment,
    val userId: String
) : () -> Unit {
    override fun invoke() {
        UserApi(fragment.context).unblockUser(userId)
    }
}
