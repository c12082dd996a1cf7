/*
 * Five-second countdown that does nothing on its one-second ticks and dispatches splash startup
 * stage 102 when it ends.
 */
package com.galteren.app.activity

import android.os.CountDownTimer

class DelayedRedirectTimer(
    private val fragment: SplashFragment
) : CountDownTimer(5000, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        // no-op
    }

    override fun onFinish() {
        fragment.dispatchStartupStage(102)
    }
}
