/*
 * Suspending form of the hiding step: it hides the pull-to-child hint text and the bottom
 * continuation card, printing any exception instead of throwing it.
 */
package com.galteren.app.activity

import android.view.View

/**
 * 隱藏延續主題的下拉動畫及卡片
 */
internal suspend fun hidePlaceholderCoroutine(page: ThreadPageFragment) {
    try {
        page.binding.pull2child?.hideText()
        page.binding.bottomChildThreadCardContainer?.visibility = View.GONE
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}
