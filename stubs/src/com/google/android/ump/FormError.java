// Stand-in for the Google User Messaging Platform SDK (com.google.android.ump), which is not served here: only the members this app calls. No consent service is reachable, so no consent is ever gathered.
package com.google.android.ump;

/** Why a consent update or form failed. */
public class FormError {
    private final String message;

    FormError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
