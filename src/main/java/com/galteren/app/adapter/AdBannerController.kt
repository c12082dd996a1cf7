package com.galteren.app.adapter

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RelativeLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.galteren.app.AppController
import com.galteren.app.MasterActivity
import com.galteren.app.Utils
import com.galteren.app.fragment.WebViewFragment3
import com.galteren.app.obj.AdConfigObject
import com.galteren.app.openUrl
import com.galteren.app.utils.AdFactory

/**
 * Places a banner ad into a holder's container and, when the primary network fails, retries with
 * an AdMob fallback view if one is set.
 */
class AdBannerController(private var context: Context) {
    companion object {

        class AdmobBannerListener(private val holder: AdBannerHolder, private val view: AdView, private val controller: AdBannerController, private val adObject: AdFactory.AdObject, private val position: Int) : AdListener() {
            override fun onAdLoaded() {
                // Clears whatever the container held so only the newly loaded banner shows; throws
                // if the holder has no container.
                holder.getContainer()!!.removeAllViews()
                holder.getContainer()!!.addView(view)
                // Every AdMob banner shares the controller's one full-width params object, so all
                // get the same size.
                view.layoutParams = controller.getLayoutParams()
            }

            override fun onAdFailedToLoad(err: LoadAdError) {
                Utils.log("[ADS] Admob banner (" + this.adObject.getAdUnit() + ") fail (" + err.b() + "), fallback...")
                // With no fallback view, a failed load leaves the container as it was.
                if (controller.getFallbackAd() != null) {
                    controller.showFallback(adObject, position)
                }
            }
        }

        class MaxBannerListener(private val holder: AdBannerHolder, private val view: MaxAdView, private val isMrec: Boolean, private val position: Int, private val controller: AdBannerController, private val adObject: AdFactory.AdObject) : MaxAdViewAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                holder.getContainer()!!.removeAllViews()
                holder.getContainer()!!.addView(view)
                // Detaching the listener after the first load means later refreshes of this view
                // neither re-add it nor trigger the fallback.
                view.setListener(null)
                Utils.log("[ADS] Applovin " + (if (isMrec) "mrec" else "banner") + " @" + position + " onAdLoaded...")
            }

            override fun onAdDisplayed(ad: MaxAd) {
                Utils.log("[ADS] Applovin " + (if (isMrec) "mrec" else "banner") + " @" + position + " onAdDisplayed...")
            }

            override fun onAdHidden(ad: MaxAd) {}
            override fun onAdClicked(ad: MaxAd) {}
            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                Utils.log("[ADS] Applovin " + (if (isMrec) "mrec" else "banner") + " @" + position + " fail (" + error.getCode() + ')')
                if (controller.getFallbackAd() != null) {
                    controller.showFallback(adObject, position)
                }
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
            override fun onAdExpanded(ad: MaxAd) {}
            override fun onAdCollapsed(ad: MaxAd) {}
        }

        class AdClickListener(private val config: AdConfigObject, private val controller: AdBannerController) : View.OnClickListener {
            override fun onClick(v: View) {
                // Only "img", "post" and "new_page" react to a tap; any other or missing type does
                // nothing.
                when (config.getMeta()?.getDirect_content()?.getType()) {
                    "img" -> {
                        if (config.getMeta()?.getDirect_content()?.getTarget_url() != null) {
                            openUrl(AppController.getAppContext(), config.getMeta()?.getDirect_content()?.getTarget_url())
                        }
                    }
                    "post", "new_page" -> {
                        if (config.getMeta()?.getDirect_content()?.getTarget_url() != null) {
                            if (config.getMeta()?.getDirect_content()?.getType() == "post") {
                                val activity = controller.getActivity()
                                if (activity != null) {
                                    // Throws if the target has no title.
                                    activity.showFragment(WebViewFragment3.create(config.getMeta()?.getDirect_content()?.getTarget_url()!!, config.getMeta()?.getDirect_content()?.getTitle()!!))
                                }
                            } else {
                                try {
                                    val launchBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(config.getMeta()?.getDirect_content()?.getTarget_url()))
                                    launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    // Nothing opens when the controller's context is not a
                                    // MasterActivity.
                                    controller.getActivity()?.startActivity(launchBrowser)
                                } catch (e: ActivityNotFoundException) {
                                    // If no activity handles the URL directly, a chooser is shown
                                    // instead.
                                    val launchBrowser = Intent.createChooser(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(config.getMeta()?.getDirect_content()?.getTarget_url())),
                                        "開啟於"
                                    )
                                    launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    controller.getActivity()?.startActivity(launchBrowser)
                                }


                            }
                        }
                    }
                    else -> {

                    }
                }
            }
        }
    }

    private var fallbackAd: AdView? = null
    private var bannerLayoutParams: RelativeLayout.LayoutParams
    private var screenwidth = context.resources.displayMetrics.widthPixels

    init {
        // Full screen width with a height of a tenth of it, e.g. 1080 px wide gives 1080 x 108.
        // Width is read once at construction, so rotation does not resize it.
        bannerLayoutParams = RelativeLayout.LayoutParams(screenwidth, (screenwidth * 0.1f).toInt())
        fallbackAd = null
    }

    fun getLayoutParams(): RelativeLayout.LayoutParams {
        return bannerLayoutParams
    }

    fun getFallbackAd(): AdView? {
        return fallbackAd
    }

    fun getActivity(): MasterActivity? {
        // Null when built with any other context, such as the application context; tap handlers
        // then skip opening pages.
        return if (context is MasterActivity) context as MasterActivity else null
    }

    /**
     * Does nothing while fallbackAd is null.
     */
    fun showFallback(adObject: AdFactory.AdObject, position: Int) {
        val fallback = fallbackAd
        if (fallback != null) {
            fallback.loadAd(AdRequest.Builder().build())
            // Wraps the fallback's own unit id as an AdMob object, so its log line names the
            // fallback unit rather than the one that failed.
            fallback.adListener = AdmobBannerListener(adObject.getHolder(), fallback, this, AdFactory.AdObject(AdNetworks.ADMOB, fallback.adUnitId), position)
        }
    }
}
