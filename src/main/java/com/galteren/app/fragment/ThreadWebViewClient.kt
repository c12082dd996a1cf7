/*
 * Handles URL loading in the thread web view by passing each requested URI to shouldOverrideUrl
 * along with the fragment's master activity. recreate rebuilds the view through the fragment's
 * setupWebView.
 */
package com.galteren.app.fragment

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.galteren.app.obj.GALTERENWebViewClient
import com.galteren.app.shouldOverrideUrl

class ThreadWebViewClient(
        private val fragment: ThreadWebFragment,
        context: Context?, enableSafeBrowsing: Boolean)
    : GALTERENWebViewClient(context!!, enableSafeBrowsing) {

    override fun recreate() {
        fragment.setupWebView()
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request returns true, so that load is treated as overridden.
        return request?.let {
            shouldOverrideUrl(this, fragment.masterActivity, it.url)
        } ?: true
    }

    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        // The older string overload parses the URL into a Uri so both paths share the same
        // handling.
        return shouldOverrideUrl(this, fragment.masterActivity, Uri.parse(url))
    }

}
