/*
 * A CoordinatorLayout that never intercepts touch events, so touches go to its children and its
 * behaviors cannot take them over through interception.
 */
package com.galteren.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.coordinatorlayout.widget.CoordinatorLayout

class NonTouchableCoordinatorLayout : CoordinatorLayout {
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet, i: Int) : super(
        context,
        attributeSet,
        i
    )
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = false
}
