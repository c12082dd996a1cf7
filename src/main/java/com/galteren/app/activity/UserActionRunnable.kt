/*
 * Unblocks the given user through a UserApi built from the fragment's context.
 */
package com.galteren.app.activity

import com.galteren.app.api.UserApi

internal class UserActionRunnable(
    private val fragment: ThreadPageFragment,
    private val userId: String
) : Function0<Unit> {
    override fun invoke() {
        UserApi(fragment.context).unblockUser(userId)
    }
}
