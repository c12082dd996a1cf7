// Stand-in for the MaterialPreferenceLibrary (com.lb.material_preferences_library), which is not served here: only the members this app calls.
package com.lb.material_preferences_library.custom_preferences;

import android.content.Context;
import android.util.AttributeSet;

/** A preference that picks one value from a list: the platform android.preference.ListPreference, inflated from preference XML. */
public class ListPreference extends android.preference.ListPreference {
    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
