package com.galteren.app.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.f0_2;

/**
 * Holds a strong reference to the given activity for the listener's whole lifetime.
 */
public final class NewSettingFragmentListener implements FragmentManager.OnBackStackChangedListener {
    public final NewSettingActivity activity;

    public NewSettingFragmentListener(NewSettingActivity activity) {
        this.activity = activity;
    }

    // Forwards to the interface's default implementation
    @Override
    public void a(Fragment fragment, boolean z) {
        f0_2.a(this, fragment, z);
    }

    @Override
    public final void c() {
        // Passes the stored activity to NewSettingActivity.restoreGesture each time c() is called.
        NewSettingActivity.restoreGesture(activity);
    }

    // Forwards to the interface's default implementation
    @Override
    public void b(Fragment fragment, boolean z) {
        f0_2.b(this, fragment, z);
    }
}
