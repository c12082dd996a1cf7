package com.galteren.app.fragment

import android.content.Context
import com.galteren.app.activity.ProfileFragment
import com.galteren.app.obj.json.ProfileJson

/**
 * Updates the hosting ProfileFragment from a loaded profile. It does nothing unless the parent
 * exists, is added and success is 1.
 */
class ProfileUserUpdater(private val fragment: ThreadListFragment, private val user: ProfileJson) : (Context) -> Unit {
    override fun invoke(runOnUiThread: Context) {
        val parent = fragment.parentFragment
        if (parent != null && parent.isAdded && user.success == 1) {
            val grandParent = parent.parentFragment
            if (grandParent is ProfileFragment) {
                // For nickname "abc" and userId 123, the title is "abc (#123)".
                grandParent.setToolbarTitle(user.response.user.nickname + " (#" + fragment.userId + ")")
                grandParent.bindUser(user.response.user)
            }
        }
    }
}
