package com.galteren.pip_player

import android.content.Context
import com.galteren.app.intDpToPx
import com.galteren.app.runOnUiThread2

/**
 * The player's helpers, over the app's own: dp to px, logging, UI-thread posting and time labels.
 */
object Utils {
    fun dip(context: Context, dp: Int): Int = context.intDpToPx(dp)

    fun Log(message: String) = com.galteren.app.Utils.log(message)

    fun runOnUiThread(context: Context, action: () -> Unit) = context.runOnUiThread2 { action() }

    /** Whole seconds as m:ss, or h:mm:ss from one hour on (or always, with alwaysShowHours). */
    fun translateTime(seconds: Int, alwaysShowHours: Boolean): String {
        val total = maxOf(0, seconds)
        val hours = total / 3600
        val minutes = total % 3600 / 60
        val secs = total % 60
        return if (hours > 0 || alwaysShowHours) String.format("%d:%02d:%02d", hours, minutes, secs)
        else String.format("%d:%02d", minutes, secs)
    }
}
