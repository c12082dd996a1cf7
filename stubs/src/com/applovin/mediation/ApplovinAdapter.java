// Stand-in for the AppLovin mediation adapter for Google Mobile Ads (com.applovin.mediation), which is not served here: only the members this app calls.
package com.applovin.mediation;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

/** The adapter class an AdRequest's AppLovin extras are filed under; it mediates nothing here. */
public class ApplovinAdapter implements MediationExtrasReceiver {
}
