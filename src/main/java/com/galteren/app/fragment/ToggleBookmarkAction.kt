/*
 * Bookmarks a thread. Logged-in users go through Utils.userBookmark and others through
 * Utils.bookmark.
 */
package com.galteren.app.fragment

import com.galteren.app.runOnUiThread2
import com.galteren.app.Utils
import com.galteren.app.obj.Thread

class ToggleBookmarkAction(private val item: Thread, private val fragment: ThreadListFragment) : () -> Unit {

    override fun invoke() {
        if (Utils.isUser()) {
            val result = Utils.userBookmark(item.thread_id)
            // A null result is ignored. Only success 0 posts the error toast, and only when the
            // fragment has a context.
            if (result != null && result.success == 0) {
                fragment.context?.runOnUiThread2(BookmarkErrorToast(result))
            }
        } else {
            Utils.bookmark(item.thread_id)
        }
    }

}
