package com.galteren.app.views

import android.content.Context
import android.util.AttributeSet
import androidx.customview.widget.ViewDragHelper

/**
 * The androidx DrawerLayout with its two edge drag helpers exposed, so screens can size each
 * edge and switch edge dragging on and off.
 */
class DrawerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    androidx.drawerlayout.widget.DrawerLayout(context, attrs, defStyleAttr) {

    val leftDragger: ViewDragHelper
        get() = dragger("mLeftDragger")

    val rightDragger: ViewDragHelper
        get() = dragger("mRightDragger")

    private fun dragger(name: String): ViewDragHelper {
        val field = androidx.drawerlayout.widget.DrawerLayout::class.java.getDeclaredField(name)
        field.isAccessible = true
        return field.get(this) as ViewDragHelper
    }
}

typealias DrawerToggle = androidx.appcompat.app.ActionBarDrawerToggle
