/*
 * Performs a GET or a POST with the given headers and returns the result to the page's JavaScript
 * Requester object, tagged with callbackKey. A non-null response goes to onSuccessResponse and a
 * null one to onErrorResponse, both through runOnUiThread2.
 */
package com.galteren.app.fragment

import com.galteren.app.Utils
import com.galteren.app.runOnUiThread2
import com.galteren.app.utils.NetworkClient
import org.json.JSONObject

class NativeRequestTask(
    private val isGet: Boolean, private val url: String,
    private val headers: HashMap<String, String>, private val post: JSONObject?, private val fragment: ThreadWebFragment,
    private val callbackKey: String
) : () -> Unit {
    override fun invoke() {
        val resp = if (isGet) {
            // For GET the post body is not passed on.
            NetworkClient.getWithHeaders(url, headers)
        } else {
            NetworkClient.postWithHeaders(url, headers, post)
        }
        Utils.log("resp-> $resp")
        if (resp != null) {
            fragment.context?.runOnUiThread2 {
                // JSONObject.quote turns the body into an escaped string literal, so {"a":1}
                // arrives as the string "{\"a\":1}", not as an object.
                fragment.getWebViewOf()
                    ?.evaluateOnUiThread("Requester.onSuccessResponse('$callbackKey', ${JSONObject.quote(resp)})")
            }
        } else {
            fragment.context?.runOnUiThread2 {
                // resp is null in this branch, so the second argument is always the text 'null'.
                fragment.getWebViewOf()
                    ?.evaluateOnUiThread("Requester.onErrorResponse('$callbackKey', '$resp')")
            }
        }
    }
}
