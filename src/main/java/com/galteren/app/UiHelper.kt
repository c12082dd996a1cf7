package com.galteren.app

import android.content.Context
import android.net.Uri

/**
 * The AppUtilsKt helpers under the UiHelper name some callers use.
 */
object UiHelper {
    fun intDpToPx(context: Context, dp: Int): Int = context.intDpToPx(dp)
    fun launchIo(action: () -> Unit) = com.galteren.app.launchIo(action)
    fun isDownloadManagerEnabled(context: Context): Boolean = context.isDownloadManagerEnabled()
    fun getMimeType(url: String): String = url.getMimeType()
    fun getFileNameFromUrl(url: String): String? = url.getFileNameFromUrl()
    fun getVideoId(uri: Uri): String? = uri.getVideoId()
}
