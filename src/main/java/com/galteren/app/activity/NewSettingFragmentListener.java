package com.galteren.app.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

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
    public void onBackStackChangeStarted(Fragment fragment, boolean z) {
        FragmentManager.OnBackStackChangedListener.super.onBackStackChangeStarted(fragment, z);
    }

    @Override
    public final void onBackStackChanged() {
        // Passes the stored activity to NewSettingActivity.restoreGesture each time the back stack
        // changes.
        NewSettingActivity.restoreGesture(activity);
    }

    // Forwards to the interface's default implementation
    @Override
    public void onBackStackChangeCommitted(Fragment fragment, boolean z) {
        FragmentManager.OnBackStackChangedListener.super.onBackStackChangeCommitted(fragment, z);
    }
}
