/*
 * Resets pull-to-refresh by hiding its text and returning its container to zero alpha and zero
 * vertical offset.
 */
package com.galteren.app.activity

import android.content.Context

internal class HidePullToRefreshAction(
    private val fragment: ThreadPageFragment
) : Function1<Context, Unit> {
    override fun invoke(it: Context) {
        // Any exception is only printed, never rethrown to the caller.
        try {
            fragment.binding.pull2refresh?.hideText()
            fragment.binding.pull2refreshContainer?.let {
                it.alpha = 0f
                it.translationY = 0f
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
