/*
 * Performs one GET or POST with custom headers on the calling thread and reports the outcome to
 * the fragment's web page through Requester.onSuccessResponse or Requester.onErrorResponse,
 * passing the caller's callback key so the script can match the reply to its request. Both
 * callbacks are posted to the UI thread, and both are skipped when the fragment has no context.
 */
package com.galteren.app.activity

import com.galteren.app.Utils
import com.galteren.app.runOnUiThread2
import com.galteren.app.utils.NetworkClient
import org.json.JSONObject

internal class FetchRequestTask(
    private val isGet: Boolean,
    private val url: String,
    private val headers: HashMap<String, String>,
    private val post: JSONObject?,
    private val fragment: ThreadPageFragment,
    private val callbackKey: String
) : () -> Unit {
    override fun invoke() {
        // The post body is sent only for POST, and a null response is treated as failure.
        val response = if (isGet) {
            NetworkClient.getWithHeaders(url, headers)
        } else {
            NetworkClient.postWithHeaders(url, headers, post)
        }
        Utils.log("resp-> $response")
        if (response != null) {
            val context = fragment.context
            if (context != null) {
                context.runOnUiThread2 {
                    val webView = fragment.getWebView()
                    // The response is passed whole as a quoted JS string literal
                    webView?.evaluateOnUiThread("Requester.onSuccessResponse(${JSONObject.quote(callbackKey)}, ${JSONObject.quote(response)})")
                }
            }
        } else {
            val context2 = fragment.context
            if (context2 != null) {
                context2.runOnUiThread2 {
                    val webView = fragment.getWebView()
                    webView?.evaluateOnUiThread("Requester.onErrorResponse(${JSONObject.quote(callbackKey)}, '$response')")
                }
            }
        }
    }
}
