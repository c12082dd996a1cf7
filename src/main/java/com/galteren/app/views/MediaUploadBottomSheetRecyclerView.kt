/*
 * A RecyclerView that receives click and long-press events from outside, with raw screen
 * coordinates and bottom sheet details. It forwards each one as performClick or performLongClick
 * on the child under the touch. Both entry points return early when parentFrag is unset or the
 * point lies in the fragment's FAB tray. They then shift y by an offset chosen from the sheet
 * state, plus 44 dp, before hit-testing. Nothing happens until parentFrag is assigned.
 */
package com.galteren.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.galteren.app.fragment.MediaUploadFragment
import com.galteren.app.intDpToPx

class MediaUploadBottomSheetRecyclerView : RecyclerView {
    var parentFrag: MediaUploadFragment? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {

    }

    /**
     * bottomSheetHeight is matched against BottomSheetBehavior state constants, so callers pass a
     * state rather than a pixel height. Expanded uses headerBarOffset, collapsed uses
     * headerTabsOffset, half-expanded uses collapsedOffset, and any other state uses 0. The 44 dp
     * is subtracted in every case. Example: expanded, headerBarOffset 150, rawY 900, and
     * intDpToPx(44) giving 132 result in a hit test at y 618.
     */
    private fun findChildViewAtPosition(x: Float, y: Float, bottomSheetHeight: Int, headerBarOffset: Int, headerTabsOffset: Int, collapsedOffset: Int): View? {
        val animationOffset = when (bottomSheetHeight) {
            BottomSheetBehavior.STATE_EXPANDED -> {
                headerBarOffset
            }
            BottomSheetBehavior.STATE_COLLAPSED -> {
                headerTabsOffset
            }
            BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                collapsedOffset
            }
            else -> {
                0
            }
        }
        val targetPos = this@MediaUploadBottomSheetRecyclerView.findChildViewUnder(x, y - animationOffset -
            this@MediaUploadBottomSheetRecyclerView.context.intDpToPx(44))
        return targetPos
    }

    fun longPressAt(
        it: MotionEvent,
        bottomSheetHeight: Int,
        headerBarOffset: Int,
        headerTabsOffset: Int,
        collapsedOffset: Int
    ) {
        if (parentFrag == null) {
            return
        }

        // Touches inside the FAB tray are not forwarded to list items.
        val pointInTray = parentFrag?.isPointInFabTray(it.rawX, it.rawY) ?: return
        if (pointInTray) {
            return
        }

        val target = findChildViewAtPosition(
            it.rawX,
            it.rawY,
            bottomSheetHeight,
            headerBarOffset,
            headerTabsOffset,
            collapsedOffset
        )

        // Only y is shifted, and x is passed through as rawX. When no child lies under the point,
        // nothing is clicked.
        target?.performLongClick()
    }

    /**
     * Same checks and hit test as longPressAt, ending in performClick instead.
     */
    fun clickAt(
        it: MotionEvent,
        bottomSheetHeight: Int,
        headerBarOffset: Int,
        headerTabsOffset: Int,
        collapsedOffset: Int
    ) {

        if (parentFrag == null) {
            return
        }

        val pointInTray = parentFrag?.isPointInFabTray(it.rawX, it.rawY) ?: return
        if (pointInTray) {
            return
        }

        val target = findChildViewAtPosition(
            it.rawX,
            it.rawY,
            bottomSheetHeight,
            headerBarOffset,
            headerTabsOffset,
            collapsedOffset
        )

        target?.performClick()
    }
}
