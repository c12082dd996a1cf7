/*
 * When the boot animation finishes, marks the splash fragment stopped and dispatches startup stage
 * 2.
 */
package com.galteren.app.activity

import com.galteren.app.utils.BootAnimator

class ConfirmCallback(
    private val fragment: SplashFragment
) : BootAnimator.AnimationCallback {
    override fun onAnimationFinished() {
        fragment.stopped = true
        fragment.dispatchStartupStage(2)
    }
}
