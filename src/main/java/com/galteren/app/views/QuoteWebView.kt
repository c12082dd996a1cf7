package com.galteren.app.views

/** The quote preview in the post editor is the app's WebView. */
typealias QuoteWebView = WebView
