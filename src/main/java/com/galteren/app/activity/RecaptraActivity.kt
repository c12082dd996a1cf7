/*
 * Shows a page in a WebView so the user can pass a challenge, then copies the WebView's cookies
 * into the app's cookie jar and closes. onCreate builds the target URL and calls setupWebView,
 * which loads the page with custom headers. Once the target URL has loaded, each page title
 * received starts RetryTimer. When the timer finishes it calls checkClearance, which saves the
 * cookies and either finishes or starts the timer again. The callbacks share retryCount, lastUrl
 * and cookieExpirySeconds.
 */
package com.galteren.app.activity

import android.os.Bundle
import android.os.CountDownTimer
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.launchIo
import com.galteren.app.showToastSafely
import com.galteren.app.api.SystemPropertyApi
import com.galteren.app.utils.AppSettings
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class RecaptraActivity : AppCompatActivity(){
    /**
     * A no-op callback for the cookie removal call, whose result is not used.
     */
    private object IgnoreResultCallback : ValueCallback<Boolean> {
        override fun onReceiveValue(value: Boolean?) {
        }
    }

    private var cookieManager : CookieManager? = null
    private var webView : WebView? = null
    /**
     * Runs for two seconds with one-second ticks, and only onFinish does work, so each start leads
     * to one clearance check.
     */
    private var retryTimer = RetryTimer(2000,1000)
    private var retryCount = 0
    private var firstLoad = true
    private var targetUrl = "https://forum.example/"
    /**
     * Cookie lifetime in seconds (864000 is ten days), replaced by the page's li-expiry-time value
     * when it parses as a number.
     */
    private var cookieExpirySeconds = 864000L
    /**
     * Last URL seen after the first load; its host becomes the domain that cookies are saved
     * under.
     */
    private var lastUrl = ""
    private var lastLoadedUrl = ""

    private inner class RetryTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval){
        override fun onFinish() {
            retryCount += 1
            checkClearance()
        }

        override fun onTick(millisUntilFinished: Long) {

        }
    }

    /**
     * Records the pass time in epoch seconds and clears the required flag before closing without
     * animation.
     */
    private fun finishChallenge(){
        AppController.challengeTime = System.currentTimeMillis() / 1000L
        AppController.challengeRequired = false
        retryTimer?.cancel()
        overridePendingTransition(0, 0)
        finish()
    }

    /**
     * The device id falls back from SHA1UUID to UUID and then to an empty string; for a logged-in
     * user both digests are built from the same timeNow that is sent as X-LI-REQUEST-TIME.
     */
    private fun buildRequestHeaders() : Map<String,String> {
        var headers = HashMap<String,String>()
        headers["X-LI-DEVICE"] = AppSettings.getString("SHA1UUID", AppSettings.getString("UUID", ""))
        headers["X-LI-DEVICE-TYPE"] = "android"
        if(Utils.isUser()){
            val plusFlag = if(AppSettings.isSuperUserEnabled()) "1" else "0"
            val timeNow = Utils.getTimeNow().toString()
            headers["X-LI-PLUS"] = Utils.getPlusDigest(plusFlag+"#${AppController.prefs.getString("user_id","")}#$timeNow")
            headers["X-LI-USER"] = AppController.prefs.getString("user_id","")!!
            headers["X-LI-DIGEST"] = Utils.getDigest("get$${targetUrl.toLowerCase()}$$${AppController.prefs.getString("user_token","")}$$timeNow")
            headers["X-LI-REQUEST-TIME"] = timeNow
        }
        return headers
    }

    private fun setupWebView(){
        webView = WebView(applicationContext)
        webView!!.settings.javaScriptEnabled = true
        webView!!.settings.userAgentString = Utils.USER_AGENT
        webView!!.settings.domStorageEnabled = true

        val cookies = AppController.cookieJar?.loadForRequest(targetUrl.toHttpUrl())

        if(cookieManager != null){
            cookieManager!!.setAcceptCookie(true);
            cookieManager!!.removeAllCookie();
            cookieManager!!.removeAllCookies(IgnoreResultCallback)
        }

        // Copy the stored cookies into the WebView
        if(cookies!=null){
            cookies.forEach{
                Utils.log(it.domain+"->"+it.name+"->persist? "+ it.persistent)
                // Only the name, value and domain are copied, so the WebView gets these without
                // any Expires attribute.
                cookieManager?.setCookie(it.domain,"${it.name}=${it.value}; Domain=${it.domain}")
            }
        }

        webView!!.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                Utils.log("getting expiry time")
                // evaluateJavascript hands back a JSON-encoded result, which is "null" when the
                // meta tag is missing, so the quotes are stripped first; for example "\"864000\""
                // becomes 864000.
                view?.evaluateJavascript("document.getElementsByName(\"li-expiry-time\")[0].content",object : ValueCallback<String>{
                        override fun onReceiveValue(value: String) {
                            if(value != "null"){
                                try {
                                    val expiryValue = value.replace("\"","")
                                    Utils.log("Successfully received cookie expiry time value -> ${expiryValue}")
                                    cookieExpirySeconds = expiryValue.toLong()
                                } catch (e: NumberFormatException) {
                                    e.printStackTrace()
                                    AppController.crashlytics?.recordException(e)
                                }
                            }
                        }
                    }
                )

                view?.evaluateJavascript("document.title",object : ValueCallback<String>{
                    override fun onReceiveValue(value: String) {
                        // An error status in the page title closes the activity instead of waiting
                        // for clearance.
                        if (value.contains("403")||value.contains("404")||value.contains("502")||value.contains("503")){
                            overridePendingTransition(0,0)
                            finish()
                        }
                    }
                })
            }
        }
        webView!!.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                super.onReceivedTitle(view, title)
                val url = view.url!!
                Utils.log("loading url->$url, targetURL->$targetUrl")
                // The token sits in the query, so a match is never at index 0; the WebView fades
                // out over 250 ms while that URL is shown.
                val foundCloudflareToken = (url.indexOf("cf_chl_captcha_tk") > 0)
                if(foundCloudflareToken){
                    view.animate().alpha(0f).setDuration(250).start()
                }
                // Headers passed to loadUrl go only with that request, so each new URL is loaded
                // once more with them, and lastLoadedUrl keeps that reload from repeating.
                if(url != lastLoadedUrl){
                    lastLoadedUrl = url
                    view.loadUrl(url, buildRequestHeaders())
                }

                // Polling waits until a title arrives for exactly targetUrl; after that every
                // title updates lastUrl and starts the timer.
                if(firstLoad && url == targetUrl)
                    firstLoad = false

                if(!firstLoad){
                    lastUrl = url
                    retryTimer?.start()
                }
            }
        }

        // The initial load carries the headers, and the WebView is then added to fill the
        // container.
        webView!!.loadUrl(targetUrl,buildRequestHeaders())
        val container = findViewById<RelativeLayout>(R.id.captraContainer)!!
        container.addView(webView)
        webView?.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    // Saves the WebView cookies and finishes once the clearance cookie is present, otherwise polls again
    private fun checkClearance() {
        val cookie = cookieManager?.getCookie(targetUrl)

        val cookies = ArrayList<Cookie>()

        if(cookie!=null){
            val cookieDomain = "https://${lastUrl.toHttpUrl().host}"
            var validClearance = 0
            val dateTime = Date().apply { time += (cookieExpirySeconds*1000L) }
            val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC+8") }
            val expires = "Expires="+dateFormat.format(dateTime)
            cookie.replace(" ","").split(";").toList().forEach {
                val pairIndex = it.indexOf("=")
                val pairKey = it.substring(0,pairIndex)
                when(pairKey){
                    "cf_clearance"-> validClearance = 1
                    "__cfduid"->{}
                    "__cfruid"-> {}
                }
                AppController.cookieJar?.saveFromResponse("${cookieDomain}".toHttpUrl(), listOf(Cookie.parse(cookieDomain.toHttpUrl(),"$it; $expires")!!))
            }

            // A cf_clearance cookie ends the challenge at once. Otherwise a server check runs on
            // the IO side and finishes on the UI thread if it returns success 1, while the timer
            // keeps polling.
            if(validClearance==1){
                Utils.omfg("cf-clearance -> $expires")
                finishChallenge()
            }else{
                launchIo {
                    val response = SystemPropertyApi().loadSystemProperty(applicationContext)
                    if(response.success == 1){
                        runOnUiThread{
                            finishChallenge()
                        }
                    }
                }

                // After more than 15 retries (about 32 seconds of polling) the count resets, the
                // cache is cleared and the page reloads, with a toast asking the user to restart
                // if it takes too long.
                if(retryCount > 15){
                    retryCount = 0
                    webView?.clearCache(true)
                    webView?.reload()
                    showToastSafely("若等待時間過長，請重新開啟應用程式")
                }
                retryTimer?.start()
            }
        }else{
            retryTimer?.start()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recaptra)
        if(intent != null && intent.hasExtra("targetURL")){
            val uri = URL(intent.getStringExtra("targetURL"))
            targetUrl = "${uri}${if(uri.query == null) "?" else "&"}_challenge=1"
        }
        // The jar is cleared before setupWebView reads it for the target URL.
        AppController.cookieJar?.clear()
        cookieManager = CookieManager.getInstance()

        setupWebView()
    }

    override fun onBackPressed() {
        // Back is blocked with a toast asking the user to complete verification, so the user
        // cannot leave before the challenge ends.
        showToastSafely("請完成認證以繼續")
    }

    override fun onDestroy() {
        // The timer is cancelled first so that no pending check runs against the destroyed
        // WebView.
        retryTimer.cancel()
        webView?.destroy()
        webView = null
        super.onDestroy()
    }
}
