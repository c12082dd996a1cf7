/*
 * Sends a logout request for the given user, API token and FCM token on the calling thread. On
 * success it removes the safety_logout preference. On the UI thread it then cancels the supplied
 * animator and fills the splash progress bar to 100. On failure it only logs the error code and
 * message.
 */
package com.galteren.app.activity

import android.animation.ValueAnimator
import com.galteren.app.Utils
import com.galteren.app.runOnUiThread2
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.NetworkClient

class EmergencyLogoutTask(
    private val userId: String,
    private val apiToken: String,
    private val fcmToken: String,
    private val fragment: SplashFragment,
    private val valueAnimator: ValueAnimator
) : () -> Unit {

    override fun invoke() {
        Utils.log("[SYS] Emergency logging out...")
        val logoutInfo = NetworkClient.logout(userId, apiToken, fcmToken)
        // Only a success value of 1 counts as logged out; any other value goes to the logging
        // branch.
        if (logoutInfo.success == 1) {
            Utils.log("[SYS] logged out")
            val prefs = AppSettings.getEdit()
            prefs.remove("safety_logout").apply()
            val ctx = fragment.context
            // If the fragment is detached, the preference is still cleared but the animator and
            // bar are left alone.
            if (ctx != null) {
                ctx.runOnUiThread2 {
                    valueAnimator.cancel()
                    fragment.binding.circularProgress?.progress = 100f
                }
            }
        } else {
            Utils.log(
                "[SYS] Logout err:#" + logoutInfo.error_code +
                    " becuz of ->" + logoutInfo.error_message
            )
        }
    }
}
