/*
 * Handles a jump chosen in the jump-to-reply dialog. It logs the jump for analytics, closes the
 * dialog, points the page trackers at the target page, reloads posts aimed at the chosen reply,
 * and closes every drawer.
 */
package com.galteren.app.activity

import androidx.appcompat.app.AlertDialog
import com.galteren.app.AppController
import com.galteren.app.utils.AnalyticsTracker
import com.galteren.app.views.JumpToReplyDialog

class SortChoiceListener(
    private val fragment: ThreadPageFragment,
    private val dialog: AlertDialog
) : JumpToReplyDialog.JumpCallback {
    override fun onJump(targetPage: Int, targetReplyIndex: Int) {
        val currentThread = fragment.thread
        // Without a loaded thread there is no title or id to log, so only the analytics call is
        // skipped and the jump still happens.
        if (currentThread != null) {
            AppController.analyticsTracker.logJumpToPost(
                AnalyticsTracker.ClickOrigin.ThreadStraight,
                currentThread.title,
                currentThread.thread_id,
                targetPage
            )
        }
        dialog.dismiss()
        fragment.pageNumber = targetPage
        fragment.originalPage = fragment.pageNumber
        fragment.lastPage = fragment.pageNumber
        // lastRead is passed through unchanged with the reply index; for example, page 3 and reply
        // 5 loads page 3 and targets reply 5.
        fragment.loadPost(fragment.lastRead, targetReplyIndex)
        fragment.binding.drawerLayout?.closeDrawers()
    }
}
