// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here: only the members this app calls. It shows no ad and loads nothing; every load reports "no fill".
package com.google.android.gms.ads;

/** Told how a banner load ended. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
