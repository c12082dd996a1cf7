/*
 * After onCreate has set the content, places a lazily created SwipeBackLayout between the window's
 * decor view and its first child, and finishes the activity when the layout reports a swipe back.
 */
package com.galteren.app.views;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen activity: wraps the window's content in a SwipeBackLayout so a drag from
 * the left edge finishes the activity.
 */
public class BaseActivity extends AppCompatActivity {
    private SwipeBackLayout swipeBackLayout;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        SwipeBackLayout layout = getSwipeBackLayout();
        // The parent check stops a second onPostCreate from wrapping the content again, and an
        // empty decor leaves nothing to wrap.
        if (layout.getParent() == null && decor.getChildCount() > 0) {
            View content = decor.getChildAt(0);
            // The content must leave the decor first, because a view can have only one parent.
            decor.removeView(content);
            layout.addView(content);
            decor.addView(layout);
        }
    }

    public SwipeBackLayout getSwipeBackLayout() {
        if (swipeBackLayout == null) {
            swipeBackLayout = new SwipeBackLayout(this);
            swipeBackLayout.setOnSwipedBack(this::finish);
        }
        return swipeBackLayout;
    }

    public SwipeBackLayout getSwipeLayout() {
        return getSwipeBackLayout();
    }
}
