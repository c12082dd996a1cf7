/*
 * Wraps the user endpoints of the app's API. Each method builds a URL under Utils.API_URL with the
 * user id in the path and passes it, with the optional context, to NetworkClient. NetworkClient
 * parses the response into the requested JSON class. Listing and profile calls return
 * TopicListJson or ProfileJson, while actions such as following, blocking and hiding return
 * GeneralJson.
 */
package com.galteren.app.api

import android.content.Context
import com.galteren.app.Utils
import com.galteren.app.escapeHtml
import com.galteren.app.obj.json.GeneralJson
import com.galteren.app.obj.json.ProfileJson
import com.galteren.app.obj.json.TopicListJson
import com.galteren.app.utils.NetworkClient

class UserApi(
    private val context: Context?
) {

    companion object {
        val replyTimeKey = "reply_time"
        val createTimeKey = "create_time"
    }

    fun getUserThreads(user_id: String, page: Int, sort: String): TopicListJson {
        // user_id, page and sort go into the URL without encoding. getUserReplies uses the same
        // query under thread/reply.
        return NetworkClient.fetchAs("${Utils.API_URL}user/$user_id/thread?page=$page&sort=$sort",true,TopicListJson::class.java, context)
    }

    fun getUserReplies(user_id: String, page: Int, sort: String): TopicListJson {
        return NetworkClient.fetchAs("${Utils.API_URL}user/$user_id/thread/reply?page=$page&sort=$sort",true,TopicListJson::class.java, context)
    }

    fun getProfile(user_id: String): ProfileJson {
        Utils.omfg("profile call")
        return NetworkClient.fetchAs("${Utils.API_URL}user/$user_id/profile",true,ProfileJson::class.java, context)
    }

    fun unsubscribeNotification(user_id: String): GeneralJson {
        // Unsubscribing is the only call here that posts a body: the locally stored FCM token,
        // sent under the key token.
        val dataMap = mapOf("token" to Utils.localFCMToken)
        return NetworkClient.postAndParse("${Utils.API_URL}user/$user_id/notification/unsubscribe", dataMap, false, GeneralJson::class.java, context)
    }

    fun followUser(user_id: String): GeneralJson {
        return NetworkClient.fetchAs("${Utils.API_URL}user/$user_id/follow",true,GeneralJson::class.java, context)
    }

    fun unfollowUser(user_id: String): GeneralJson {
        return NetworkClient.fetchAs("${Utils.API_URL}user/$user_id/unfollow",true,GeneralJson::class.java, context)
    }

    fun blockUser(user_id: String, reason: String): GeneralJson {
        // The reason is HTML-escaped, URL-encoded, then lowercased as a whole. An empty reason
        // leaves out the query, so the request goes to .../block with no parameter. The local val
        // shadows the parameter.
        val reason = if (reason.isNotEmpty()){
            "?reason=${Utils.URLEncode(reason.escapeHtml()).lowercase()}"
        } else { "" }
        return NetworkClient.fetchAs("${Utils.API_URL}user/$user_id/block$reason" , true, GeneralJson::class.java, context)
    }

    fun unblockUser(user_id: String): GeneralJson {
        return NetworkClient.fetchAs("${Utils.API_URL}user/$user_id/unblock",true,GeneralJson::class.java, context)
    }

    fun hideUser(user_id: String): GeneralJson {
        return NetworkClient.fetchAs("${Utils.API_URL}user/$user_id/disappear",true,GeneralJson::class.java, context)
    }

    fun removeDisappear(user_id: String): GeneralJson {
        return NetworkClient.fetchAs("${Utils.API_URL}user/$user_id/remove-disappear",true,GeneralJson::class.java, context)
    }

    fun updateBlockReason(
        user_id: String,
        reason: String
    ) : GeneralJson {
        // Builds the reason query the same way as blockUser, so an empty reason sends
        // update-reason with no parameter.
        val reason = if (reason.isNotEmpty()){
            "?reason=${Utils.URLEncode(reason.escapeHtml()).lowercase()}"
        } else { "" }
        return NetworkClient.fetchAs("${Utils.API_URL}user/$user_id/block/update-reason$reason" , true, GeneralJson::class.java, context)
    }

}
