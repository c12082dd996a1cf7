/*
 * On the UI thread, replaces the thread page with a shortcut image screen built from the current
 * thread and hides the progress bar. fragment.thread must be non-null, or the !! throws before any
 * navigation.
 */
package com.galteren.app.activity

import android.content.Context
import android.view.View

internal class ThreadRefreshUiAction(private val fragment: ThreadPageFragment) : (Context) -> Unit {
    override fun invoke(activityContext: Context) {
        fragment.getMasterActivity()?.noOp()
        val shortcutDestinations = ShortcutImageFragment.newInstance(fragment.thread!!)
        fragment.getMasterActivity()?.setFragmentFrom(fragment, shortcutDestinations)
        fragment.binding.progressBar?.visibility = View.GONE
    }
}
