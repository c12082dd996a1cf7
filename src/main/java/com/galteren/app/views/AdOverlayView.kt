/*
 * Hides an ad web layout until its ad loads, then shows it over a black background and tells an
 * optional listener; a failed load takes the same path as a dismissal, which clears the showing
 * flag, notifies the listener and then destroys the ad.
 */
package com.galteren.app.views

import android.content.Context
import android.graphics.Color
import android.view.View
import com.galteren.app.Utils

class AdOverlayView(context: Context, adUnit: String, extra: String?) : AdWebLayout(context, adUnit, "", extra, false) {
    interface AdOverlayListener {
        fun onPresented()
        fun onDismissed()
    }

    private var callback: AdOverlayListener? = null

    private var adShowing = false

    init {
        visibility = View.GONE
    }

    override fun onAdLoaded() {
        setBackgroundColor(Color.BLACK)

        visibility = View.VISIBLE
        Utils.log("present")
        adShowing = true
        callback?.onPresented()
    }

    override fun onAdFailed() {
        onDismiss()
    }

    override fun onDismiss() {
        Utils.log("dismiss")
        adShowing = false
        callback?.onDismissed()
        destroyAd()
    }

    fun setAdShowing(showing: Boolean) {
        adShowing = showing
    }

    fun isAdShowing(): Boolean {
        return adShowing
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    fun setCallback(callback: AdOverlayListener) {
        this.callback = callback
    }
}
