/*
 * Runs once after the next layout pass and unregisters itself first. On Android N or later in
 * multi-window mode, if the group's top lies below the stored screen height, it hides the status
 * bar overlay and removes the content frame's margins.
 */
package com.galteren.app

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.FrameLayout.LayoutParams

class MultiWindowLayoutListener(
    private val group: ViewGroup,
    private val activity: MasterActivity, private val params: LayoutParams
) : OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        group.viewTreeObserver.removeOnGlobalLayoutListener(this)
        var pos = IntArray(2)
        group.getLocationOnScreen(pos)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // pos[1] is the group's top y coordinate on screen, filled in by getLocationOnScreen.
            if (activity.isInMultiWindowMode && pos[1] > AppController.screenHeight) {
                MasterActivity.getBinding(activity).statusBarOverlay?.visibility = View.GONE
                params.setMargins(0, 0, 0, 0)
                MasterActivity.getBinding(activity).contentFrame?.layoutParams = params
                MasterActivity.getBinding(activity).contentFrame?.requestLayout()
            }
        }
    }
}
