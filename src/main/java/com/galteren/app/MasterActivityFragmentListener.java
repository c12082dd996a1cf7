package com.galteren.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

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
    public void onBackStackChangeStarted(Fragment fragment, boolean z) {
        FragmentManager.OnBackStackChangedListener.super.onBackStackChangeStarted(fragment, z);
    }

    @Override
    public final void onBackStackChanged() {
        // Passes the stored activity to MasterActivity.refreshFragmentFullscreenNow on each back
        // stack change.
        MasterActivity.refreshFragmentFullscreenNow(activity);
    }

    // Forwards to the interface's default implementation
    @Override
    public void onBackStackChangeCommitted(Fragment fragment, boolean z) {
        FragmentManager.OnBackStackChangedListener.super.onBackStackChangeCommitted(fragment, z);
    }
}
