/*
 * Runs when a top pull is released and animates the refresh indicator back to translation 0 over
 * 200 ms.
 */
package com.galteren.app.activity

import android.content.Context
import android.view.animation.AccelerateDecelerateInterpolator

/**
 * 恢復預設狀態並重新載入網頁
 */
internal class RefreshAnimationTask(
    private val page: ThreadPageFragment
) : (Context) -> Unit {
    override fun invoke(p1: Context) {
        val should_reload =
            (page.originalPage == 1 && page.pendingThread != null)
        val animator = page.binding.pull2refreshContainer?.animate()
            ?.setInterpolator(AccelerateDecelerateInterpolator())
            ?.setDuration(200)
        // This is the same condition as in PullProgressUpdater. When it holds, the indicator fades
        // out and the pending thread is loaded. Otherwise the refresh_controller_triggered script
        // runs.
        if (should_reload) {
            // 重新載入網頁
            page.binding.pull2refresh?.hideText()
            animator?.translationY(0f)?.alpha(0f)
            try {
                page.reloadPage(page.pendingThread!!.thread_id)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } else {
            animator?.translationY(0f)
            page.webview?.evaluateOnUiThread("APP.refresh_controller_triggered()")
        }
        // The animator is built first and started last, after the chosen branch has added its
        // properties.
        animator?.start()
    }
}
