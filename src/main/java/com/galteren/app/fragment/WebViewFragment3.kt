/*
 * Shows one web page in a WebView built in code, taking the URL and a fallback title from the
 * arguments set by create. onCreateView inflates the binding, wraps it, and loads the URL with a
 * theme query parameter. It also sends link navigation through shouldOverrideUrl and copies page
 * titles into the toolbar. onViewCreated then styles the toolbar and adds the share menu; both
 * steps use binding, so they must run after onCreateView.
 */
package com.galteren.app.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import databinding.FragmentWebview3Binding
import com.google.android.material.appbar.AppBarLayout
import com.galteren.app.MasterActivity
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.shouldOverrideUrl
import com.galteren.app.utils.UrlBuilder
import com.galteren.app.views.ToolbarFragment

class WebViewFragment3 : ToolbarFragment() {

    /**
     * Holds the URL without the theme parameter, and it stays empty until onCreateView; sharing
     * sends this value.
     */
    private var url = ""
    private lateinit var binding: FragmentWebview3Binding

    companion object {
        const val URL = "url"
        const val DEFAULT_TITLE = "default_title"

        fun create(url: String, defaultTitle: String): WebViewFragment3 {
            return WebViewFragment3().apply {
                arguments = Bundle().apply {
                    putString(URL, url)
                    putString(DEFAULT_TITLE, defaultTitle)
                }
            }
        }
    }

    /**
     * This is the no-argument overload, called after setupToolbar(Toolbar); it themes each menu
     * item through Utils.setThemedElements.
     */
    fun setupToolbar() {
        binding.toolbar.inflateMenu(R.menu.menu_thread_like_webview)
        binding.toolbar.setOnMenuItemClickListener { handleMenuItemClick(it) }
        binding.toolbar.menu.also {
            for (i in 0 until it.size()) {
                val item = it.getItem(i)
                Utils.setThemedElements(requireContext(), item)
            }
        }
    }

    /**
     * Returns true for every item, so clicks other than share also count as handled.
     */
    private fun handleMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_share -> {
                shareUrl()
            }
        }
        return true
    }

    /**
     * Sends the stored url as plain text through a chooser; if no activity can handle it, the
     * exception is only printed.
     */
    private fun shareUrl() {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share")
            shareIntent.putExtra(Intent.EXTRA_TEXT, url)
            startActivity(Intent.createChooser(shareIntent, "\u5206\u4eab"))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentWebview3Binding.inflate(inflater)
        // The wrapped view is asserted non-null, and the container is looked up in it rather than
        // in binding.root.
        val view = wrapContentView(binding.root)!!
        val webViewContainer = view.findViewById<FrameLayout>(R.id.webViewContainer)
        val webView = com.galteren.app.views.WebView(requireActivity().applicationContext)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        // A missing URL argument throws here; the page loads the themed form while url keeps the
        // raw one.
        requireArguments().getString(URL)!!.also {
            webView.loadUrl(appendThemeParam(it))
            url = it
        }
        // Both overloads hand the decision to shouldOverrideUrl, so masterActivity must be
        // non-null whenever navigation happens.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                request?.let {
                    return shouldOverrideUrl(this, masterActivity!!, it.url)
                }
                // A null request returns true, so the WebView does not load anything for it.
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                return shouldOverrideUrl(this, masterActivity!!, Uri.parse(url))
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // A null page title falls back to the DEFAULT_TITLE argument.
                setToolbarTitle(title ?: arguments!!.getString(DEFAULT_TITLE)!!)
            }
        }
        // If the layout has no webViewContainer, the WebView is never attached and nothing is
        // shown.
        webViewContainer?.addView(webView)
        return view
    }

    private fun appendThemeParam(url: String) =
        UrlBuilder().setUrl(url).appendParam(
            "theme", if (Utils.usingTheme == 42) {
                "light"
            }
            else {
                "dark"
            }
        ).build() ?: url

    override fun setupToolbar(toolbar: Toolbar) {
        // The toolbar's parent is captured here and used at the end to theme the app bar.
        val tokens = toolbar.parent
        this.toolbar = toolbar
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)

        // Both the navigation and overflow icons are asserted non-null and tinted with SRC_IN:
        // #222222 when usingTheme is 42, and #FFFFFF otherwise.
        toolbar.navigationIcon!!.
        setColorFilter(if (Utils.usingTheme == 42) {
            Color.parseColor("#222222")
        }
        else {
            Color.parseColor("#FFFFFF")
        }, PorterDuff.Mode.SRC_IN)
        toolbar.overflowIcon!!.
        setColorFilter(if (Utils.usingTheme == 42) {
            Color.parseColor("#222222")
        }
        else {
            Color.parseColor("#FFFFFF")
        }, PorterDuff.Mode.SRC_IN)

        // Title colors are set only in the 42 case; otherwise they keep their existing colors.
        if (Utils.usingTheme == 42) {
            toolbar.setTitleTextColor(Color.parseColor("#222222"))
            (this.toolbar)?.findViewById<TextView>(R.id.toolbarTitle)?.setTextColor(Color.parseColor("#222222"))
        }
        toolbar.setNavigationOnClickListener {
            handleNavigationClick(it)
        }

        // Theming runs only when masterActivity has no headerBitmap. The parent is themed directly
        // if it is an AppBarLayout; a FrameLayout with id toolbar_container has its own parent
        // themed instead.
        tokens?.let {
            if (masterActivity?.headerBitmap == null) {
                when (it) {
                    is AppBarLayout -> {
                        Utils.setThemedElements(requireContext(), it)
                    }
                    is FrameLayout -> {
                        if (it.id == R.id.toolbar_container) {
                            Utils.setThemedElements(requireContext(), it.parent as AppBarLayout)
                        }
                    }
                }
            }
        }
    }

    private fun handleNavigationClick(view: View) {
        activity?.onBackPressed()
    }

    /**
     * The binding's titleView is updated only if it exists, then the base class sets its own
     * title.
     */
    override fun setToolbarTitle(title: String) {
        binding.titleView?.text = title
        super.setToolbarTitle(title)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The Toolbar overload runs first so that this.toolbar and the colors are set before the
        // menu is inflated and themed.
        setupToolbar(binding.toolbar)
        setupToolbar()
    }
}
