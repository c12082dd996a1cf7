// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here: only the members this app calls. It shows no ad and loads nothing; every load reports "no fill".
package com.google.android.gms.ads.mediation;

/** Marks a mediation adapter that takes network extras through an AdRequest. */
public interface MediationExtrasReceiver {
}
