/*
 * Web view client for the thread page that hands every URL decision to the shared
 * shouldOverrideUrl helper along with the fragment's host activity, and rebuilds the fragment's
 * web view when asked to recreate.
 */
package com.galteren.app.activity

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.galteren.app.obj.GALTERENWebViewClient
import com.galteren.app.shouldOverrideUrl

internal class GalterenWebClient(
    private val fragment: ThreadPageFragment,
    context: Context?,
    disableRedirect: Boolean
) : GALTERENWebViewClient(context!!, disableRedirect) {
    override fun recreate() {
        fragment.initWebView()
    }

    override fun shouldOverrideUrlLoading(it: WebView?, url: WebResourceRequest?): Boolean {
        // A null request counts as handled, so nothing is loaded for it.
        return url?.let { shouldOverrideUrl(this, fragment.masterActivity!!, it.url) } ?: true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        return shouldOverrideUrl(this, fragment.masterActivity!!, Uri.parse(url))
    }
}
