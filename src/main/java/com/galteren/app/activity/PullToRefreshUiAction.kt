/*
 * Turns the web view's child-thread interception on or off, sets pull mode 2 when a bottom
 * child-thread card exists, and records which child thread is targeted.
 */
package com.galteren.app.activity

import android.content.Context

class PullToRefreshUiAction(private val fragment: ThreadPageFragment, private val enable: Boolean, private val threadId: String) : (Context) -> Unit {
    override fun invoke(activityContext: Context) {
        fragment.getWebView()?.setShouldInterceptChildThreadToggle(enable)
        if (fragment.binding.bottomChildThreadCardContainer != null) {
            fragment.binding.pull2child?.pullMode = 2
        }
        fragment.childThreadId = threadId
    }
}
