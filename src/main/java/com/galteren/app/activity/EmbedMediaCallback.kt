/*
 * Parses a JSON string of media fields, hands playback to the host activity chosen by source type,
 * then logs the play against the fragment's current thread, if one is set.
 */
package com.galteren.app.activity

import android.content.Context
import com.galteren.app.AppController
import org.json.JSONObject

/** Runs on the UI thread. Plays embedded media (YouTube/og:video) and logs the playback. */
class EmbedMediaCallback(private val data: String, private val fragment: ThreadPageFragment) : (Context) -> Unit {
    override fun invoke(ctx: Context) {
        // All five keys are read before anything plays, so a missing key throws JSONException and
        // nothing starts or is logged.
        val jsonObject = JSONObject(data)
        val elId = jsonObject.getString("elId")
        val sourceType = jsonObject.getString("source_type")
        val sourceData = jsonObject.getString("source_data")
        val sourceUrl = jsonObject.getString("source_url")
        val watermark = jsonObject.getString("watermark")

        // Any other source type plays nothing, but it is still logged below.
        if (sourceType == "youtube") {
            fragment.masterActivity?.playVideo(sourceData, elId, watermark, sourceUrl)
        } else if (sourceType == "og:video") {
            fragment.masterActivity?.playNativeVideo(sourceData, elId, watermark, sourceUrl)
        }

        fragment.getThread()?.let { mThread ->
            AppController.logger.logPopPlayer(mThread.title, mThread.thread_id, sourceType)
        }
    }
}
