/*
 * Loads one thread page off the UI thread. It records the thread and page in the recent list and
 * fetches raw JSON, adding ThreadApi.getSortScore() when the bookmark flag is set. It parses that
 * JSON with the activity's Gson and hands both the parsed and raw forms to ContentLoadedOnUi. Any
 * exception, including a non-numeric threadId or page, is logged, recorded to crashlytics when
 * present, and sent to the page's error callback.
 */
package com.galteren.app.fragment

import com.galteren.app.AppController
import com.galteren.app.api.ThreadApi
import com.galteren.app.obj.json.ContentJson
import com.galteren.app.runOnUiThread2

class LoadContentRequest(
    private val threadId: String,
    private val page: String,
    private val fragment: ThreadWebFragment,
    private val url: String
) : () -> Unit {

    override fun invoke() {
        try {
            AppController.recentList.addRecent(
                threadId.toInt(),
                page.toInt()
            )
            val rawJson = if (fragment.threadFragment.isBookmarkFlag) {
                ThreadApi(fragment.context).fetchThreadPage(
                    threadId.toInt(),
                    page.toInt(),
                    ThreadApi.getSortScore()
                )
            } else {
                ThreadApi(fragment.context).fetchThreadPage(
                    threadId.toInt(),
                    page.toInt()
                )
            }
            val response = fragment.masterActivity!!.gson.fromJson(
                rawJson,
                ContentJson::class.java
            )
            // Stops without a callback if the fragment lost its context during the fetch.
            if (fragment.context == null) {
                return
            }
            fragment.context?.let {
                runOnUiThread2(
                    it,
                    ContentLoadedOnUi(response, fragment, url, rawJson)
                )
            }

        } catch (e: Exception) {
            e.printStackTrace()
            AppController.crashlytics?.recordException(e)
            fragment.webView?.evaluateOnUiThread(
                "Requester.onError" +
                        "Response(" +
                        "'$url','')"
            )
        }
    }
}
