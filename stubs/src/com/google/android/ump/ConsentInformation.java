// Stand-in for the Google User Messaging Platform SDK (com.google.android.ump), which is not served here: only the members this app calls. No consent service is reachable, so no consent is ever gathered.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** The user's consent state. Updating it always fails here: there is no service to ask. */
public class ConsentInformation {

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    ConsentInformation() {
    }

    /** Tells onFailure, on the main thread, that the consent service cannot be reached. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(() ->
                onFailure.onConsentInfoUpdateFailure(new FormError("No consent service is reachable.")));
    }

    /** Nothing is stored, so there is nothing to forget. */
    public void reset() {
    }
}
