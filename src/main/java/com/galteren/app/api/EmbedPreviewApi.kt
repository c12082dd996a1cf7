/*
 * Asks the server for a preview URL for a link, sending the link URL-encoded in the query string.
 */
package com.galteren.app.api

import com.galteren.app.Utils
import com.galteren.app.utils.NetworkClient
import org.json.JSONObject

class EmbedPreviewApi {

    fun fetchPreviewUrl(url: String): String? {
        val url = (Utils.API_URL + "post/embedframe/get-preview-url?url=" + Utils.URLEncode(url))
        val http = NetworkClient
        val json = JSONObject(http.fetchText(url, true))
        // The url field is returned only when success equals 1, and any other value gives null. A
        // reply missing success, response or url makes org.json throw JSONException instead.
        if (json.getInt("success") == 1) {
            val response = json.getJSONObject("response")
            return response.getString("url")
        }
        return null
    }
}
