/*
 * Runs a web game full screen in a WebView and serves it ads from AdMob and AppLovin MAX. The page
 * sends commands as custom-scheme URLs, which shouldOverrideUrlLoading parses. The activity
 * answers by calling window.adDidStart, adDidFail and adDidFinish in the page. One ad at a time is
 * preloaded into the shared AppController.adHelper slot. The load, display and reward callbacks
 * fill that slot, send failures to onAdFailed for a fallback, and clear it once the page has been
 * told the ad finished. onCreate builds the WebView and then preloads, and onDestroy tears down
 * the view, the loaded ad and every callback field.
 */
package com.galteren.app.activity

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.JsPromptResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64

import androidx.appcompat.app.AppCompatActivity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.mediation.ads.MaxRewardedInterstitialAd
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.galteren.app.AppController
import com.galteren.app.Utils
import com.galteren.app.obj.enum_.AdType
import com.galteren.app.obj.json.AdConfigCreative
import com.galteren.app.utils.AdFactory.AdObject
import com.galteren.app.utils.AppUrls
import com.galteren.app.utils.UrlBuilder
import com.galteren.app.utils.UserState
import com.galteren.app.api.MeApi
import com.galteren.app.launchIo
import com.galteren.app.openUrl
import com.galteren.app.runOnUiThread2
import app.databinding.FullscreenGameBinding

class FullScreenGameActivity : AppCompatActivity() {
    /**
     * Created in setupWebView and replaced there after a renderer crash. Every JS call goes
     * through this field with ?., so calls that arrive after onDestroy sets it to null do nothing.
     */
    private var webView: WebView? = null
    private lateinit var binding: FullscreenGameBinding
    /**
     * Only AdMob rewarded ads use this listener. For them the earned reward, not the dismissal, is
     * what tells the page the ad finished.
     */
    private var rewardEarnedListener: OnUserEarnedRewardListener? =
        OnUserEarnedRewardListener { item -> onRewardEarned(this, item) }
    /**
     * Load callback for AdMob rewarded ads. Like every callback in these fields, it first checks
     * isDestroyed so results that land after teardown are dropped. On success the ad goes into the
     * shared slot, where showPreloadedAd finds it.
     */
    private var rewardedAdCallback: RewardedAdLoadCallback? = object : RewardedAdLoadCallback() {
        override fun onAdFailedToLoad(err: LoadAdError) {
            if (isDestroyed) return
            onAdLoadFailed2(this@FullScreenGameActivity, AdType.ADMOB_REWARD_AD, err.code)
        }

        override fun onAdLoaded(ad: RewardedAd) {
            if (isDestroyed) return
            AppController.adHelper?.onAdLoaded(AdType.ADMOB_REWARD_AD, ad)
        }
    }
    /**
     * Drives the MAX rewarded flow. Display tells the page the ad started, the reward tells it the
     * ad finished, and a display failure both starts a fallback preload and tells the page it
     * failed. Hiding the ad sends nothing.
     */
    private var maxRewardedListener: MaxRewardedAdListener? = object : MaxRewardedAdListener {
        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            if (isDestroyed) return
            Utils.log("[ADS] applovin reward display fail (" + error.code + ", " + error.message + ")")
            onAdLoadFailed2(
                this@FullScreenGameActivity,
                AdType.APPLOVIN_REWARD,
                error.code.toInt()
            )
            notifyAdFailedStatic(this@FullScreenGameActivity)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            if (isDestroyed) return
            Utils.log("[ADS] Applovin reward show")
            applicationContext?.let { context ->
                runOnUiThread2(context) { webView?.evaluateJavascript("window.adDidStart()", null) }
            }
        }

        override fun onAdHidden(ad: MaxAd) {
        }

        override fun onAdClicked(ad: MaxAd) {
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            if (isDestroyed) return
            Utils.log("[ADS] applovin reward load fail (" + error.code + ", " + error.message + ")")
            // A load failure is reported to adHelper and then routed to onAdFailed for a fallback.
            // The page is not told, because nothing was shown yet.
            AppController.adHelper?.onInterstitialLoadFailed(AdType.APPLOVIN_REWARD)
            onAdLoadFailed2(
                this@FullScreenGameActivity,
                AdType.APPLOVIN_REWARD,
                error.code.toInt()
            )
        }

        override fun onAdLoaded(ad: MaxAd) {
            // preloadAd already stored this ad through setApplovinRewardAd before it loaded, so a
            // successful load needs no further step.
            if (isDestroyed) return
        }

        override fun onRewardedVideoStarted(ad: MaxAd) {
        }

        override fun onRewardedVideoCompleted(ad: MaxAd) {
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            if (isDestroyed) return
            Utils.log("[ADS] Applovin reward finish")
            notifyAdFinishedStatic(this@FullScreenGameActivity)
        }
    }
    private var interstitialAdCallback: InterstitialAdLoadCallback? =
        object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(err: LoadAdError) {
                if (isDestroyed) return
                onAdLoadFailed2(this@FullScreenGameActivity, AdType.ADMOB_INTERSTITIAL, err.code)
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                if (isDestroyed) return
                AppController.adHelper?.onAdLoaded(AdType.ADMOB_INTERSTITIAL, ad)
            }
        }
    /**
     * Same flow as the rewarded listener, with two differences: the ad counts as finished when it
     * is hidden, and a successful load is also reported to adHelper here.
     */
    private var maxInterstitialListener: MaxAdListener? = object : MaxAdListener {
        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            if (isDestroyed) return
            Utils.log("[ADS] error displaying APPLOVIN_INTERSTITIAL with code " + error.code + ", " + error.message)
            onAdLoadFailed2(
                this@FullScreenGameActivity,
                AdType.APPLOVIN_INTERSTITIAL,
                error.code.toInt()
            )
            notifyAdFailedStatic(this@FullScreenGameActivity)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            if (isDestroyed) return
            Utils.log("[ADS] Applovin fullscreen show")
            applicationContext?.let { context ->
                runOnUiThread2(context) { webView?.evaluateJavascript("window.adDidStart()", null) }
            }
        }

        override fun onAdHidden(ad: MaxAd) {
            if (isDestroyed) return
            Utils.log("[ADS] Applovin fullscreen hidden")
            notifyAdFinishedStatic(this@FullScreenGameActivity)
        }

        override fun onAdClicked(ad: MaxAd) {
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            if (isDestroyed) return
            Utils.log("[ADS] error loading APPLOVIN_INTERSTITIAL with code " + error.code + ", " + error.message)
            AppController.adHelper?.onInterstitialLoadFailed(AdType.APPLOVIN_INTERSTITIAL)
            onAdLoadFailed2(
                this@FullScreenGameActivity,
                AdType.APPLOVIN_INTERSTITIAL,
                error.code.toInt()
            )
        }

        override fun onAdLoaded(ad: MaxAd) {
            if (isDestroyed) return
            AppController.adHelper?.onAdLoaded(AdType.APPLOVIN_INTERSTITIAL, ad)
        }
    }

    /**
     * Saves a base64 image sent by the page to the media store and opens a share chooser for it.
     * Nothing happens unless Utils.requestPermission returns true; the image is dropped, not kept
     * for later.
     */
    private fun shareImageData(imageData: String) {
        if (!Utils.requestPermission(this)) return
        launchIo {
            val imageStr = imageData.substring(22) // remove the prefix
            val imageBytes = Base64.decode(imageStr, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            // insertImage returns a content URI string for the saved picture, which is parsed and
            // attached as EXTRA_STREAM.
            val path = MediaStore.Images.Media.insertImage(
                contentResolver, bitmap, "Share", null
            )
            val uri = Uri.parse(path)
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            shareIntent.type = "image/*"
            startActivity(Intent.createChooser(shareIntent, "開心Share"))
        }
    }

    /**
     * Walks the fallback chain. The failed type is mapped back to its ad object, adHelper names
     * the next one, and preloadAd tries it; if that load fails, control comes back here. The chain
     * stops when getFallbackAd returns null. If the failed type has no ad object, nothing is
     * logged or retried.
     */
    private fun onAdFailed(type: AdType, errorCode: Int) {
        if (isDestroyed) return
        Utils.log("[ADS] " + type.name + " failed(" + errorCode + ")" + ", fallback...")
        val adFactory = AppController.adHelper
        val failedAd = adFactory?.getAdForType(type)
        if (failedAd != null) {
            val fallbackAd = adFactory?.getFallbackAd(failedAd)
            if (fallbackAd != null) {
                preloadAd(fallbackAd)
            } else {
                Utils.log("[ADS] game ads no more fallback, abort")
            }
        }
    }

    /**
     * Posted through runOnUiThread2 because WebView calls belong on the UI thread, and this runs
     * from ad SDK callbacks.
     */
    private fun notifyAdFailed() {
        applicationContext?.let { context ->
            runOnUiThread2(context) { webView?.evaluateJavascript("window.adDidFail()", null) }
        }
    }

    /**
     * The page is told after a 2000 ms delay, but the slot is cleared at once. So a preloadAd
     * called right after this, as in the AdMob dismissal callback, starts loading the next ad
     * while the page is still waiting.
     */
    private fun notifyAdFinished() {
        applicationContext?.let { context ->
            runOnUiThread2(context) {
                // Looper.myLooper() is the looper of the thread runOnUiThread2 runs this block on;
                // the !! requires that thread to have one.
                Handler(Looper.myLooper()!!).postDelayed(
                    { webView?.evaluateJavascript("window.adDidFinish()", null) },
                    2000
                )
            }
        }
        AppController.adHelper?.clearLoadedAds()
    }

    /**
     * Loads one ad into the shared slot. With no argument it asks adHelper for the game-center
     * pick; with an argument it loads that fallback. While the slot already holds an ad, the call
     * is a no-op.
     */
    private fun preloadAd(adObject: AdObject? = null) {
        val adFactory = AppController.adHelper
        if (adFactory?.getLoadedAd() != null) return
        adFactory?.clearLoadedAds()
        val preloadAdObject: AdObject? = adObject ?: adFactory?.pickVideoGameCenterAd()
        if (preloadAdObject == null) return
        // The creative found under adTypeKey decides which SDK loads the unit. A missing entry, or
        // one that is not an AdConfigCreative, ends the preload silently.
        val creative =
            adFactory?.creatives?.get(preloadAdObject.adTypeKey) as? AdConfigCreative ?: return
        val type = AdType.byValue(creative.ad_type)
        Utils.log("[ADS] Game reward preload -> $type")
        when (type) {
            AdType.ADMOB_REWARD_AD -> {
                // A null callback means onDestroy has run, so no load starts after teardown.
                val callback = rewardedAdCallback ?: return
                val builder = AdRequest.Builder()
                RewardedAd.load(
                    this,
                    preloadAdObject.adUnit,
                    builder.build(),
                    callback
                )
            }

            AdType.ADMOB_INTERSTITIAL -> {
                val callback = interstitialAdCallback ?: return
                val builder = AdRequest.Builder()
                InterstitialAd.load(
                    this,
                    preloadAdObject.adUnit,
                    builder.build(),
                    callback
                )
            }
            AdType.APPLOVIN_REWARD -> {
                val listener = maxRewardedListener ?: return
                // Both MAX branches store the ad in the slot at once, before it has loaded. That
                // is why showPreloadedAd also checks isReady for MAX ads.
                val rewardedAd = MaxRewardedAd.getInstance(preloadAdObject.adUnit, this).apply {
                    setListener(listener)
                    loadAd()
                }
                adFactory?.setApplovinRewardAd(rewardedAd)
            }
            AdType.APPLOVIN_INTERSTITIAL -> {
                val listener = maxInterstitialListener ?: return
                val interstitialAd = MaxInterstitialAd(preloadAdObject.adUnit, this).apply {
                    setListener(listener)
                    loadAd()
                }
                adFactory?.setApplovinInterstitial(interstitialAd)
            }
            else -> {}
        }
    }

    private fun logGameEvent() {
        AppController.firebaseAnalytics?.logEvent("Game", Bundle())
    }

    /**
     * Shows whatever is in the slot, choosing the branch by the ad's runtime class. The page gets
     * adDidFail in three cases: an empty slot, an AdMob rewarded ad after onDestroy nulled the
     * listener, or a MAX ad that is not ready yet. Example: a MAX interstitial that preloadAd
     * stored but that is still loading fails isReady, so the page hears adDidFail at once.
     */
    private fun showPreloadedAd() {
        val adFactory = AppController.adHelper
        val ad = adFactory?.getLoadedAd()
        when {
            ad == null -> {
                notifyAdFailed()
            }
            ad is RewardedAd && rewardEarnedListener != null -> {
                ad.show(this, rewardEarnedListener!!)
            }
            // An AdMob interstitial reports its end through a dismissal callback attached just
            // before it is shown.
            ad is InterstitialAd -> {
                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        notifyAdFinished()
                        // The slot is cleared only now, so the next ad is preloaded here.
                        preloadAd()
                    }
                }
                ad.show(this)
            }
            ad is MaxRewardedAd && ad.isReady -> {
                ad.showAd()
            }
            ad is MaxInterstitialAd && ad.isReady -> {
                ad.showAd()
            }
            ad is MaxRewardedInterstitialAd && ad.isReady -> {
                ad.showAd()
            }
            else -> {
                notifyAdFailed()
            }
        }
        // Runs after every branch. preloadAd returns at once while the shown ad still occupies the
        // slot, so this only loads something when the slot is already empty, as after the null-ad
        // branch.
        preloadAd()
    }

    /**
     * Loads and shows an AdMob interstitial on the spot, outside the preload slot and the fallback
     * chain. The page hears adDidStart just before the show, or adDidFail on a load error. No
     * full-screen content callback is attached here.
     */
    private fun loadAdmobInterstitial() {
        val request =
            AdRequest.Builder()
        val adFactory = AppController.adHelper
        val ai = adFactory?.getAdForType(AdType.ADMOB_INTERSTITIAL)
        val adUnit = ai?.adUnit ?: ""
        InterstitialAd.load(
            this,
            adUnit,
            request.build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(err: LoadAdError) {
                    Utils.log("[ADS] Admob fullscreen fail(" + err.code + ")")
                    webView?.evaluateJavascript("window.adDidFail()", null)
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    webView?.evaluateJavascript("window.adDidStart()", null)
                    ad.show(this@FullScreenGameActivity)
                }
            })
    }

    /**
     * Builds a fresh WebView, adds it to the layout and loads the game URL. It is called from
     * onCreate and again after a renderer crash, and each call assigns a new view to webView.
     */
    private fun setupWebView() {
        webView = WebView(applicationContext)
        webView!!.setLayoutParams(
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        val settings = webView!!.getSettings()
        settings.javaScriptEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.domStorageEnabled = true
        settings.displayZoomControls = false
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webView!!.setWebViewClient(object : WebViewClient() {
            // Records the crash, detaches and destroys the dead view, and builds a new one through
            // reloadWebView. Returning true tells the WebView framework the app handled the loss,
            // so the process is not killed. Exceptions during cleanup are swallowed, so true is
            // still returned.
            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?
            ): Boolean {
                AppController.crashlytics?.recordException(Throwable("Game WebView Crashed"))
                try {
                    (view?.parent as ViewGroup).removeView(view)
                    view?.destroy()
                    reloadWebView(this@FullScreenGameActivity)
                } catch (e: Exception) {
                }
                return true
            }

            // Every navigation returns true, so the WebView follows no link by itself. Game-scheme
            // URLs become commands, URLs starting with http are loaded explicitly in this view,
            // and anything else is ignored.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("lihkggame://")) {
                    // 12 is the length of the "lihkggame://" scheme prefix
                    val command = url.substring(
                        12, if ((url.indexOf("?") != -1)) url.indexOf("?") else url.length
                    )
                    val param = if ((url.indexOf("?") != -1)) url.substring(url.indexOf("?") + 1) else ""
                    // Unknown commands, and lockrotation, pass through with no effect.
                    when (command) {
                        "github" -> {
                            openUrl(this@FullScreenGameActivity, param)
                        }
                        "showad" -> {
                            // An empty parameter shows the preloaded ad, and "instant_fullpage"
                            // loads one on the spot. Other values are ignored.
                            when (param) {
                                "" -> {
                                    showAdStatic(this@FullScreenGameActivity)
                                }
                                "instant_fullpage" -> {
                                    loadAdmobInterstitial()
                                }
                                else -> {}
                            }
                        }
                        "quit" -> {
                            onBackPressed()
                        }
                        "screencap" -> {
                            shareImageData(param)
                        }
                        "lockrotation" -> {}
                    }
                } else if (url.startsWith("http")) {
                    view.loadUrl(url)
                }
                return true
            }

            // This request-based overload passes the URL string to the string overload, so both
            // entry points follow the same rules.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                return shouldOverrideUrlLoading(view, url)
            }
        })
        webView!!.webChromeClient = object : WebChromeClient() {
            override fun onJsPrompt(
                view: WebView?,
                url: String?,
                message: String?,
                defaultValue: String?,
                result: JsPromptResult?
            ): Boolean {
                return super.onJsPrompt(view, url, message, defaultValue, result)
            }
        }
        binding.coordinatorLayout.addView(webView)
        applyImmersiveMode()
        // ref=app is always added. Logged-in users whose status is not unverified also get their
        // nickname and, when the token call succeeds, a game token.
        val builder = UrlBuilder().setUrl(AppUrls.gameUrl).appendParam("ref", "app")
        if (Utils.isUser() && Utils.userStatus() != UserState.STATE_UNVERIFIED) {
            builder.appendParam("username", Utils.nickname() ?: "")
            // The token request runs in launchIo, and the URL is loaded only after it returns, so
            // for these users the page waits for the request. If success is not 1, the URL is
            // loaded without a token.
            launchIo {
                val json = MeApi(applicationContext).getGameToken()
                if (json.success == 1) builder.appendParam("token", json.response!!.token)
                runOnUiThread {
                    webView?.loadUrl(builder.build() ?: AppUrls.gameUrl)
                }
            }
        } else {
            webView?.loadUrl(builder.build() ?: AppUrls.gameUrl)
        }
    }

    /**
     * Also called from onResume, so the bars are hidden again each time the activity comes back.
     * Any exception is recorded instead of being thrown to the caller.
     */
    private fun applyImmersiveMode() {
        try {
            window?.setFlags(
                512,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
            window?.addFlags(1024)
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)
            // On API 30 and later, the insets controller also hides the system bars, lets a swipe
            // show them briefly, and lets content draw under them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
                window.insetsController?.setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                )
                window?.setDecorFitsSystemWindows(false)
                window?.insetsController?.let { controller ->
                    controller.hide(WindowInsets.Type.systemBars())
                    controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    )
                }
                window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                window?.statusBarColor = 0
            }
        } catch (ex: Exception) {
            AppController.crashlytics?.recordException(ex)
        }
    }

    /**
     * The page's quit command ends up here.
     */
    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * The binding must be inflated before setupWebView, because that method adds the WebView to
     * binding.coordinatorLayout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FullscreenGameBinding.inflate(layoutInflater)
        setContentView(binding.coordinatorLayout)
        setupWebView()
        logGameEvent()
        preloadAd()
    }

    /**
     * The page is blanked and loading stopped, pending handler messages are removed, and the view
     * is detached from its parent before destroy is called.
     */
    override fun onDestroy() {
        webView?.loadUrl("about:blank")
        webView?.stopLoading()
        webView?.webChromeClient = null
        webView?.handler?.removeCallbacksAndMessages(null)
        webView?.removeAllViews()
        (webView?.parent as ViewGroup?)?.apply {
            removeView(webView)
            removeAllViews()
        }
        webView?.destroy()
        binding.coordinatorLayout.removeView(webView)
        webView = null
        // Only MAX ads are destroyed here; AdMob ads are simply dropped when the slot is cleared.
        val loadedAd = AppController.adHelper?.getLoadedAd()
        (loadedAd as? MaxInterstitialAd)?.destroy()
        (loadedAd as? MaxRewardedAd)?.destroy()
        AppController.adHelper?.clearLoadedAds()
        // Nulling these makes the ?: return guards in preloadAd stop any later load.
        // showPreloadedAd's listener check then falls to adDidFail for rewarded ads. Callbacks
        // already handed to an SDK still run, but they return early on isDestroyed.
        rewardedAdCallback = null
        interstitialAdCallback = null
        rewardEarnedListener = null
        maxRewardedListener = null
        maxInterstitialListener = null
        // This only requests a collection; the runtime may ignore it.
        Runtime.getRuntime().gc()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        applyImmersiveMode()
    }

    companion object {
        fun requestInstantFullpageAd(activity: FullScreenGameActivity) {
            activity.loadAdmobInterstitial()
        }

        /**
         * Skipped once the activity is destroyed, so a reward that arrives after teardown does not
         * touch the page.
         */
        private fun onRewardEarned(activity: FullScreenGameActivity, item: RewardItem) {
            if (!activity.isDestroyed) {
                activity.notifyAdFinished()
            }
        }

        @JvmStatic
        fun shareScreenshot(activity: FullScreenGameActivity, imageData: String) {
            activity.shareImageData(imageData)
        }

        fun getWebView(activity: FullScreenGameActivity): WebView? {
            return activity.webView
        }

        @JvmStatic
        fun reloadWebView(activity: FullScreenGameActivity) {
            activity.setupWebView()
        }

        fun onAdLoadFailed2(activity: FullScreenGameActivity, type: AdType, errorCode: Int) {
            activity.onAdFailed(type, errorCode)
        }

        @JvmStatic
        fun notifyAdFailedStatic(activity: FullScreenGameActivity) {
            activity.notifyAdFailed()
        }

        @JvmStatic
        fun notifyAdFinishedStatic(activity: FullScreenGameActivity) {
            activity.notifyAdFinished()
        }

        @JvmStatic
        fun showAdStatic(activity: FullScreenGameActivity) {
            activity.showPreloadedAd()
        }
    }
}
