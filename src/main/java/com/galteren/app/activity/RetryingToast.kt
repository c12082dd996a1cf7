/*
 * Context callback that shows the retrying toast through showToastSafely.
 */
package com.galteren.app.activity

import android.content.Context
import com.galteren.app.showToastSafely

object RetryingToast : (Context) -> Unit {
    override fun invoke(ctx: Context) {
        showToastSafely(ctx, "正在重試")
    }
}
