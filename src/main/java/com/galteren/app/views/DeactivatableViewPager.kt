/*
 * A ViewPager that neither handles nor intercepts touches while pagingEnabled is false, so swiping
 * cannot change pages.
 */
package com.galteren.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class DeactivatableViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    private var pagingEnabled = true

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (pagingEnabled) {
            super.onTouchEvent(ev)
        } else {
            false
        }
    }

    /**
     * Exceptions from ViewPager's own interception are swallowed and treated as not intercepting.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (pagingEnabled) {
            try {
                super.onInterceptTouchEvent(ev)
            } catch (e: Exception) {
                false
            }
        } else {
            false
        }
    }
}
