/*
 * Groups the signed-in user's account endpoints: bookmarks, sessions, blocked and followed users,
 * history, category lists, push settings, keyword filters and notifications. Each method builds a
 * URL from Utils.API_URL, adds a form map where needed and calls NetworkClient with true as the
 * flag that AuthApi passes as false. It returns the parsed JSON object or the raw text directly.
 * The outer class and NotificationApi pass their constructor context to some calls and null to
 * others, while FilterKeywordApi always passes null. None of these methods write local settings,
 * so callers must persist any result they need.
 */
package com.galteren.app.api

import android.content.Context
import com.galteren.app.Utils
import com.galteren.app.obj.Me
import com.galteren.app.obj.PushSetting
import com.galteren.app.obj.json.BlockedUserJson
import com.galteren.app.obj.json.FilterKeywordJson
import com.galteren.app.obj.json.FollowingUserJson
import com.galteren.app.obj.json.GameTokenJson
import com.galteren.app.obj.json.GeneralJson
import com.galteren.app.obj.json.NotificationJson
import com.galteren.app.obj.json.NotificationQuoteJson
import com.galteren.app.obj.json.SessionJson
import com.galteren.app.obj.json.SortCategoryJson
import com.galteren.app.utils.NetworkClient

class MeApi(private val context: Context?) {

    /**
     * catIds is sent unchanged, so its format is entirely up to the caller.
     */
    fun setBookmarkCategory(catIds: String): SortCategoryJson {
        val url = Utils.API_URL + "me/bookmark-category"
        val post = HashMap<String, String?>()
        post["cat_ids"] = catIds
        val http = NetworkClient
        return http.postAndParse(url, post, true,SortCategoryJson::class.java, context)
    }

    fun clearAllBookmarks(threadIds: String = ""): GeneralJson {
        val url = Utils.API_URL + "me/clear-all-bookmark"
        val http = NetworkClient
        // An empty threadIds, which is the default, sends a null form with no thread_ids field. A
        // non-empty string is sent unchanged.
        return if (threadIds.length > 0) {
            val post = HashMap<String, String?>()
            post["thread_ids"] = threadIds
            http.postAndParse(url, post, true, GeneralJson::class.java, context)
        } else  http.postAndParse(url, null, true, GeneralJson::class.java, context)
    }

    /**
     * page is inserted into the query as given, with no range check.
     */
    fun getSessionList(page: Int): SessionJson {
        val url = Utils.API_URL + "me/session/list?page=" + page
        val http = NetworkClient
        return http.fetchAs(url, true, SessionJson::class.java, context)
    }

    fun getBlockedUsers(): BlockedUserJson {
        val url = Utils.API_URL + "me/blocked-user"
        val http = NetworkClient
        return http.fetchAs(url, true, BlockedUserJson::class.java, context)
    }

    fun removeTotp(): GeneralJson {
        val url = Utils.API_URL + "me/2fa/totp/remove"
        val http = NetworkClient
        return http.postAndParse(url, null, true, GeneralJson::class.java, context)
    }

    fun getFollowingUsers(): FollowingUserJson {
        val url = Utils.API_URL + "me/following-user"
        val http = NetworkClient
        return http.fetchAs(url, true, FollowingUserJson::class.java, context)
    }

    fun getGameToken(): GameTokenJson {
        val url = Utils.API_URL + "me/game-token"
        val http = NetworkClient
        return http.fetchAs(url, true, GameTokenJson::class.java, context)
    }

    fun logoutAllOtherSessions(): GeneralJson {
        val url = Utils.API_URL + "me/session/logout-all-other"
        val http = NetworkClient
        // Uses fetchAs instead of postAndParse, so no form is sent, unlike logoutSession.
        return http.fetchAs(url, true, GeneralJson::class.java, context)
    }

    fun logoutSession(sId: String): GeneralJson {
        val url = Utils.API_URL + "me/session/logout"
        val post = HashMap<String, String?>()
        post["id"] = sId
        val http = NetworkClient
        // Passes a null context, unlike the other session calls in this class.
        return http.postAndParse(url, post, true, GeneralJson::class.java, null)
    }

    /**
     * noticeId goes into the path unencoded, and the reply is returned as raw text without
     * parsing.
     */
    fun markNoticeRead(noticeId: String): String {
        val url = Utils.API_URL + "me/notice/" + noticeId + "/read"
        val http = NetworkClient
        return http.fetchText(url, true)
    }

    fun removeHistory(threadIds: String = ""): GeneralJson {
        val url = Utils.API_URL + "me/remove-history"
        val http = NetworkClient
        return if (threadIds.length > 0) {
            val post = HashMap<String, String?>()
            // Unlike clearAllBookmarks, the ids are wrapped in brackets, so threadIds "12,34" is
            // sent as "[12,34]".
            post["thread_ids"] = "[$threadIds]"
            http.postAndParse(url, post, true, GeneralJson::class.java, context)
        } else {
            // An empty threadIds sends type=all instead of an empty form.
            val post = HashMap<String, String?>()
            post["type"] = "all"
            http.postAndParse(url, post, true, GeneralJson::class.java, context)
        }
    }

    fun updateCategoryList(catIds: String): GeneralJson {
        val url = Utils.API_URL + "me/update-category-list"
        val post = HashMap<String, String?>()
        post["cat_ids"] = catIds
        val http = NetworkClient
        return http.postAndParse(url, post, true, GeneralJson::class.java, context)
    }

    fun updateCustomCategory(catIds: String): GeneralJson {
        // catIds is appended to the query as given, without the URLEncode that addKeyword applies,
        // so it must already be URL-safe.
        val url = Utils.API_URL + "me/update-custom-category?cat_ids=" + catIds
        val http = NetworkClient
        return http.fetchAs(url, true, GeneralJson::class.java, context)
    }

    fun updatePushSetting(setting: String): PushSetting? {
        var pushSetting: PushSetting? = null
        // Any exception, whether from the request, from parsing or from a missing meta_data, is
        // swallowed, so a null result means failure of any kind.
        try {
            val url = Utils.API_URL + "me/update-push-setting"
            val post = HashMap<String, String?>()
            post["setting"] = setting
            val http = NetworkClient
            // The reply is parsed as Me, and only meta_data.push_setting is kept from it.
            pushSetting = http.postAndParse(url, post, true, Me::class.java, context)
                .meta_data.push_setting
        } catch (ex: Exception) {
        }
        return pushSetting
    }

    /**
     * Has the same form shape as updateSubcategoryList, with catId converted to a string and
     * subCatIds sent unchanged. Only the endpoint differs.
     */
    fun updateSubcategoryFilter(
        catId: Int,
        subCatIds: String
    ): SortCategoryJson {
        val url = Utils.API_URL + "me/update-subcategory-filter"
        val post = HashMap<String, String?>()
        post["cat_id"] = catId.toString()
        post["sub_cat_ids"] = subCatIds
        val http = NetworkClient
        return http.postAndParse(url, post, true, SortCategoryJson::class.java, context)
    }

    fun updateSubcategoryList(
        catId: Int,
        subCatIds: String
    ): SortCategoryJson {
        val url = Utils.API_URL + "me/update-subcategory-list"
        val post = HashMap<String, String?>()
        post["cat_id"] = catId.toString()
        post["sub_cat_ids"] = subCatIds
        val http = NetworkClient
        return http.postAndParse(url, post, true, SortCategoryJson::class.java, context)
    }

    class FilterKeywordApi {

        companion object {
            /**
             * baseUrl is computed once when the companion is first initialized, so a later change
             * to Utils.API_URL would not reach these calls.
             */
            private val baseUrl = Utils.API_URL + "me/filter-keyword"
            private val needsAuth = true
        }

        fun addKeyword(keyword: String): FilterKeywordJson {
            // keyword is URL-encoded here, but filterId in removeKeyword is appended without
            // encoding.
            val url = baseUrl + "/add?keyword=" + Utils.URLEncode(keyword)
            val http = NetworkClient
            return http.fetchAs(url, needsAuth, FilterKeywordJson::class.java, null)
        }

        fun getKeywords(): FilterKeywordJson {
            val http = NetworkClient
            // The list is fetched from baseUrl itself, with no path suffix.
            return http.fetchAs(baseUrl, needsAuth, FilterKeywordJson::class.java, null)
        }

        fun removeKeyword(filterId: String): FilterKeywordJson {
            val url = baseUrl + "/remove?filter_id=" + filterId
            val http = NetworkClient
            return http.fetchAs(url, needsAuth, FilterKeywordJson::class.java, null)
        }
    }

    class NotificationApi(private val context: Context?) {

        companion object {
            /**
             * baseUrl ends with a slash so paths can be appended directly. getNotifications
             * instead builds its URL from Utils.API_URL, giving me/notification?page= with no
             * slash before the query.
             */
            private val baseUrl = Utils.API_URL + "me/notification/"
        }

        fun clearNotifications(
            type: String = "",
            refId: String = ""
        ): GeneralJson {
            // A targeted clear needs both values non-empty. With type "quote" and refId "", both
            // are dropped and the plain clear URL is used.
            if (type.length > 0 && refId.length > 0) {
                val url = baseUrl + "clear?type=" + type + "&ref_id=" + refId
                val http = NetworkClient
                return http.fetchAs(url, true, GeneralJson::class.java, context)
            }
            val url = baseUrl + "clear"
            val http = NetworkClient
            return http.fetchAs(url, true, GeneralJson::class.java, context)
        }

        fun getThreadQuotes(threadId: Int, page: Int): NotificationQuoteJson {
            val url = baseUrl + "thread/" + threadId + "/quote?page=" + page
            val http = NetworkClient
            // Passes a null context, as markNotificationRead does, unlike the other calls in this
            // class.
            return http.fetchAs(url, true, NotificationQuoteJson::class.java, null)
        }

        fun getNotifications(page: Int): NotificationJson {
            val url = Utils.API_URL + "me/notification?page=" + page
            val http = NetworkClient
            return http.fetchAs(url, true, NotificationJson::class.java, context)
        }

        fun markNotificationRead(type: String, refId: String): GeneralJson {
            // type and refId are concatenated into the query without encoding.
            val url = baseUrl + "read?type=" + type + "&ref_id=" + refId
            val http = NetworkClient
            return http.fetchAs(url, true, GeneralJson::class.java, null)
        }

        fun markAllNotificationsRead(): GeneralJson {
            val url = baseUrl + "read-all"
            val http = NetworkClient
            return http.fetchAs(url, true, GeneralJson::class.java, context)
        }

        /**
         * Sends Utils.localFCMToken with the flag set to true, unlike the topic calls in
         * FcmTopicApi. unsubscribeNotifications mirrors this on the unsubscribe path.
         */
        fun subscribeNotifications(): GeneralJson {
            val url = baseUrl + "subscribe"
            val post = HashMap<String, String?>()
            post["token"] = Utils.localFCMToken
            Utils.log("[FCM] (user) me/notification/subscribe")
            val http = NetworkClient
            return http.postAndParse(url, post, true, GeneralJson::class.java, context)
        }

        fun unsubscribeNotifications(): GeneralJson {
            val url = baseUrl + "unsubscribe"
            val post = HashMap<String, String?>()
            post["token"] = Utils.localFCMToken
            Utils.log("[FCM] (user) me/notification/unsubscribe")
            val http = NetworkClient
            return http.postAndParse(url, post, true, GeneralJson::class.java, context)
        }
    }
}
