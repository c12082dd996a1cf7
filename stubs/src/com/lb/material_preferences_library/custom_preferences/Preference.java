// Stand-in for the MaterialPreferenceLibrary (com.lb.material_preferences_library), which is not served here: only the members this app calls.
package com.lb.material_preferences_library.custom_preferences;

import android.content.Context;
import android.util.AttributeSet;

/** A preference row: the platform android.preference.Preference, inflated from preference XML. */
public class Preference extends android.preference.Preference {
    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
