// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here: only the members this app calls. It shows no ad and loads nothing; every load reports "no fill".
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/** Told how an interstitial load ended. */
public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
