/*
 * Context callback that shows the system-file download failure toast through showToastSafely.
 */
package com.galteren.app.activity

import android.content.Context
import com.galteren.app.showToastSafely

object DownloadFailedToast : (Context) -> Unit {
    override fun invoke(ctx: Context) {
        ctx.showToastSafely("下載系統檔案失敗，請重試")
    }
}
