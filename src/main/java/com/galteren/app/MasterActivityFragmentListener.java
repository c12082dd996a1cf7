package com.galteren.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.f0_2;

/**
 * Holds a strong reference to the given activity for the listener's whole lifetime.
 */
public final class MasterActivityFragmentListener implements FragmentManager.OnBackStackChangedListener {
    public final MasterActivity activity;

    public MasterActivityFragmentListener(MasterActivity activity) {
        this.activity = activity;
    }

    // Forwards to the interface's default implementation
    @Override
    public void a(Fragment fragment, boolean z) {
        f0_2.a(this, fragment, z);
    }

    @Override
    public final void c() {
        // Passes the stored activity to MasterActivity.refreshFragmentFullscreenNow each time c()
        // is called.
        MasterActivity.refreshFragmentFullscreenNow(activity);
    }

    // Forwards to the interface's default implementation
    @Override
    public void b(Fragment fragment, boolean z) {
        f0_2.b(this, fragment, z);
    }
}
