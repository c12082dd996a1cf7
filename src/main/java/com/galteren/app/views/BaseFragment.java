package com.galteren.app.views;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galteren.app.MasterActivity;

/**
 * Base of every screen fragment: keeps its host MasterActivity and puts the fragment's view in a
 * SwipeBackLayout, so a drag from the left edge goes back as the back key does.
 */
public class BaseFragment extends Fragment {
    /** Set when another screen is added on top of this one. */
    public boolean isCovered = false;
    /** Set when the screen above this one was closed. */
    public boolean resumedFromBack = false;
    private MasterActivity masterActivity;
    private SwipeBackLayout swipeBackLayout;

    public MasterActivity getMasterActivity() {
        return masterActivity;
    }

    public void setMasterActivity(MasterActivity masterActivity) {
        this.masterActivity = masterActivity;
    }

    public SwipeBackLayout getSwipeBackLayout() {
        if (swipeBackLayout == null) {
            swipeBackLayout = new SwipeBackLayout(requireContext());
            swipeBackLayout.setOnSwipedBack(() -> {
                FragmentActivity activity = getActivity();
                if (activity != null && isAdded()) activity.onBackPressed();
            });
        }
        return swipeBackLayout;
    }

    public View attachToSwipeBackLayout(View view) {
        SwipeBackLayout layout = getSwipeBackLayout();
        layout.removeAllViews();
        layout.addView(view);
        return layout;
    }

    public View wrapContentView(View view) {
        return attachToSwipeBackLayout(view);
    }

    public View wrapRootView(View view) {
        return attachToSwipeBackLayout(view);
    }

    public View wrapWithToolbar(View view) {
        return attachToSwipeBackLayout(view);
    }

    public View wrapContent(View view) {
        return attachToSwipeBackLayout(view);
    }

    public void setSwipeBackEnabled(boolean enabled) {
        getSwipeBackLayout().setEnableGesture(enabled);
    }
}
