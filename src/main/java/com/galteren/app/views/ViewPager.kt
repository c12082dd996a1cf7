package com.galteren.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Returning true from canScroll leaves the drag to the child, so disabling paging hands horizontal
 * swipes to WebView children.
 */
class ViewPager(context: Context, attrs: AttributeSet) : androidx.viewpager.widget.ViewPager(context, attrs) {

    private var scrollEnabled = true

    // A WebView child only takes the horizontal scroll while paging is disabled
    override fun canScroll(v: View, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
        if (v is WebView) return !scrollEnabled
        return super.canScroll(v, checkV, dx, x, y)
    }

    /**
     * Pass false to let WebView children take horizontal drags.
     */
    fun setCanScroll(canScroll: Boolean) {
        scrollEnabled = canScroll
    }
}
