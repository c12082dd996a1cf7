/*
 * ViewPager that can still intercept multi-finger gestures after a child has asked it not to. It
 * records each disallow request. For an event with more than one pointer, it briefly re-enables
 * interception around the dispatch, then restores the child's request.
 */
package com.galteren.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

class ZoomableViewPager(context: Context, attrs: AttributeSet) : androidx.viewpager.widget.ViewPager(context, attrs) {

    private var disallowIntercept = false

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // With a single pointer, or when no child has disallowed interception, dispatch is
        // unchanged.
        if (ev.pointerCount > 1 && disallowIntercept) {
            requestDisallowInterceptTouchEvent(false)
            val handled = super.dispatchTouchEvent(ev)
            requestDisallowInterceptTouchEvent(true)
            return handled
        } else {
            return super.dispatchTouchEvent(ev)
        }
    }

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // The field mirrors the latest request, including the temporary one from
        // dispatchTouchEvent, which is why that method requests true again afterwards.
        this.disallowIntercept = disallowIntercept
        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }
}
