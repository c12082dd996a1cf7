/*
 * Records the web view's content height once and turns off its pull-to-refresh interception.
 */
package com.galteren.app.activity

import android.content.Context

class WebViewHeightUiAction(private val fragment: ThreadPageFragment) : (Context) -> Unit {
    override fun invoke(activityContext: Context) {
        val wv = fragment.getWebView()
        if (wv != null) {
            // Only the first nonzero height is kept, so a zero reading leaves contentHeight at 0
            // and a later call can try again.
            if (fragment.contentHeight == 0) {
                if (wv.getContentHeight() > 0) fragment.contentHeight = wv.getContentHeight()
            }
            wv.setShouldInterceptPullToRefresh(false)
        }
    }
}
