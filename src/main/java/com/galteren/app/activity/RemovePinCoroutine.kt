/*
 * Applies a pin-removal response: success tells the page script to drop the pin, and failure shows
 * the server error as a toast.
 */
package com.galteren.app.activity

import com.galteren.app.obj.json.PinnedReplyJson
import com.galteren.app.showFragmentToast

fun removePin(fragment: ThreadPageFragment, response: PinnedReplyJson) {
    if (response.success == 1) {
        fragment.webView?.evaluateOnUiThread("APP.remove_pin()")
    } else {
        fragment.showFragmentToast(response.error_message)
    }
}
