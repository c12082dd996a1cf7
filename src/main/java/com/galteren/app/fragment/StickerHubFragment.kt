/*
 * Hosts the sticker forum page in a WebView inside a toolbar fragment and passes page events back
 * to the app. onCreateView inflates the binding, and onActivityCreated reads the intercept flag
 * from the arguments and then builds the WebView, so the binding must exist before setupWebView
 * runs. The page calls JsBridge, registered as "android": onJsReady sends it the device id and
 * reveals the WebView, the action-sheet calls toggle a flag that handleBackNavigation reads, and
 * install requests go to callback. onDestroyView tears down the WebView and drops the reference to
 * it.
 */
package com.galteren.app.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import app.databinding.AuthedWebviewBinding
import com.galteren.app.AppConfig
import com.galteren.app.AppController
import com.galteren.app.Utils
import com.galteren.app.intDpToPx
import com.galteren.app.runOnUiThread2
import com.galteren.app.showFragmentToast
import com.galteren.app.showToastSafely
import com.galteren.app.utils.AppSettings
import com.galteren.app.views.ToolbarFragment

class StickerHubFragment : ToolbarFragment() {

    companion object {
        /**
         * The default is to intercept link navigation; the flag travels in the arguments bundle
         * and is read back in onActivityCreated.
         */
        fun newInstance(shouldInterceptURL: Boolean = true): StickerHubFragment =
            StickerHubFragment()
                .apply {
                    arguments = bundleOf("shouldInterceptURL" to shouldInterceptURL)
                }
    }

    /**
     * Receives the identifier and download URL that the page passes to InstallWhatsappSticker; the
     * call is posted through runOnUiThread2.
     */
    interface StickerInstallListener {
        fun install(identifier: String, downloadURL: String)
    }

    /**
     * Assigned in onCreateView; any access before that throws.
     */
    private lateinit var binding: AuthedWebviewBinding

    /**
     * Null before setupWebView and after onDestroyView, which is why every use, including late
     * JsBridge calls, goes through a safe call.
     */
    private var webView: WebView? = null

    private var shouldInterceptURL = true
    /**
     * Set and cleared only by the page through JsBridge, and read by handleBackNavigation.
     */
    private var actionSheetShowing = false

    /**
     * If this is left null, install requests from the page are dropped.
     */
    var callback: StickerInstallListener? = null


    /**
     * Matches the bare host or any subdomain, ignoring case: "M.Forum.Example" matches, but
     * "otherforum.example" does not, because the suffix needs a leading dot.
     */
    private fun isForumHost(host: String): Boolean =
        host.equals("forum.example", ignoreCase = true) ||
            host.endsWith(".forum.example", ignoreCase = true)

    /**
     * The value stored under UUID is passed as the default, so it is used when SHA1UUID is absent.
     */
    private fun buildHeaders(): Map<String, String> =
        mapOf(
            "X-LI-DEVICE" to AppSettings.getString2(
                "SHA1UUID",
                AppSettings.getString2("UUID", "")
            ),
            "X-LI-DEVICE-TYPE" to "android"
        )

    @Suppress("DEPRECATION")
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val ctx = requireContext()
        webView = WebView(ctx)
        webView?.apply {
            // Kept hidden until the page calls onJsReady, so only the spinner shows while the page
            // loads.
            visibility = View.INVISIBLE
            settings.apply {
                javaScriptEnabled = true
                userAgentString = Utils.USER_AGENT
                // Enabling multiple windows routes window.open and target=_blank links to
                // onCreateWindow below.
                setSupportMultipleWindows(true)
                javaScriptCanOpenWindowsAutomatically = true
            }
        }

        val progressBar =
            ProgressBar(ctx)
                .apply {
                    layoutParams =
                        FrameLayout.LayoutParams(
                            requireContext().intDpToPx(48),
                            requireContext().intDpToPx(48)
                        )
                            .apply { gravity = Gravity.CENTER }
                    // The tag lets onJsReady find and remove this spinner without keeping a field
                    // for it.
                    tag = "progressBar"
                }

        // The WebView is added before the spinner, so the spinner, as the later child, draws on
        // top of it.
        binding.webViewContainer?.addView(webView)
        binding.webViewContainer?.addView(progressBar)

        // Theme 43 is the dark theme
        webView?.setBackgroundColor((if (Utils.usingTheme == 43) 0xFF242424 else 0xFFFFFFFF).toInt())
        binding.webViewContainer?.setBackgroundColor((if (Utils.usingTheme == 43) 0xFF242424 else 0xFFFFFFFF).toInt())

        Utils.log("shouldInterceptURL->$shouldInterceptURL")
        // When the flag is false, no WebViewClient is installed here, and navigation is left to
        // WebView's default handling.
        if (shouldInterceptURL) {
            webView?.webViewClient = object : WebViewClient() {
                override fun onReceivedHttpAuthRequest(
                    view: WebView?,
                    handler: HttpAuthHandler?,
                    host: String?,
                    realm: String?
                ) {
                    // Credentials are supplied only when AppConfig.DEVELOP is set.
                    if (AppConfig.DEVELOP && handler != null) {
                        handler.proceed("join_us", "YOUR_HTTP_AUTH_PASSWORD")
                    }
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?
                ): Boolean {
                    // Returning false lets the WebView load the URL itself.
                    if (url.isNullOrEmpty()) {
                        return false
                    }
                    val uri = Uri.parse(url)
                    (uri.host ?: "").also {
                        if (isForumHost(it)) {
                            view?.loadUrl(url)
                            return true
                        } else {
                            // If no activity can handle the intent, the exception is caught, a
                            // toast is shown and the stickers page is reloaded.
                            try {
                                startActivity(Intent(Intent.ACTION_VIEW, uri))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                showFragmentToast("未找到支援的應用程式")
                                view?.loadUrl("https://forum.example/stickers")
                                return false
                            }
                        }
                    }
                    return true
                }
            }
        }

        webView?.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                // Page alerts become toasts; returning true tells the WebView the alert is
                // handled, so it shows no dialog of its own.
                showFragmentToast(message)
                return true
            }

            // Popups get a throwaway WebView, returned through the WebViewTransport message, whose
            // client sends every URL it tries to load to an external app. Popup content is
            // therefore never shown inside the fragment.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                try {
                    val ctx = view!!.context
                    val newWebView = WebView(ctx)
                    (resultMsg?.obj as WebView.WebViewTransport).webView = newWebView
                    resultMsg?.sendToTarget()
                    newWebView?.webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                            val uri = Uri.parse(url)
                            try {
                                startActivity(Intent(Intent.ACTION_VIEW, uri))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                showFragmentToast("未找到支援的應用程式")
                            }
                            return false
                        }

                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            // The request overload delegates to the string overload so both
                            // callback paths behave alike; a null request becomes the text "null".
                            return shouldOverrideUrlLoading(view, "${request?.url}")
                        }
                    }
                } catch (e: Exception) {
                    showFragmentToast("未找到支援的應用程式")
                    e.printStackTrace()
                    view?.loadUrl(
                        "https://forum.example/stickers",
                        buildHeaders()
                    )
                    return true
                }

                return true
            }
        }

        // Exposed to page script as window.android. Its methods run on a WebView background
        // thread, which is why the UI work in JsBridge is posted with runOnUiThread2.
        webView?.addJavascriptInterface(JsBridge(), "android")
        // The theme query parameter follows the same check as the background colors; the device
        // headers go only with this load and the fallback reloads.
        webView?.loadUrl(
            "https://forum.example/stickers?theme=${if (Utils.usingTheme == 43) "dark" else "light"}",
            buildHeaders()
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This must run before setupWebView, because the flag decides whether the intercepting
        // client is installed; getBoolean yields false when the key is missing.
        arguments?.also {
            shouldInterceptURL = it.getBoolean("shouldInterceptURL")
        }
        setBackButtonVisible(false)
        setupToolbar(binding.toolbar)
        onViewCreatedHook()
        binding.toolbar.title = "Forum 貼圖"
        // The binding already exists at this point, since onCreateView runs before
        // onActivityCreated.
        setupWebView()
    }

    /**
     * While the page's action sheet is open, back is handed to page script to close the sheet and
     * false is returned; otherwise true is returned.
     */
    override fun handleBackNavigation(): Boolean {
        if (actionSheetShowing) {
            context?.runOnUiThread2 { webView?.evaluateJavascript("window.toggleBackPress()", null) }
            return false
        }
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = AuthedWebviewBinding.inflate(inflater)
        return wrapWithToolbar(binding.root)
    }

    @Suppress("DEPRECATION")
    override fun onDestroyView() {
        super.onDestroyView()
        // The container is cleared first so the WebView is detached before its own teardown.
        binding.webViewContainer?.removeAllViews()
        webView?.apply {
            // The page is blanked and loading stopped before the chrome client and pending handler
            // messages are cleared.
            loadUrl("about:blank")
            stopLoading()
            setWebChromeClient(null)
            handler?.removeCallbacksAndMessages(null)
            removeAllViews()

            parent?.also {
                (it as ViewGroup).removeView(this)
                it.removeAllViews()
            }
        }
        // With the reference gone, any later JsBridge calls that touch webView do nothing.
        webView = null
        Runtime.getRuntime().gc()
    }

    inner class JsBridge {
        @JavascriptInterface
        fun growl(what: String) {
            // Shows text sent by the page as a toast.
            context?.showToastSafely(what)
        }

        @JavascriptInterface
        fun onJsReady() {
            // The device id is inserted into the script as a single-quoted JS string literal; then
            // the spinner is removed and the WebView is made visible, in that order.
            context?.runOnUiThread2 {
                webView?.evaluateJavascript(
                    "window.setDeviceId('${
                        AppSettings.getString2(
                            "SHA1UUID",
                            AppSettings.getString2("UUID", "")
                        )
                    }')",
                    null
                )

                binding.webViewContainer?.removeView(binding.webViewContainer?.findViewWithTag("progressBar"))

                webView?.visibility = View.VISIBLE
            }
        }

        @JavascriptInterface
        fun onActionSheetShow() {
            actionSheetShowing = true
        }

        @JavascriptInterface
        fun onActionSheetDismiss() {
            actionSheetShowing = false
        }

        @JavascriptInterface
        fun InstallWhatsappSticker(identifier: String, downloadUrl: String) {
            // Only the identifier is logged to analytics; the download URL is forwarded to
            // callback on the UI thread.
            AppController.analytics?.logEvent("StickerHub_Install", bundleOf("identifier" to identifier))
            context?.runOnUiThread2 {
                callback?.install(identifier, downloadUrl)
            }
        }
    }
}
