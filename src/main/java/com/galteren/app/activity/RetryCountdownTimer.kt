/*
 * Shows the remaining whole seconds in the splash status text once per second. When it ends, it
 * shows a retrying message, clears the fragment's stored timer and restarts the boot sequence.
 */
package com.galteren.app.activity

import android.os.CountDownTimer
import com.galteren.app.runOnUiThread2
import kotlin.math.ceil

class RetryCountdownTimer(
    private val fragment: SplashFragment,
    millis: Long
) : CountDownTimer(millis, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        // Rounds up, so 4,200 ms remaining shows as 5 seconds.
        val secLeft = ceil(millisUntilFinished.toDouble() / 1000.0).toInt()
        val context = fragment.context ?: return
        context.runOnUiThread2 {
            fragment.binding.statusText?.text = "$secLeft 秒後自動重試…"
        }
    }

    override fun onFinish() {
        val context = fragment.context
        if (context != null) {
            context.runOnUiThread2 {
                fragment.binding.statusText?.text = "正在重試…"
            }
        }
        // The stored timer is cancelled and cleared before the restart, so a new boot attempt can
        // set its own timer.
        fragment.countDownTimer?.cancel()
        fragment.countDownTimer = null
        fragment.startBootSequence()
    }
}
