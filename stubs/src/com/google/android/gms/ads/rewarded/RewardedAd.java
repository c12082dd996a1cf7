// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here: only the members this app calls. It shows no ad and loads nothing; every load reports "no fill".
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/** A full-screen ad that earns the user a reward. No load ever yields one here. */
public abstract class RewardedAd {

    /** Tells callback "no fill" on the main thread. */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(
                new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads")));
    }

    public abstract void show(Activity activity, OnUserEarnedRewardListener listener);
}
