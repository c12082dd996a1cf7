package com.galteren.app.fragment

import android.content.Context
import com.galteren.app.activity.ProfileActivity
import com.galteren.app.obj.json.ProfileJson

/**
 * Updates the hosting ProfileActivity from a loaded profile. It does nothing unless the parent
 * exists, N0() holds and success is 1.
 */
class ProfileUserUpdater(private val fragment: ThreadListFragment, private val user: ProfileJson) : (Context) -> Unit {
    override fun invoke(runOnUiThread: Context) {
        val parent = fragment.d0()
        if (parent != null && parent.N0() && user.success == 1) {
            val grandParent = parent.d0()
            if (grandParent is ProfileActivity) {
                // For nickname "abc" and userIdOf 123, the title is "abc (#123)".
                grandParent.setToolbarTitle(user.response.user.nickname + " (#" + fragment.userIdOf + ")")
                grandParent.bindUser(user.response.user)
            }
        }
    }
}
