/*
 * Subscribes and unsubscribes this device's FCM token to server-side notification topics. Each
 * global method calls the single-topic method for two fixed topic names in turn, logs both success
 * values and then records the state in the fcm_global_subscribed setting. Each single-topic
 * request posts Utils.localFCMToken with the topic name and parses the reply as GeneralJson, using
 * the context given to the constructor.
 */
package com.galteren.app.api

import android.content.Context
import com.galteren.app.Utils
import com.galteren.app.obj.json.GeneralJson
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.NetworkClient

class FcmTopicApi(private val context: Context?) {
    fun subscribeGlobalTopics() {
        val json1 = subscribeTopic("li-prod-global-all")
        val json2 = subscribeTopic("li-prod-global-topic1")
        Utils.log(
            "[FCM] (精選) notification/subscribe -> FCM_DIRECT_GLOBAL:" + json1.success + "/" +
                    "FCM_DIRECT_CH1:" + json2.success
        )
        // The flag is set to true whatever json1.success and json2.success were, so it records
        // that the calls were made, not that both topics were accepted.
        AppSettings.edit2().putBoolean("fcm_global_subscribed", true)
            .apply()
    }

    fun unsubscribeGlobalTopics() {
        val json1 = unsubscribeTopic("li-prod-global-all")
        val json2 = unsubscribeTopic("li-prod-global-topic1")
        Utils.log(
            "[FCM] (精選) notification/unsubscribe -> FCM_DIRECT_GLOBAL:" + json1.success + "/" +
                    "FCM_DIRECT_CH1:" + json2.success
        )
        AppSettings.edit2().putBoolean("fcm_global_subscribed", false)
            .apply()
    }

    fun subscribeTopic(topic: String): GeneralJson {
        val url = Utils.API_URL + "notification/subscribe"
        val post = HashMap<String, String?>()
        // The token is read at call time, so it must already be obtained before any subscribe or
        // unsubscribe call runs.
        post["token"] = Utils.localFCMToken
        post["topic"] = topic
        Utils.log("[FCM] (精選) notification/subscribe <- $topic")
        val http = NetworkClient
        return http.postAndParse(url, post, false, GeneralJson::class.java, context)
    }

    fun unsubscribeTopic(topic: String): GeneralJson {
        val url = Utils.API_URL + "notification/unsubscribe"
        val post = HashMap<String, String?>()
        post["token"] = Utils.localFCMToken
        post["topic"] = topic
        Utils.log("[FCM] (精選) notification/unsubscribe -> $topic")
        val http = NetworkClient
        return http.postAndParse(url, post, false, GeneralJson::class.java, context)
    }
}
