/*
 * Context callback that shows the SSL handshake failure toast through showToastSafely.
 */
package com.galteren.app.activity

import android.content.Context
import com.galteren.app.showToastSafely

object SslFailedToast : (Context) -> Unit {
    override fun invoke(ctx: Context) {
        ctx.showToastSafely("SSL 握手失敗")
    }
}
