/*
 * Parses a fetched post's raw JSON as GeneralJson on the UI thread, only to read success. It then
 * forwards the unchanged raw text to Requester.onSuccessResponse when success == 1, or otherwise
 * to Requester.onErrorResponse. Both calls get url in single quotes as their first argument.
 */
package com.galteren.app.fragment

import android.content.Context
import com.galteren.app.obj.json.GeneralJson

class PostContentResultOnUi(
    private val fragment: ThreadWebFragment,
    private val content: String,
    private val url: String
) : (Context) -> Unit {

    override fun invoke(context: Context) {
        val response = fragment.masterActivity!!.gson.fromJson(
            content,
            GeneralJson::class.java
        )
        if (response.success == 1) {
            fragment.webView?.evaluateOnUiThread(
                "Requester.onSuccess" +
                        "Response(" +
                        "'$url'," +
                        content + ")"
            )
        } else {
            fragment.webView?.evaluateOnUiThread(
                "Requester.onError" +
                        "Response(" +
                        "'$url'," +
                        content + ")"
            )
        }
    }
}
