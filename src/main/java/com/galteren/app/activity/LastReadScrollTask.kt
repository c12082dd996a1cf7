/*
 * Switches the page to another thread, restoring that thread's saved page and last-read marker. It
 * then slides and fades the web view out and rebuilds the thread view when the animation ends.
 */
package com.galteren.app.activity

import android.content.Context
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.galteren.app.Utils
import com.galteren.app.intDpToPx

/**
 * 切換到另一個主題，並從上次閱讀的頁數開始
 */
internal class LastReadScrollTask(
    private val threadId: Int,
    private val page: ThreadPageFragment
) : (Context) -> Unit {
    override fun invoke(p1: Context) {
        val lastRead = Utils.getLastRead(threadId)
        // Without a saved entry, the page number, original page and last page keep their current
        // values.
        if (lastRead != null) {
            page.pageNumber = lastRead.page.toInt()
            if (lastRead.last_read != null) {
                page.lastRead = lastRead.last_read
            }
            page.originalPage = page.pageNumber
            page.lastPage = page.pageNumber
        }
        // The old ID is read before threadId is replaced so the slide direction can compare the
        // old and new IDs.
        val currentThreadId = page.threadId!!
        page.setThread(null)
        page.threadId = threadId
        page.binding.pull2refreshContainer?.alpha = 0f
        page.binding.bottomChildThreadCardContainer?.visibility = View.GONE
        // A higher new ID slides the view up by its height, and a lower or equal ID slides it
        // down. setupThreadView runs only after the 300 ms fade.
        page.webview!!.animate()
            .translationY(page.requireContext().intDpToPx(if (threadId > currentThreadId) -page.webview!!.height else page.webview!!.height).toFloat())
            .alpha(0f)
            .setDuration(300L)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction { page.setupThreadView() }
    }
}
