// Stand-in for the MaterialPreferenceLibrary (com.lb.material_preferences_library), which is not served here: only the members this app calls.
package com.lb.material_preferences_library.custom_preferences;

import android.content.Context;
import android.util.AttributeSet;

/** A preference with an on/off switch: the platform android.preference.SwitchPreference, inflated from preference XML. */
public class SwitchPreference extends android.preference.SwitchPreference {
    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
