/*
 * Turns download byte counts into a percentage and shows it on the splash fragment's circular
 * progress bar on the UI thread.
 */
package com.galteren.app.activity

import com.galteren.app.runOnUiThread2
import com.galteren.app.utils.NetworkClient

class DownloadProgressListener(
    private val fragment: SplashFragment
) : NetworkClient.DownloadProgressListener {

    override fun onProgress(totalBytes: Long, downloadedBytes: Long) {
        // A detached fragment has no context, so the update is skipped.
        val context = fragment.context ?: return

        context.runOnUiThread2 {
            // Gives a 0–100 percentage; for example, 250 of 1000 bytes gives 25.0.
            val progress = downloadedBytes.toFloat() / totalBytes * 100
            fragment.binding.circularProgress?.progress = progress
        }
    }
}
