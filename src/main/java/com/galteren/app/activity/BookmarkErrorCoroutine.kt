/*
 * Toasts the result's error message on the fragment, falling back to fixed text when the message
 * is null.
 */
package com.galteren.app.activity

import com.galteren.app.obj.json.GeneralJson
import com.galteren.app.showFragmentToast

internal fun ThreadPageFragment.bookmarkError(result: GeneralJson) {
    showFragmentToast(this, result.error_message ?: "無法加入賣飛佛")
}
