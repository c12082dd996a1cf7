/*
 * Shows a web page in a WebView inside a toolbar fragment, adding device headers and theme and uid
 * query parameters. newInstance stores the settings in arguments, onCreateView inflates the
 * binding, and onActivityCreated reads the arguments, rewrites the URL and calls setupWebView.
 * setupWebView creates the WebView, installs its clients and a JavaScript bridge, then loads the
 * page. The page calls the bridge to make the WebView visible. Image uploads are split:
 * onShowFileChooser stores the WebView callback, and onActivityResult completes it. onDestroyView
 * tears the WebView down and drops the reference that the bridge reads.
 */
package com.galteren.app.fragment

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import app.databinding.AuthedWebviewBinding
import com.galteren.app.Utils
import com.galteren.app.runOnUiThread
import com.galteren.app.showFragmentToast
import com.galteren.app.showToastSafely
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.UrlBuilder
import com.galteren.app.views.ToolbarFragment

class WebViewFragment : ToolbarFragment() {

    companion object {
        /**
         * The bundle keys written here must match the ones read in onActivityCreated. Both
         * interception flags default to true.
         */
        fun newInstance(
            title: String,
            url: String,
            shouldInterceptURL: Boolean = true,
            shouldInterceptVisibility: Boolean = true
        ): WebViewFragment {
            val bundle = Bundle()
            bundle.putString("targetURL", url)
            bundle.putString("title", title)
            bundle.putBoolean("interceptURL", shouldInterceptURL)
            bundle.putBoolean("interceptVisibility", shouldInterceptVisibility)
            val newFragment = WebViewFragment()
            newFragment.arguments = bundle
            return newFragment
        }
    }

    /**
     * Nullable because it exists only between setupWebView and onDestroyView; JsBridge calls go
     * through it with safe calls.
     */
    private var webView: WebView? = null
    private lateinit var binding: AuthedWebviewBinding
    /**
     * Replaced by the theme-parameter version before the first load, and reloaded as a fallback
     * when an external link cannot be opened.
     */
    private var targetURL : String = ""
    private var title : String = ""
    private var shouldInterceptURL: Boolean = true
    private var shouldInterceptVisibility: Boolean = true
    /**
     * Holds the WebView's pending upload callback from onShowFileChooser until onActivityResult
     * delivers the picked file. It is cleared after use so a later result cannot reach it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private val FILE_CHOOSER_REQUEST_CODE = 1002


    /**
     * The device id prefers the stored SHA1UUID, falls back to UUID, and then to an empty string.
     * These headers go only on loadUrl calls that pass them, not on the loads made in
     * shouldOverrideUrlLoading.
     */
    private fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["X-LI-DEVICE"] =
            AppSettings.getString("SHA1UUID", AppSettings.getString("UUID", ""))
        headers["X-LI-DEVICE-TYPE"] = "android"
        return headers
    }

    private fun setupWebView() {
        // Created in code instead of inflated, so the fragment owns it and must destroy it in
        // onDestroyView.
        val thisWebView = WebView(requireContext())

        webView = thisWebView
        with(thisWebView) {
            with(settings) {
                javaScriptEnabled = true
                userAgentString = Utils.USER_AGENT
                domStorageEnabled = true
                allowContentAccess = true
                allowFileAccess = true
                setSupportMultipleWindows(true)
            }
            // Stays hidden until the page calls JsBridge.onJsReady. A page that never calls it
            // remains invisible.
            if (shouldInterceptVisibility) {
                visibility = View.INVISIBLE
            }
            binding.webViewContainer?.addView(this)
            Utils.log("shouldInterceptURL->$shouldInterceptURL")
            // With the flag off, no WebViewClient is set, so the WebView uses its default link
            // handling.
            if (shouldInterceptURL) {
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                        // A null or empty URL returns false, leaving the navigation to the
                        // WebView.
                        val url = url?.takeIf { it.isNotEmpty() } ?: return false
                        // Links without a host (mailto:, tel:) are handed to other apps
                        val host = Uri.parse(url).host.orEmpty()
                        // Matches only galteren.com or a dot-separated subdomain. For example,
                        // m.galteren.com stays in the WebView, but notlihkg.com does not, because of
                        // the leading dot.
                        if (host.equals("galteren.com", ignoreCase = true) || host.endsWith(".galteren.com", ignoreCase = true)) {
                            // Returning true cancels the original navigation and loads the same
                            // URL again, this time without getHeaders.
                            view?.loadUrl(url)
                            return true
                        } else {
                            // Other hosts are opened by an external app. If that fails, the toast
                            // is shown, targetURL is loaded, and false lets the WebView also
                            // continue with the original URL.
                            return try {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                startActivity(intent)
                                true
                            } catch (e: Exception) {
                                showFragmentToast(this@WebViewFragment, "未找到支援的應用程式")
                                view?.loadUrl(targetURL)
                                false
                            }
                        }
                    }
                }
            }
            webChromeClient = object : WebChromeClient() {
                // Instead of creating a child window, opens the link under the last hit test in
                // another app. resultMsg is never sent, so no new WebView is created. Both paths
                // return true.
                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {
                    return try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(view?.hitTestResult?.extra))
                        startActivity(intent)
                        true
                    } catch (e: Exception) {
                        showFragmentToast(this@WebViewFragment, "未找到支援的應用程式")
                        view?.loadUrl(targetURL, getHeaders())
                        true
                    }
                }

                // Page alerts appear as toasts instead of dialogs.
                override fun onJsAlert(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    showFragmentToast(this@WebViewFragment, message)
                    return true
                }

                // The page's title replaces the title taken from the arguments.
                override fun onReceivedTitle(view: WebView?, title: String?) {
                    title?.let {
                        binding.toolbar?.setTitle(title)
                    }
                }

                // If permission is refused, the callback gets null at once so the page's file
                // input is not left waiting. Otherwise the callback is stored and an image picker
                // is launched. With no activity, the permission check is skipped. Returning true
                // in every case means this fragment answers the callback.
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {

                    if (activity != null && !Utils.requestPermission(activity!!)) {
                        filePathCallback?.onReceiveValue(null)
                        return true
                    }
                    filePathCallback?.let {
                        this@WebViewFragment.filePathCallback = it

                        val intent = Intent().apply {
                            type = "image/*"
                            addCategory(Intent.CATEGORY_OPENABLE)
                            action = Intent.ACTION_GET_CONTENT
                        }
                        val chooserIntent = Intent.createChooser(intent, "選擇圖片")
                        try {
                            startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                            context?.runOnUiThread {
                                context?.showToastSafely("無法瀏覽圖片")
                            }
                        }
                    }
                    return true
                }

            }
            // Exposes JsBridge to page scripts as window.android.
            addJavascriptInterface(JsBridge(), "android")
            // Loads last, so the first page already has the clients and bridge installed.
            loadUrl(targetURL, getHeaders())
        }
    }

    /**
     * Bridge methods are called on a WebView background thread, which is why onJsReady posts its
     * WebView work to the UI thread.
     */
    inner class JsBridge {
        @JavascriptInterface
        fun onJsReady() {
            context?.runOnUiThread {
                // Passes the same SHA1UUID, UUID, empty-string fallback as getHeaders into the
                // page's setDeviceId, then reveals the WebView.
                webView?.evaluateJavascript("window.setDeviceId('${AppSettings.getString("SHA1UUID", AppSettings.getString("UUID", ""))}')", null)
                webView?.visibility = View.VISIBLE
            }
        }

        @JavascriptInterface
        fun growl(what: String) {
            context?.showToastSafely(what)
        }
    }

    /**
     * Adds theme=light when Utils.usingTheme equals 42 and theme=dark otherwise. uid is added only
     * when a user token exists and Utils.userId is non-empty. If build returns null, the original
     * URL is kept.
     */
    private fun appendThemeParams(url: String): String {
        val builder = UrlBuilder().setUrl(url)
        builder.appendParam("theme", if (Utils.usingTheme == 42) "light" else "dark")
        if (AppSettings.hasUserToken()) {
            Utils.userId()?.takeIf { it.isNotEmpty() }?.let {
                builder.appendParam("uid", it)
            }
        }
        return builder.build() ?: url
    }

    /**
     * Order matters here: arguments are read before the URL is rewritten, and setupWebView comes
     * last because it reads targetURL and both flags. Without arguments, targetURL stays empty and
     * the flags stay true.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (arguments != null) {
            // The !! throws if the keys are missing; newInstance always writes them.
            targetURL = requireArguments().getString("targetURL")!!
            title = requireArguments().getString("title")!!
            shouldInterceptURL = requireArguments().getBoolean("interceptURL")
            shouldInterceptVisibility = requireArguments().getBoolean("interceptVisibility")
        }

        targetURL = appendThemeParams(targetURL)
        displayToolbarButton(false)
        setupToolbar(binding.toolbar)
        onViewCreatedHook()
        // This title holds only until onReceivedTitle replaces it.
        binding.toolbar.title = title
        setupWebView()
    }

    /** Shows or hides the toolbar's menu buttons. */
    private fun displayToolbarButton(show: Boolean) {
        binding.toolbar.menu.setGroupVisible(0, show)
    }

    /**
     * For example, a picked image gives RESULT_OK with data.data set, and the callback receives a
     * one-element array. A cancel or missing data gives null. Either way the stored callback is
     * cleared.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            val result = if (resultCode == Activity.RESULT_OK) data?.data else null
            result?.let {
                filePathCallback?.onReceiveValue(arrayOf(it))
                filePathCallback = null
            } ?: run {
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Every later use of binding, including onActivityCreated and the WebView clients, relies
        // on this assignment running first.
        binding = AuthedWebviewBinding.inflate(inflater)
        return wrapRootView(binding.root)
    }

    /**
     * Tears down in order: empty the container, blank and stop the page, drop the chrome client,
     * clear queued handler work, detach, then destroy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Remove the WebView from the container
        binding.webViewContainer?.removeAllViews()

        // Clear the WebView content
        webView?.loadUrl("about:blank")
        webView?.stopLoading()
        webView?.webChromeClient = null

        // Remove any callbacks and messages associated with the WebView
        webView?.handler?.removeCallbacksAndMessages(null)

        // Detach the WebView from its parent
        webView?.removeAllViews()
        (webView?.parent as ViewGroup?)?.apply {
            removeView(webView)
            removeAllViews()
        }

        // Destroy the WebView
        webView?.destroy()
        // After this, JsBridge calls that arrive late find no WebView and do nothing.
        webView = null

        // Suggest garbage collection
        Runtime.getRuntime().gc()
    }

}
