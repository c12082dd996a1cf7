package com.galteren.app.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.google.gson.Gson
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.openUrl
import com.galteren.app.utils.AppSettings
import io.supercharge.shimmerlayout.ShimmerLayout
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.URLDecoder
import java.util.regex.Pattern
import org.json.JSONObject
import android.os.Message

/**
 * adUnit is used only as the base URL of the local loader page, and json seeds the targeting
 * object sent to the page; subclasses supply the three callbacks.
 */
abstract class AdWebLayout(context: Context, adUnit: String, overrideURL: String = "", json: String? = null, withShimmer: Boolean = true) : FrameLayout(context) {
    private var shimmerLayout: ShimmerLayout? = null
    private var webView: WebView? = null
    init {
        this.setBackgroundColor(Color.parseColor("#14000000"))
        val options = JSONObject(json ?: "{}")
        options.put("platform", "android")
        options.put("theme", if (Utils.usingTheme == 42) "light" else "dark")
        val listFonts = AppSettings.getString("setting_listfonts", "normal")
        // Maps the list font setting to a short size code, e.g. the default "normal" or any
        // unknown value gives "m", and "xxlarge" gives "xxl".
        val fontSizeOption = when (listFonts) {
            "xlarge" -> "xl"
            "small" -> "s"
            "large" -> "l"
            "xxlarge" -> "xxl"
            else -> "m"
        }
        options.put("font_size", fontSizeOption)
        options.put("is_member", if (Utils.isUser()) "1" else "0")
        // CookieManager is a process-wide singleton, so this enables cookies for every WebView in
        // the app.
        CookieManager.getInstance()?.setAcceptCookie(true)
        val adParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        this.webView = WebView(context).apply webView@{
            // Multiple-window support is needed for AdChromeClient.onCreateWindow to be called
            // when the page opens a new window.
            this@webView.settings.setSupportMultipleWindows(true)
            this@webView.settings.domStorageEnabled = true
            this@webView.isHorizontalScrollBarEnabled = false
            this@webView.isVerticalScrollBarEnabled = false
            this@webView.layoutParams = adParams
            setBackgroundColor(0)
            // A non-empty overrideURL wins; otherwise the loader page is read from app data with
            // adUnit as its base URL. If that file is missing, nothing loads, no callback fires
            // and the shimmer keeps running.
            if (overrideURL.isNotEmpty()) {
                Utils.log("load url->$overrideURL")
                this@webView.loadUrl(overrideURL)
            } else {
                Utils.log("load localFile->${adUnit}")
                val file = File(AppController.dataFilesDir, "ads_loader.html")
                if (file.exists()) this@webView.loadDataWithBaseURL(adUnit, readFile(file), "text/html", "utf-8", null)
            }
            this@webView.webChromeClient = AdChromeClient(context)
            this@webView.webViewClient = AdWebViewClient(options, this@AdWebLayout, context)
            this@webView.visibility = View.INVISIBLE
            this@AdWebLayout.addView(this@webView)
        }
        if (withShimmer) {
            shimmerLayout = ShimmerLayout(context).apply {
                val shimmerParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                shimmerParams.gravity = Gravity.CENTER_VERTICAL
                this.layoutParams = shimmerParams
                setShimmerAnimationDuration(1200)
                this.addView(LayoutInflater.from(context).inflate(R.layout.shimmer_topiclist, null))
                startShimmerAnimation()
                this@AdWebLayout.addView(this@apply)
            }
        }
    }

    abstract fun onAdLoaded()
    abstract fun onDismiss()
    abstract fun onAdFailed()

    /**
     * Joins the lines with "\n", so line endings become "\n" and a trailing newline is dropped; an
     * empty file gives an empty string.
     */
    private fun readFile(file: File): String {
        val reader = BufferedReader(InputStreamReader(FileInputStream(file)))
        val stringBuilder = StringBuilder()
        var line = reader.readLine()
        var isFirst = true
        while (line != null) {
            if (isFirst) {
                isFirst = false
                stringBuilder.append(line)
            } else stringBuilder.append("\n").append(line)
            line = reader.readLine()
        }
        reader.close()
        return stringBuilder.toString()
    }
    /**
     * Blanks the page and stops loading before detaching and destroying the WebView; once webView
     * is null, every adLayout.webView?. call in the client does nothing.
     */
    fun destroyAd() {
        Utils.log("[ADS] ad webview destroying")
        webView?.loadUrl("about:blank")
        webView?.stopLoading()
        webView?.webChromeClient = null
        webView?.handler?.removeCallbacksAndMessages(null)
        webView?.removeAllViews()
        val parentView = webView?.parent
        if (parentView != null) {
            (parentView as ViewGroup).run {
                this.removeView(webView)
                // The parent is this layout when the WebView was added in init, so this also
                // removes the shimmer placeholder.
                this.removeAllViews()
            }
        }
        webView?.destroy()
        webView = null
        Runtime.getRuntime().gc()
    }

    private class AdChromeClient(private val context: Context) : WebChromeClient() {
        override fun onCreateWindow(view: android.webkit.WebView?, dialog: Boolean, userGesture: Boolean, resultMsg: Message?): Boolean {
            // Asks the WebView to put the focused link's href into resultMsg, which is read back
            // under the "url" key. An empty value opens nothing, and returning false means no
            // child window is created.
            view?.requestFocusNodeHref(resultMsg)
            val url = resultMsg?.data?.getString("url", "") ?: ""
            if (url.isNotEmpty()) openUrl(this.context, URLDecoder.decode(url))
            return false
        }
    }
    /**
     * Handles every navigation of the ad page. jsonObject is the targeting built in init and is
     * inlined into the displayAds call.
     */
    private class AdWebViewClient(private val jsonObject: JSONObject, private val adLayout: AdWebLayout, private val context: Context) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, request: WebResourceRequest): Boolean = this.shouldOverrideUrlLoading(view, request.url.toString())
        override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, url: String): Boolean {
            Utils.log("urlchange->$url")
            if (url.startsWith("galteren://")) {
                // Action is the part after the 11-character scheme prefix, up to the query
                val query = url.indexOf("?")
                val action = if (query != -1) url.substring(11, query) else url.substring(11)
                val rawString = if (query != -1) url.substring(query + 1) else ""
                val dataMap = HashMap<String, String>()
                if (rawString.isNotEmpty()) {
                    // Pairs without "=" are skipped, a repeated key keeps its last value, and
                    // values are not URL-decoded here.
                    Pattern.compile("([^&=]+)=([^&]*)").matcher(rawString).run {
                        while (find()) dataMap[this.group(1)] = this.group(2)
                    }
                }
                when (action) {
                    "documentFinishLoad" -> {
                        if (dataMap.isNotEmpty() && dataMap["callback"] == "displayAds") {
                            val gson = Gson()
                            val meString = gson.toJson(AppController.currentUser)
                            // Calls the page's displayAds with the targeting JSON, the locale as
                            // post_meta and the current user serialized by Gson, all pasted into
                            // the script text.
                            adLayout.webView?.evaluateOnUiThread("displayAds({'targeting':$jsonObject,'post_meta':'${AppController.locale}','me':$meString})")
                        }
                    }
                    "slotRenderEnded" -> {
                        // Any value other than "1", including a missing key, goes to onAdFailed
                        // and leaves the placeholder showing.
                        if (dataMap["success"] == "1") {
                            adLayout.webView?.visibility = View.VISIBLE
                            adLayout.shimmerLayout?.visibility = View.GONE
                            adLayout.onAdLoaded()
                        } else adLayout.onAdFailed()
                    }
                    "openBrowser" -> {
                        if (dataMap.isNotEmpty()) {
                            val urlString = URLDecoder.decode(dataMap["url"])
                            openUrl(context, urlString)
                        }
                    }
                    "dismiss" -> { adLayout.onDismiss() }
                }
            }
            // Returns true for every URL, so the WebView never navigates on its own; other schemes
            // and unlisted actions are ignored.
            return true
        }
    }
}
