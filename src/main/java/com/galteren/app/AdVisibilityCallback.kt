/*
 * Shows the activity's shared ad overlay view when an ad is presented and hides it when the ad is
 * dismissed.
 */
package com.galteren.app

import android.view.View
import com.galteren.app.views.AdOverlayView.AdOverlayListener

class AdVisibilityCallback(val finishOnDismiss: Boolean, private val activity: MasterActivity) :
    AdOverlayListener {
    override fun onPresented() {
        Utils.log("ad incoming...")
        var ad = MasterActivity.getAdOverlayView()
        ad?.visibility = View.VISIBLE
    }

    override fun onDismissed() {
        Utils.log("ad dismiss-ing...")
        var ad = MasterActivity.getAdOverlayView()
        ad?.visibility = View.GONE
        // When finishOnDismiss is set, the activity finishes only after the overlay has been
        // hidden.
        if (finishOnDismiss) {
            activity.finish()
        }
    }


}
