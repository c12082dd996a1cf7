/*
 * Unzip listener for the splash screen that logs some progress values in develop builds. When
 * unzipping starts, it puts the circular progress bar into indeterminate mode on the UI thread.
 */
package com.galteren.app.activity

import com.galteren.app.AppConfig
import com.galteren.app.Utils
import com.galteren.app.runOnUiThread2
import com.galteren.app.utils.UnzipHelper

class UnzipProgressListener(
    private val fragment: SplashFragment
) : UnzipHelper.UnzipListener {

    override fun onProgress(progress: Int) {
        // Logs only values divisible by 10, such as 30 but not 35, and only when DEVELOP is set.
        if (AppConfig.DEVELOP && progress % 10 == 0) {
            Utils.log("[ZIP] Unzipping -> $progress")
        }
    }

    override fun onStart() {
        // A detached fragment has no context, so the bar change and the start log are skipped.
        val context = fragment.context ?: return
        // Switches the bar to indeterminate when the unzip starts.
        context.runOnUiThread2 {
            fragment.binding.circularProgress?.indeterminateMode = true
            Utils.log("[ZIP] Begin unzip...")
        }
    }
}
