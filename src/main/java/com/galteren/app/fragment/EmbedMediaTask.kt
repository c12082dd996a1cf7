/*
 * Parses a JSON media description and hands it to the host activity's player, sending YouTube
 * sources to playVideo and og:video sources to playNativeVideo, then logs a pop-player analytics
 * event for the current thread.
 */
package com.galteren.app.fragment

import android.content.Context
import com.galteren.app.AppController
import org.json.JSONObject

class EmbedMediaTask(private val data: String, private val fragment: ThreadWebFragment) :
    (Context) -> Unit {
    override fun invoke(context: Context) {
        val json = JSONObject(data)
        // getString throws JSONException on any missing key, so all five fields must be present
        // before anything plays.
        val elId = json.getString("elId")
        val sourceType = json.getString("source_type")
        val sourceData = json.getString("source_data")
        val sourceUrl = json.getString("source_url")
        val watermark = json.getString("watermark")
        // Any other source type opens no player, but the analytics event below is still logged
        // when a thread is set.
        if (sourceType == "youtube") {
            fragment.masterActivity?.playVideo(sourceData, elId, watermark, sourceUrl)
        } else if (sourceType == "og:video") {
            fragment.masterActivity?.playNativeVideo(sourceData, elId, watermark, sourceUrl)
        }
        if (fragment.thread != null) {
            AppController.analyticsTracker()
                .logPopPlayer(fragment.thread!!.title, fragment.thread!!.thread_id, sourceType)
        }
    }
}
