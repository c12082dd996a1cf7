/*
 * Opens the version's download URL through a system chooser, started from the splash fragment's
 * context.
 */
package com.galteren.app.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.galteren.app.obj.Version

class OpenUrlChooser(
    private val version: Version.VersionDownload,
    private val fragment: SplashFragment
) : (Context) -> Unit {

    override fun invoke(ctx: Context) {
        try {
            val browserIntent = Intent.createChooser(
                Intent(Intent.ACTION_VIEW, Uri.parse(version.url)),
                "開啟於"
            )
            // Lets the chooser start even if the context is not an activity.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val startCtx = fragment.context
            // When the fragment is detached, nothing is started.
            if (startCtx != null) {
                startCtx.startActivity(browserIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
