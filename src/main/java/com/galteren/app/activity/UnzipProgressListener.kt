package com.galteren.app.activity

import com.galteren.app.AppConfig
import com.galteren.app.Utils
import com.galteren.app.runOnUiThread
import com.galteren.app.utils.UnzipHelper

class UnzipProgressListener(
    private val fragment: SplashFragment
) : UnzipHelper.UnzipListener {

    override fun onUnzipProgress(progress: Int) {
        // Logs only in develop builds, and only at multiples of ten such as 0, 10 and 20.
        if (AppConfig.DEVELOP && progress % 10 == 0) {
            Utils.log("[ZIP] Unzipping -> $progress")
        }
    }

    override fun onUnzipFinished() {
        val context = fragment.context ?: return
        // Switches the bar to indeterminate once the unzip listener reports finished.
        runOnUiThread(context) {
            fragment.binding.circularProgress?.setIndeterminateMode(true)
            Utils.log("[ZIP] Begin unzip...")
        }
    }
}
