/*
 * Callback form of the same hiding step for the pull-to-child hint text and the continuation card,
 * with exceptions printed.
 */
package com.galteren.app.activity

import android.content.Context
import android.view.View

/**
 * 隱藏 pull2child 動畫及延續主題卡片
 */
internal class HidePlaceholderTask(private val page: ThreadPageFragment) : (Context) -> Unit {
    override fun invoke(context: Context) {
        try {
            page.binding.pull2child?.hideText()
            // GONE lets ShowReleaseHintTask show the card again and reset pullMode on the next
            // pull.
            page.binding.bottomChildThreadCardContainer?.visibility = View.GONE
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
