/*
 * Holds the app's ad state. It turns a JSON ad configuration into per-position pools of weighted
 * ad entries, picks entries from those pools at random in proportion to their rates, and builds
 * the SDK views and requests for AdMob, AppLovin and in-house direct ads. loadAdConfig must run
 * before any pick, because it fills the creative map and the pools and computes the rate sums the
 * pickers draw against; until then every pick returns null. Fallback entries are built from an
 * entry's backfill list of ad type numbers, matched against the creative map. It also keeps a
 * small round-robin stock of AppLovin native ads, filled by a loader that re-triggers itself, and
 * one slot per network and format for a loaded interstitial or reward ad.
 */
package com.galteren.app.utils

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.applovin.mediation.AppLovinExtras
import com.applovin.mediation.ApplovinAdapter
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.gson.JsonElement
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.intDpToPx
import com.galteren.app.obj.AdConfigObject
import com.galteren.app.obj.enum_.AdPosition
import com.galteren.app.obj.enum_.AdType
import com.galteren.app.obj.json.AdConfig
import com.galteren.app.obj.json.AdConfigCreative
import com.galteren.app.obj.json.AdConfigDeliveryOptions
import java.util.concurrent.ConcurrentHashMap

class AdFactory() {
    // draw rate sums per position
    private var topicListCount = 0
    /**
     * Set from topicListCount after each config load; hasTopicListAds() exposes it so callers can
     * skip topic list ad work when the pool has no weight.
     */
    private var hasTopicListAds = false
    /**
     * Sum of drawRate over bottomBannerPool; pickBottomBannerAd draws a number against this total.
     */
    private var bottomBannerCount = 0
    private var hasBottomBannerAds = false
    /**
     * Each of these sums is the upper bound pickWeightedAd draws against for its pool, so it must
     * match the pool's current rates or the picks skew.
     */
    private var videoGameCenterCount = 0
    private var fullscreenCount = 0
    private var supportUsCount = 0
    // native ad stuff
    private val nativeAdStockSize = 3
    /**
     * Counts failed native loads since the loader was created; on each failure under this limit
     * the load is tried again.
     */
    private val nativeAdRetryLimit = 3 // exceed this -> loader destroyed
    // native ad
    private val nativeAds = ArrayList<MaxAd>()
    /**
     * Exists only while the stock is being filled; it is destroyed once the stock is full or the
     * retries run out.
     */
    private var nativeAdLoader: MaxNativeAdLoader? = null
    /**
     * Position of the next native ad to hand out; it wraps back to 0 after the last stocked ad.
     */
    private var nativeAdIndex = 0
    private var nativeAdRetryCount = 0
    // interstitials
    private var admobRewardAd: RewardedAd? = null
    private var admobInterstitial: InterstitialAd? = null
    private var applovinRewardAd: MaxRewardedAd? = null
    private var applovinInterstitial: MaxInterstitialAd? = null
    // configs
    private lateinit var creativesByType: ConcurrentHashMap<String, AdConfigCreative>
    /**
     * Returns the same map instance as creativesByType, typed as a read-only Map.
     */
    val creatives: Map<String, AdConfigCreative> get() = creativesByType
    /**
     * Pools are keyed by creative key, the same keys used in creativesByType, so a pool entry can
     * be matched back to its creative's ad type.
     */
    private lateinit var topicListPool: ConcurrentHashMap<String, AdObject>
    private lateinit var bottomBannerPool: ConcurrentHashMap<String, AdObject>
    private lateinit var videoGameCenterPool: ConcurrentHashMap<String, AdObject>
    private lateinit var fullscreenPool: ConcurrentHashMap<String, AdObject>
    private lateinit var supportUsPool: ConcurrentHashMap<String, AdObject>

    init {
        // ad objects
        creativesByType = ConcurrentHashMap()
        topicListPool = ConcurrentHashMap()
        bottomBannerPool = ConcurrentHashMap()
        videoGameCenterPool = ConcurrentHashMap()
        fullscreenPool = ConcurrentHashMap()
        supportUsPool = ConcurrentHashMap()
    }

    /**
     * Returns the first filled slot in a fixed priority order: AdMob reward, then AdMob
     * interstitial, then AppLovin interstitial, then AppLovin reward. The caller must check the
     * runtime type to know which one it got.
     */
    fun getLoadedAd(): Any? {
        if (admobRewardAd != null) {
            return admobRewardAd
        } else if (admobInterstitial != null) {
            return admobInterstitial
        } else if (applovinInterstitial != null) {
            return applovinInterstitial
        } else if (applovinRewardAd != null) {
            return applovinRewardAd
        }
        return null
    }

    /**
     * drawRate is the entry's weight in its pool; entries made by getFallbackAd use -1 and carry
     * the type they replace in mOriginAdType.
     */
    data class AdObject(val adTypeKey: String,
                   val adPosition: AdPosition,
                   val adUnit: String,
                   val drawRate: Int,
                   val options: AdConfigDeliveryOptions,
                   var mOriginAdType: AdType? = null)

    /**
     * Only the two AdMob types are stored here; other types are ignored, and AppLovin objects come
     * in through the setters. Each cast assumes the object matches the type passed with it.
     */
    fun onAdLoaded(type: AdType, ad: Any?) {
        if (ad == null) return
        Utils.log("[ADS] Game ad loaded -> ${ad.javaClass.simpleName}")
        when(type) {
            AdType.ADMOB_REWARD_AD -> {
                admobRewardAd = ad as RewardedAd
            }
            AdType.ADMOB_INTERSTITIAL -> {
                admobInterstitial = ad as InterstitialAd
            }
            else -> {}
        }
    }

    /**
     * Clears only the slot matching the failed type, so ads already loaded for other formats stay
     * available.
     */
    fun onInterstitialLoadFailed(type: AdType) {
        Utils.log("[ADS] interstitial load fail -> ${type.name}")
        when (type) {
            AdType.APPLOVIN_REWARD -> { applovinRewardAd = null }
            AdType.APPLOVIN_INTERSTITIAL -> { applovinInterstitial = null }
            AdType.ADMOB_INTERSTITIAL -> { admobInterstitial = null }
            AdType.ADMOB_REWARD_AD -> { admobRewardAd = null }
            else -> {}
        }
    }

    fun setApplovinInterstitial(interstitial: MaxInterstitialAd?) {
        applovinInterstitial = interstitial
    }

    fun setApplovinRewardAd(rewardAd: MaxRewardedAd?) {
        applovinRewardAd = rewardAd
    }

    /**
     * Empties all four slots at once, so getLoadedAd returns null until a new ad is stored.
     */
    fun clearLoadedAds() {
        admobRewardAd = null
        admobInterstitial = null
        applovinInterstitial = null
        applovinRewardAd = null
    }

    /**
     * Round robin over the stock. For example, with 3 stocked ads and the index at 2, it returns
     * ads[2] and resets the index to 0; with the index at 0, it returns ads[0] and moves to 1.
     */
    fun nextNativeAd(): MaxAd? {
        Utils.log("[NativeAD] obtaining: #${nativeAdIndex+1} of ${nativeAds.size}")
        // The log above runs even on an empty stock; this guard keeps the indexing below from
        // reading an empty list.
        if (nativeAds.isEmpty()) return null
        val ad = nativeAds[nativeAdIndex]
        if (nativeAdIndex+1 >= nativeAds.size) {
            nativeAdIndex = 0
        } else {
            ++nativeAdIndex
        }
        return ad
    }

    /**
     * Safe to call when no loader exists. After this, preloadNativeAds can make a new loader only
     * if it gets a context and the stock is empty.
     */
    fun destroyNativeAdLoader() {
        Utils.log("[NativeAD] Applovin topiclist loader destroyed")
        nativeAdLoader?.destroy()
        nativeAdLoader = null
    }

    /**
     * Called with a context to start filling the stock. The listener then calls it again without a
     * context, which skips creating a loader and only requests the next ad from the existing one.
     */
    fun preloadNativeAds(context: Context? = null) {
        // init
        if (nativeAdLoader == null && context != null) {
            // A loader is created only when the stock is empty. Once any ad has been stocked and
            // the loader is gone, later calls never refill the stock.
            val showNative = nativeAds.isEmpty()
            if (showNative) {
                Utils.log("[NativeAD] Applovin nativeAd loader is null, init")
                nativeAdLoader = MaxNativeAdLoader("YOUR_APPLOVIN_NATIVE_AD_UNIT_ID", context)
                nativeAdLoader!!.setNativeAdListener(object : MaxNativeAdListener() {
                    override fun onNativeAdClicked(p0: MaxAd) {}

                    // Each failure retries with the same loader until nativeAdRetryCount reaches
                    // the limit. With the limit at 3, that is the first load plus 3 retries before
                    // the loader is destroyed.
                    override fun onNativeAdLoadFailed(unitId: String, err: MaxError) {
                        Utils.log("onNativeAdLoadFailed()")
                        Utils.log("[NativeAD] Applovin topiclist onNativeAdLoadFailed(${err.code},${err.message}), (${nativeAds.size}/$nativeAdStockSize,DO RETRY $nativeAdRetryCount/$nativeAdRetryLimit)")
                        if (nativeAdRetryCount < nativeAdRetryLimit) {
                            nativeAdRetryCount += 1
                            preloadNativeAds()
                        } else {
                            Utils.log("[NativeAD] Applovin topiclist RETRY COUNT EXCEED, ABORT")
                            destroyNativeAdLoader()
                        }
                    }

                    override fun onNativeAdLoaded(
                        p0: MaxNativeAdView?,
                        ad: MaxAd
                    ) {
                        Utils.log("onNativeAdLoaded()")
                        // Each loaded ad is stocked and another is requested until the stock holds
                        // nativeAdStockSize ads; at 3 the loader is destroyed.
                        nativeAds.add(ad)
                        if (nativeAds.size < nativeAdStockSize) {
                            Utils.log("[NativeAD] Applovin topiclist onNativeAdLoaded(), (${nativeAds.size}/$nativeAdStockSize)")
                            preloadNativeAds()
                        } else {
                            Utils.log("[NativeAD] Applovin topiclist ad stock fulfilled (${nativeAds.size}/$nativeAdStockSize), destroy loader")
                            destroyNativeAdLoader()
                        }
                    }
                })
                // Index and retry count are reset only when a new loader is made, so retries are
                // counted per loader.
                nativeAdIndex = 0
                nativeAdRetryCount = 0
            }
        }
        // fetch
        if (nativeAds.size < nativeAdStockSize) {
            // Asks for one more ad; the listener callbacks continue the chain until the stock is
            // full or the retries are used up.
            Utils.log("[NativeAD] Applovin topiclist preload(), (${nativeAds.size}/$nativeAdStockSize)")
            nativeAdLoader?.loadAd()
        }
    }

    /**
     * Rebuilds the pools from the config and then recomputes each pool's rate sum. Creatives are
     * stored first because each pool entry looks up its ad unit by creative key.
     */
    fun loadAdConfig(adConfig: AdConfig) {
            Utils.log("[ADS] AdFactory: Setting ad pool")
            // Sums and pools are reset before the rebuild so rates from a previous config are not
            // added on top of the new ones.
            topicListCount = 0
            bottomBannerCount = 0
            videoGameCenterCount = 0
            fullscreenCount = 0
            topicListPool.clear()
            bottomBannerPool.clear()
            videoGameCenterPool.clear()
            fullscreenPool.clear()
            hasTopicListAds = false
            hasBottomBannerAds = false

            Utils.log("[ADS] AdFactory: pre-structing ad delivery")
            if (adConfig.creatives != null) {
                // Each creative entry is an object with an int "ad_type" and a string "ad_unit"; a
                // key seen again overwrites the earlier entry.
                for (creatives in adConfig.creatives!!.asJsonObject.entrySet()) {
                    creativesByType[creatives.key] = AdConfigCreative(
                        creatives.value.asJsonObject.get("ad_type").asInt,
                        creatives.value.asJsonObject.get("ad_unit").asString,
                    )
                }
                // Delivery is an object keyed by position number strings; each position holds an
                // object keyed by creative key, whose value has "rate" and "backfill".
                val creatives = adConfig.delivery
                Utils.log("[ADS] AdFactory->Pool: begin with delivery size ->${creatives.asJsonObject.entrySet().size}")
                var adPosition: AdPosition?
                for (adPositions in creatives.asJsonObject.entrySet()) {
                    // A key that is not a number makes toInt throw, which stops the whole load.
                    adPosition = AdPosition.byValue((adPositions.key as String).toInt())
                    for (adTypes in (adPositions.value as JsonElement).asJsonObject.entrySet()) {
                        // A new backfill list is built for every entry, so consuming one entry's
                        // backfill in getFallbackAd does not touch another's.
                        val backfill = ArrayList<Int>()
                        for (b in (adTypes.value as JsonElement).asJsonObject.get("backfill").asJsonArray) {
                            backfill.add(b.asInt)
                        }

                        val rate = (adTypes.value as JsonElement).asJsonObject.get("rate").asInt
                        val o = AdConfigDeliveryOptions(
                            rate,
                            backfill)
                        val key = (adTypes.key as String).toString()
                        when (adPosition) {
                            AdPosition.BOTTOM_BANNER -> {
                                // A delivery key with no matching creative still gets a pool
                                // entry, with an empty ad unit.
                                bottomBannerPool[key] = AdObject(
                                    adTypeKey = key,
                                    adPosition = AdPosition.BOTTOM_BANNER,
                                    adUnit = creativesByType[key]?.ad_unit ?: "",
                                    drawRate = o.rate,
                                    options = o
                                )
                            }
                            AdPosition.TOPIC_LIST -> {
                                topicListPool[key] = AdObject(
                                    adTypeKey = key,
                                    adPosition = AdPosition.TOPIC_LIST,
                                    adUnit = creativesByType[key]?.ad_unit ?: "",
                                    drawRate = o.rate,
                                    options = o
                                )
                            }
                            AdPosition.FULLSCREEN -> {
                                fullscreenPool[key] = AdObject(
                                    adTypeKey = key,
                                    adPosition = AdPosition.FULLSCREEN,
                                    adUnit = creativesByType[key]?.ad_unit ?: "",
                                    drawRate = o.rate,
                                    options = o
                                )
                            }
                            AdPosition.VIDEO_GAME_CENTER-> {
                                videoGameCenterPool[key] = AdObject(
                                    adTypeKey = key,
                                    adPosition = AdPosition.VIDEO_GAME_CENTER,
                                    adUnit = creativesByType[key]?.ad_unit ?: "",
                                    drawRate = o.rate,
                                    options = o
                                )
                            }
                            AdPosition.SUPPORT_US -> {
                                supportUsPool[key] = AdObject(
                                    adTypeKey = key,
                                    adPosition = AdPosition.SUPPORT_US,
                                    adUnit = creativesByType[key]?.ad_unit ?: "",
                                    drawRate = o.rate,
                                    options = o
                                )
                            }
                            // Entries for this position are logged and dropped, so they add
                            // nothing to any pool.
                            AdPosition.POST_CONTENT-> {
                                Utils.log("AdPosition.POST_CONTENT not implemented!")
                            }
                            else -> {}
                        }
                    }
                }
            } else {
                Utils.omfg("[ADS] AdFactory: adConfig creative is null")
            }
            // add all rates
            Utils.log("[ADS] AdFactory->Pool: AD_POSITION_TOPIC_LIST")
            // Sums the rates per pool. For example, two topic list entries with rates 60 and 40
            // give topicListCount 100, so they are picked about 60% and 40% of the time.
            for (ad in topicListPool) {
                val type = ad.key
                val adUnit = ad.value.adUnit
                Utils.log("[ADS] adType -> $type, adUnit->$adUnit")
                topicListCount += ad.value.drawRate
            }
            Utils.log("[ADS] AdFactory->Pool: AD_POSITION_BOTTOM_BANNER")
            for (ad in bottomBannerPool) {
                val type = ad.key
                val adUnit = ad.value.adUnit
                Utils.log("[ADS] adType -> $type, adUnit->$adUnit")
                bottomBannerCount += ad.value.drawRate
            }
            Utils.log("[ADS] AdFactory->Pool: AD_POSITION_VIDEO_GAME_CENTER")
            for (ad in videoGameCenterPool) {
                val type = ad.key
                val adUnit = ad.value.adUnit
                Utils.log("[ADS] adType -> $type, adUnit->$adUnit")
                videoGameCenterCount += ad.value.drawRate
            }
            Utils.log("[ADS] AdFactory->Pool: AD_POSITION_FULLSCREEN")
            for (ad in fullscreenPool) {
                val type = ad.key
                val adUnit = ad.value.adUnit
                Utils.log("[ADS] adType -> $type, adUnit->$adUnit")
                fullscreenCount += ad.value.drawRate
            }
            Utils.log("[ADS] AdFactory->Pool: AD_POSITION_SUPPORT_US")
            for (ad in supportUsPool) {
                val type = ad.key
                val adUnit = ad.value.adUnit
                Utils.log("[ADS] adType -> $type, adUnit->$adUnit")
                supportUsCount += ad.value.drawRate
            }
            Utils.log("[ADS] AdFactory->Pool: COMPLETED")
            // Both flags read false when a pool is empty or all its rates are 0, and
            // pickWeightedAd then returns null for that pool.
            hasTopicListAds = topicListCount > 0
            hasBottomBannerAds = bottomBannerCount > 0
        }

    // builds a replacement ad from the next backfill type of the given ad
    fun getFallbackAd(adObject: AdObject): AdObject? {
        // Consumes the head of the given entry's backfill list, so repeated calls on the same
        // entry go down the list in order.
        Utils.log("[ADS] triggering fallback -> ${adObject.adTypeKey} fallback size->${adObject.options.backfill.size}")
        val backfill = adObject.options.backfill
        val type = adObject.mOriginAdType
        // An exhausted backfill ends the chain with null.
        if (backfill.isEmpty()) return null
        // For example, with backfill [5, 7] this takes 5 and leaves [7]. If no creative has type
        // 5, the result is null even though 5 was used up.
        val nextAdType = backfill.removeAt(0)
        for (creative in creativesByType) {
            if (creative.value.ad_type == nextAdType) {
                // The replacement gets a copy of the remaining backfill, so its own fallbacks
                // continue from 7 in the example without changing the source entry again; rate -1
                // marks it as outside any weighted pool.
                return AdObject(
                    creative.key,
                    adObject.adPosition,
                    creative.value.ad_unit,
                    -1,
                    AdConfigDeliveryOptions(-1, ArrayList(backfill)),
                    type
                )
            }
        }
        return null
    }

    fun getCreatives(): ConcurrentHashMap<String, AdConfigCreative> {
        return creativesByType
    }

    /**
     * Finds the first creative whose type matches and returns that key's video game center entry.
     * If that key is not in the pool, the result is null rather than a random pick.
     */
    fun getAdForType(adType: AdType): AdObject? {
        for (creative in creativesByType) {
            val type = AdType.byValue(creative.value.ad_type)
            if (type == adType) {
                return videoGameCenterPool[creative.key]
            }
        }
        // Reached only when no creative has the requested type.
        return pickVideoGameCenterAd()
    }

    /**
     * Fullscreen counterpart of getAdForType; a number that AdType cannot map goes straight to a
     * weighted fullscreen pick.
     */
    fun getAdForTypeValue(adTypeValue: Int): AdObject? {
        val adType = AdType.byValue(adTypeValue) ?: return pickFullscreenAd()
        for (creative in creativesByType) {
            val type = AdType.byValue(creative.value.ad_type)
            if (type == adType) {
                return fullscreenPool[creative.key]
            }
        }
        return pickFullscreenAd()
    }

    fun pickBottomBannerAd(): AdObject? {
        return pickWeightedAd(bottomBannerPool, bottomBannerCount)
    }

    fun pickVideoGameCenterAd(): AdObject? {
        return pickWeightedAd(videoGameCenterPool, videoGameCenterCount)
    }

    fun pickFullscreenAd(): AdObject? {
        return pickWeightedAd(fullscreenPool, fullscreenCount)
    }

    fun pickTopicListAd(): AdObject? {
        return pickWeightedAd(topicListPool, topicListCount)
    }

    /**
     * Matches on the raw type number and also requires the key to be in the topic list pool, so a
     * creative used only elsewhere is skipped. The first match in map order wins.
     */
    fun getTopicListAdForType(type: Int): AdObject? {
        for (creative in creativesByType) {
            if (creative.value.ad_type == type && topicListPool.containsKey(creative.key) ) {
                return getTopicListAd(creative.key)
            }
        }
        return null
    }

    fun getTopicListAd(adTypeKey: String): AdObject? {
        return topicListPool[adTypeKey]
    }

    fun hasTopicListAds(): Boolean {
        return hasTopicListAds
    }

    /**
     * Builds a direct ad card from the config's direct content. Any tap on the card, or a finger
     * lift on an iframe, goes to adClickListener.
     */
    fun createDirectAdView(
        context: Context,
        adConfig: AdConfigObject,
        adClickListener: View.OnClickListener): View {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_topiclist_direct_ad, null, false)

        // ad content
        val content = adConfig.meta?.direct_content
        // Missing content leaves the title and subtitle empty, while the sponsor strip falls back
        // to a fixed label.
        view.findViewById<TextView>(R.id.ad_title).text = content?.title
        view.findViewById<TextView>(R.id.ad_sponsor).text = content?.subtitle
        view.findViewById<TextView>(R.id.ad_sponsor_strip).text = content?.sponsor ?: "贊助文章"

        // update theme for certain themes
        val xRoot = view.findViewById<CardView>(R.id.itemChannelContainer)
        // The card tint depends on the active theme number; the ripple foreground is removed.
        xRoot.setCardBackgroundColor(Color.parseColor(if (Utils.usingTheme == 43) "#13FFFFFF" else "#0A000000"))
        xRoot.foreground = null

        // bind the media content for iframe or img ads
        if (content?.media != null) {
            val media = content.media
            val screenWidth = AppController.screenWidth
            if (media!!.type == "iframe") {
                val webView = WebView(context)
                // JavaScript and DOM storage are enabled so the ad page can run scripts and keep
                // storage.
                webView.settings.javaScriptEnabled = true
                webView.settings.domStorageEnabled = true
                webView.loadUrl(media.link!!)
                val webViewContainer =
                    view.findViewById<FrameLayout>(R.id.ad_media_frame)
                webViewContainer.addView(webView)
                // size aspect ratio code
                webViewContainer.visibility = View.VISIBLE
                // Read after addView because a view gets its layout params only when added; the
                // FrameLayout fills them with FrameLayout.LayoutParams, which makes the cast below
                // hold.
                val lp = webView.layoutParams
                // Width is capped at the screen width only when the screen width is known. For
                // example, media 400 wide on a 360 screen gets 360; with screenWidth 0 it keeps
                // 400. Height is not scaled.
                lp.width =
                    if (media.width > screenWidth && screenWidth > 0) screenWidth else media.width
                lp.height = media.height
                (lp as FrameLayout.LayoutParams).gravity = Gravity.CENTER
                webView.layoutParams = lp
                // forward taps on the iframe to the ad click listener
                webView.setOnTouchListener { v, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                            adClickListener.onClick(v)
                    }
                    true
                }
            } else if (media.type == "img") {
                // Scales the image to fill the screen width. For example, a 540x300 image on a
                // 1080 screen gives factor 2.0 and a 1080x600 view.
                val computedWidth = screenWidth.toDouble() / media.width
                val newWidth = media.width * computedWidth
                val newHeight = media.height * computedWidth
                val imageView = view.findViewById<ImageView>(R.id.ad_media_img)
                imageView.visibility = View.VISIBLE
                val iv = imageView.layoutParams
                iv.height = newHeight.toInt()
                imageView.layoutParams = iv
                // Glide is asked for the same scaled size, so the bitmap matches the view set
                // above.
                Glide.with(context).load(media.link).apply(RequestOptions()
                        .override(newWidth.toInt(), newHeight.toInt()))
                    .into(imageView)
            }
        }

        // An extra background tint applies only when both the custom background setting and theme
        // 42 are active.
        if (AppSettings.isCustomBgEnabled) {
            if (Utils.usingTheme == 42) {
                view.setBackgroundColor(0x14000000)
            }
        }

        view.setOnClickListener(adClickListener)
        return view
    }

    /**
     * Walks the pool keeping a running total of rates and returns the first entry whose running
     * total exceeds the random draw. For example, with rates A=30 and B=70 (sum 100), a draw of 45
     * skips A (45 < 30 is false) and returns B (45 < 100).
     */
    private fun pickWeightedAd(map: ConcurrentHashMap<String, AdObject>, sum: Int): AdObject? {
        // weighted item selection algorithm (sum should not exceed Integer.MAX_VALUE)
        val keyset = map.keys.toList()
        // A zero sum means an empty pool or all rates 0, so there is nothing to draw.
        if (sum == 0) { return null }
        val randomNum: Int = Utils.getRandom(0, sum)
        var totalWeight = 0
        keyset.forEach {
            // Keys are copied into a list first, so a missing key here would throw.
            val ad = map[it]!!
            totalWeight += ad.drawRate
            if (randomNum < totalWeight) {
                return ad
            }
        }
        // Reached only if the draw is not below the final running total; the last key in iteration
        // order is returned.
        return map[keyset.last()]
    }

    /**
     * Creates and starts loading a standard-size AdMob banner for the entry's unit. AppLovin
     * mediation extras are attached so mediated AppLovin ads play muted.
     */
    fun createAdMobBanner(context: Context, ad: AdObject, index: Int, backfill: ArrayList<AdType>): AdView {
        val adView = AdView(context)
        adView.adUnitId = ad.adUnit
        adView.setAdSize(AdSize.BANNER)
        val adRequest = AdRequest.Builder()
        val extras = AppLovinExtras.Builder()
        extras.setMuteAudio(true)
        adRequest.addNetworkExtrasBundle(
            ApplovinAdapter::class.java,
            extras.build()
        )
        adView.loadAd(adRequest.build())
        return adView
    }

    /**
     * Loads with adUnitId when given, otherwise with the entry's own unit; no mediation extras are
     * attached here.
     */
    fun createAdMobBannerWithUnit(context: Context, adObject: AdObject, adUnitId: String? = null, index: Int, backfill: List<*>? = null): AdView {
        val adView = AdView(context)
        adView.adUnitId = adUnitId ?: adObject.adUnit
        adView.setAdSize(AdSize.BANNER)
        val adRequest = AdRequest.Builder()
        adView.loadAd(adRequest.build())
        return adView
    }

    /**
     * Nothing is stored here; the result or error arrives only through the callback.
     */
    fun loadAdMobInterstitial(context: Context, adObject: AdObject, callback: InterstitialAdLoadCallback) {
        val adRequest = AdRequest.Builder()
        InterstitialAd.load(context,
            adObject.adUnit,
            adRequest.build(),
            callback)
    }

    /**
     * Creates the AppLovin banner view at full width and 50dp high; loading it is left to the
     * caller.
     */
    fun createApplovinBanner(context: Context, ad: AdObject, index: Int, backfill: ArrayList<AdType>): MaxAdView {
        val adView = MaxAdView(ad.adUnit, context)
        adView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            intDpToPx(context, 50)
        )
        return adView
    }

    /**
     * Maps the AppLovin native template's fields onto the app's native ad layout. The returned
     * view has no ad yet and must be filled by a MaxAd, such as one from nextNativeAd.
     */
    fun createApplovinNativeAd(context: Context, adObject: AdObject): MaxNativeAdView {
        val binder = MaxNativeAdViewBinder.Builder(R.layout.native_adv_applovin)
        binder.setTitleTextViewId(R.id.newsTitle)
        binder.setBodyTextViewId(R.id.newsSummary)
        binder.setMediaContentViewGroupId(R.id.media_view_container)
        binder.setIconImageViewId(R.id.mainImage)
        binder.setCallToActionButtonId(R.id.call_to_action)
        return MaxNativeAdView(binder.build(), context)
    }
}
