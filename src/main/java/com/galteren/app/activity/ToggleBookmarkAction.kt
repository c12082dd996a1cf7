/*
 * Bookmark action run as a plain function: signed-in users go through userBookmark and others
 * through bookmark, using the thread's id or else the fragment's threadId.
 */
package com.galteren.app.activity

import android.view.View
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.setNavItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ToggleBookmarkAction(
    private val fragment: ThreadPageFragment,
    private val view: View
) : Function0<Unit> {
    override fun invoke() {
        if (Utils.isUser()) {
            val json = Utils.userBookmark(fragment.thread?.thread_id ?: fragment.threadId!!)

            // A success of 0 reverts the local flag and star icon, but only while the fragment
            // still has a context and a thread and is not detached.
            if (json != null && json.success == 0 && fragment.context != null && fragment.thread != null && !fragment.isDetached) {
                fragment.thread!!.is_bookmarked = false
                view.setNavItem(R.drawable.ic_star_border_white_24dp)
                CoroutineScope(Dispatchers.Main).launch { fragment.bookmarkError(json) }
            }
        } else Utils.bookmark(fragment.thread?.thread_id ?: fragment.threadId!!)
    }
}
