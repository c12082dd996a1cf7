/*
 * Shows a toast on the given Context with the result's error_message, or a fixed fallback text
 * when that is null.
 */
package com.galteren.app.fragment

import android.content.Context
import com.galteren.app.showToast
import com.galteren.app.obj.json.GeneralJson

class BookmarkErrorToast(private val result: GeneralJson) : (Context) -> Unit {

    override fun invoke(runOnUiThread: Context) {
        runOnUiThread.showToast(result.error_message ?: "無法加入賣飛佛")
    }

}
