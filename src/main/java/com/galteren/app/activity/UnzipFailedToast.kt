/*
 * Context callback that shows the system-file unzip failure toast through showToastSafely.
 */
package com.galteren.app.activity

import android.content.Context
import com.galteren.app.showToastSafely

object UnzipFailedToast : (Context) -> Unit {
    override fun invoke(ctx: Context) {
        ctx.showToastSafely("解壓系統檔案失敗")
    }
}
