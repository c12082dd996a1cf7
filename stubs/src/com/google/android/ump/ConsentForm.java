// Stand-in for the Google User Messaging Platform SDK (com.google.android.ump), which is not served here: only the members this app calls. No consent service is reachable, so no consent is ever gathered.
package com.google.android.ump;

/** The consent form a user is shown. */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** formError is null when the form was shown and closed, or none was needed. */
        void onConsentFormDismissed(FormError formError);
    }
}
