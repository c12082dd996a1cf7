package com.galteren.app.activity

import com.galteren.app.obj.json.GeneralJson
import org.json.JSONException
import org.json.JSONObject

/** Called on main thread after post fetch completes. Forwards result to WebView JS callback. */
class PostFetchCallback(private val fragment: ThreadPageFragment, private val response: String, private val url: String) : (android.content.Context) -> Unit {
    /**
     * With no masterActivity or gson, the error callback runs even for a good response.
     */
    override fun invoke(ctx: android.content.Context) {
        val gson = fragment.masterActivity?.gson
        // A body that is not JSON goes to the error callback.
        val postResponse = runCatching { gson?.fromJson(response, GeneralJson::class.java) }.getOrNull()
        if (postResponse != null && postResponse.success == 1) {
            fragment.webView?.evaluateOnUiThread("Requester.onSuccessResponse(" + JSONObject.quote(url) + "," + jsonLiteral(response) + ")")
        } else {
            fragment.webView?.evaluateOnUiThread("Requester.onErrorResponse(" + JSONObject.quote(url) + "," + jsonLiteral(response) + ")")
        }
        // Loading ends whichever callback ran.
        fragment.setLoading(false)
    }

    /**
     * A JSON object is sent as an object literal; any other text is sent as a quoted JS string.
     */
    private fun jsonLiteral(response: String): String =
        try {
            JSONObject(response).toString()
        } catch (e: JSONException) {
            JSONObject.quote(response)
        }
}
