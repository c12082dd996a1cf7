package com.galteren.app.views

import android.app.Activity
import com.galteren.app.Utils

// Ad shown in the topic list

class DfpTopicListAd(activity: Activity, placeholderUnitId: String?, adUnit: String) :
		AdWebLayout(activity, adUnit, "", placeholderUnitId)
{
	/**
	 * A failed load is handled as a dismissal, so the ad is destroyed.
	 */
	override fun onAdFailed()
	{
		// Dismiss
		onDismiss()
	}

	override fun onAdLoaded()
	{
		// Show ad

		Utils.log("[ADS] DFP TopicListAd present")

		// Set only once a load succeeds.
		adShowing = true
	}

	override fun onDismiss()
	{
		destroyAd()
    }

    // On ad show
    var adShowing = false

	fun setCallback(callback: AdCallback)
	{

	}

	interface AdCallback
	{

	}
}
