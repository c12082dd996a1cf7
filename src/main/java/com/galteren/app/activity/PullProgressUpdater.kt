/*
 * Tracks a pull at the top of the page. It fades and scales the refresh indicator by the pull
 * percentage and keeps it 96 dp above the web view's current offset. Past the threshold it shows
 * the text only when the page opened at page 1 with a pending thread.
 */
package com.galteren.app.activity

import android.content.Context
import com.galteren.app.intDpToPx

/**
 * 更新下拉動畫進度
 */
internal class PullProgressUpdater(
    private val page: ThreadPageFragment,
    private val percentage: Double,
    private val passedThreshold: Boolean
) : (Context) -> Unit {
    override fun invoke(p1: Context) {
        val shouldReload = page.originalPage == 1 && page.pendingThread != null
        try {
            page.binding.pull2refreshContainer?.alpha = percentage.toFloat()
            page.binding.pull2refreshContainer?.translationY =
                -page.context!!.intDpToPx(96).toFloat() + page.webview!!.translationY
            page.binding.pull2refresh?.scaleLayout(percentage)
            if (passedThreshold) {
                if (shouldReload) {
                    page.binding.pull2refresh?.showText()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
