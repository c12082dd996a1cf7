/*
 * Passes this layout's touches to a ViewDragHelper, whose inner callback decides which drags
 * capture the first child, keeps it within bounds and chooses where it settles on release.
 * computeScroll moves the settle on frame by frame. When the helper goes idle with the child fully
 * off the right side, the child is moved back into place and onSwipedBack runs. With enableGesture
 * false, touches take the plain FrameLayout path and the helper is not used.
 */
package com.galteren.app.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Holds a screen's content and lets the user drag it off to the right to go back. Dragging starts
 * at the left edge (or anywhere while full screen) and, once released past a third of the width
 * or flung right, the content slides out and onSwipedBack runs.
 */
public class SwipeBackLayout extends FrameLayout {
    private final ViewDragHelper helper;
    private boolean enableGesture = true;
    private boolean fullScreen = false;
    private Runnable onSwipedBack;

    public SwipeBackLayout(Context context) {
        super(context);
        helper = ViewDragHelper.create(this, new DragCallback());
        helper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    public ViewDragHelper getHelper() {
        return helper;
    }

    public boolean getEnableGesture() {
        return enableGesture;
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    /** With fullScreen a drag may start anywhere; otherwise only at the left edge. */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setOnSwipedBack(Runnable onSwipedBack) {
        this.onSwipedBack = onSwipedBack;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With gestures off, the helper sees none of the events, so no drag can start or continue.
        if (!enableGesture) return super.onInterceptTouchEvent(ev);
        // If the helper's pointer tracking throws one of these exceptions, this event is simply
        // not intercepted and the app does not crash.
        try {
            return helper.shouldInterceptTouchEvent(ev);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableGesture) return super.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here, so the helper sees every move
        // and the final up.
        helper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        // After a release, continueSettling(true) moves the child one step. While it reports more
        // to do, another animation frame is asked for, which calls computeScroll again.
        if (helper.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this);
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return enableGesture && (fullScreen || helper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId));
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            // An edge drag always captures the first child, the content, whatever child lies under
            // the finger.
            if (enableGesture && getChildCount() > 0) helper.captureChildView(getChildAt(0), pointerId);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // The child may move only to the right, and by at most one width. In a 1080-pixel-wide
            // layout, a left of -50 becomes 0 and a left of 1200 becomes 1080.
            return Math.max(0, Math.min(left, getWidth()));
        }

        @Override
        public void onViewReleased(View child, float xvel, float yvel) {
            // Going back needs a left beyond a third of the width (more than 360 in a 1080-wide
            // layout, by integer division) or a rightward fling faster than eight times the
            // helper's minimum velocity. Otherwise the child settles back at 0.
            boolean back = child.getLeft() > getWidth() / 3 || xvel > helper.getMinVelocity() * 8;
            helper.settleCapturedViewAt(back ? getWidth() : 0, child.getTop());
            // invalidate starts the redraws whose computeScroll calls drive the settle.
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE && getChildCount() > 0) {
                View child = getChildAt(0);
                // Only a child that ended at or beyond the width counts as swiped away. The width
                // check stops a zero-width layout from firing, since there any left of 0 or more
                // would pass.
                if (child.getLeft() >= getWidth() && getWidth() > 0) {
                    // The child is put back at left 0 before onSwipedBack runs, so the content is
                    // in place if this layout stays on screen.
                    child.offsetLeftAndRight(-child.getLeft());
                    if (onSwipedBack != null) onSwipedBack.run();
                }
            }
        }
    }
}
