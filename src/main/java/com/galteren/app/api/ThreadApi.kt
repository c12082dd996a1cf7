/*
 * Builds URLs for the forum's thread endpoints under Utils.API_URL and returns either parsed JSON
 * objects or raw text. GET requests go through NetworkClient.fetchAs or fetchText, and POST
 * requests send a string map through postAndParse. Every page argument of zero or below is sent as
 * page 1. The favorites, history and read-later lists read one 20-row page of thread ids from the
 * local database and then fetch those threads in a single request through fetchThreadsByIds. The
 * companion holds the sort-order strings used by the thread page and search calls.
 */
package com.galteren.app.api

import android.content.Context
import com.google.gson.Gson
import com.galteren.app.Utils
import com.galteren.app.obj.json.BBCodeJson
import com.galteren.app.obj.json.CreateChildThreadJson
import com.galteren.app.obj.json.GeneralJson
import com.galteren.app.obj.json.ImagesListJson
import com.galteren.app.obj.json.LikeJson
import com.galteren.app.obj.json.PinnedReplyJson
import com.galteren.app.obj.json.TopicListJson
import com.galteren.app.obj.json.VoteJson
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.NetworkClient

/**
 * Each call blocks on NetworkClient and casts the result to the class it asked for, so these
 * must run off the main thread.
 */
class ThreadApi(private val context: Context?) {

    /**
     * Bookmarking is a GET request, and removeBookmark uses the matching "unbookmark" path.
     */
    fun addBookmark(threadId: Int): GeneralJson =
        NetworkClient.fetchAs(
            "${Utils.API_URL}thread/$threadId/bookmark",
            true,
            GeneralJson::class.java,
            context
        ) as GeneralJson

    /**
     * sub_cat_id is sent only when subcatId is non-null. confirmDuplicate is sent as its decimal
     * string, and the response is parsed into its own type rather than GeneralJson.
     */
    fun createChildThread(
        originalThreadId: Int,
        catId: Int,
        subcatId: Int?,
        title: String,
        content: String,
        confirmDuplicate: Int
    ): CreateChildThreadJson {
        val url = "${Utils.API_URL}thread/$originalThreadId/create-child"
        val params = hashMapOf(
            "cat_id" to catId.toString(),
            "title" to title,
            "content" to content,
            "confirm_duplicate" to confirmDuplicate.toString()
        )
        subcatId?.let { params["sub_cat_id"] = it.toString() }
        return NetworkClient.postAndParse(
            url,
            params,
            true,
            CreateChildThreadJson::class.java,
            context
        ) as CreateChildThreadJson
    }

    /**
     * Posts to the same endpoint as createThreadInCategory but always includes sub_cat_id.
     */
    fun createThread(catId: Int, subcatId: Int, title: String, content: String): GeneralJson =
        NetworkClient.postAndParse(
            "${Utils.API_URL}thread/create",
            hashMapOf(
                "cat_id" to catId.toString(),
                "sub_cat_id" to subcatId.toString(),
                "title" to title,
                "content" to content
            ),
            true,
            GeneralJson::class.java,
            context
        ) as GeneralJson

    /**
     * Same endpoint as createThread, without any sub_cat_id field.
     */
    fun createThreadInCategory(catId: Int, title: String, content: String): GeneralJson =
        NetworkClient.postAndParse(
            "${Utils.API_URL}thread/create",
            hashMapOf(
                "cat_id" to catId.toString(),
                "title" to title,
                "content" to content
            ),
            true,
            GeneralJson::class.java,
            context
        ) as GeneralJson

    /**
     * Post-level votes parse into VoteJson, while thread-level votes parse into LikeJson.
     */
    fun dislikePost(threadId: Int, postId: String): VoteJson =
        NetworkClient.fetchAs(
            "${Utils.API_URL}thread/$threadId/$postId/dislike",
            true,
            VoteJson::class.java,
            context
        ) as VoteJson

    fun dislikeThread(threadId: Int): LikeJson =
        NetworkClient.fetchAs(
            "${Utils.API_URL}thread/$threadId/dislike",
            true,
            LikeJson::class.java,
            context
        ) as LikeJson

    /**
     * Fetches the BBCode source of a single post as a parsed BBCodeJson.
     */
    fun fetchBbcode(threadId: Int, postId: String): BBCodeJson {
        val url = "${Utils.API_URL}thread/$threadId/$postId/bbcode"
        return NetworkClient.fetchAs(
            url,
            true,
            BBCodeJson::class.java,
            context
        ) as BBCodeJson
    }

    /**
     * catId is inserted without encoding. Example: catId "5", subcatId 2, page -3 gives
     * "thread/category?cat_id=5&sub_cat_id=2&page=1".
     */
    fun fetchCategoryThreads(catId: String, subcatId: Int, page: Int): TopicListJson {
        val sb = StringBuilder()
        sb.append(Utils.API_URL)
        sb.append("thread/category?cat_id=")
        sb.append(catId)
        sb.append("&sub_cat_id=")
        sb.append(subcatId)
        sb.append("&page=")
        val realPage = if (page <= 0) 1 else page
        sb.append(realPage)
        val url = sb.toString()
        return NetworkClient.fetchAs(
            url,
            true,
            TopicListJson::class.java,
            context
        ) as TopicListJson
    }

    fun fetchHistory(page: Int): TopicListJson {
        val sb = StringBuilder()
        sb.append(Utils.API_URL)
        sb.append("thread/history?page=")
        sb.append(if (page <= 0) 1 else page)
        val url = sb.toString()
        return NetworkClient.fetchAs(
            url,
            true,
            TopicListJson::class.java,
            context
        ) as TopicListJson
    }

    /**
     * include_link is the only query parameter, so it starts with '?' and is added only when
     * includeLinks is true.
     */
    fun fetchMedia(threadId: Int, includeLinks: Boolean): ImagesListJson {
        val sb = StringBuilder()
        sb.append(Utils.API_URL)
        sb.append("thread/$threadId/media")
        if (includeLinks) sb.append("?include_link=1")
        return NetworkClient.fetchAs(
            sb.toString(),
            true,
            ImagesListJson::class.java,
            context
        ) as ImagesListJson
    }

    /**
     * Returns the response text unparsed, so the caller is responsible for decoding it.
     */
    fun fetchPost(threadId: Int, postId: String): String =
        NetworkClient.fetchText(
            "${Utils.API_URL}thread/$threadId/$postId",
            true,
            true
        )

    /**
     * Unlike most methods here, threadId is a String. The page is clamped to at least 1 inside the
     * path.
     */
    fun fetchQuotes(threadId: String, postId: String, page: Int): String {
        val url = "${Utils.API_URL}thread/$threadId/$postId/quotes/page/${if (page <= 0) 1 else page}"
        return NetworkClient.fetchText(url, true)
    }

    /**
     * catId selects the feed. "1", "2" and "3" map to the latest, hot and news feeds, "999" maps
     * to the custom feed, "following" and "bookmark" map to those lists, and any other value is
     * used as a category id. sort is applied only to the bookmark feed.
     */
    fun fetchThreadList(catId: String, page: Int = 1, hotOrder: Boolean = false, type: String = "", sort: String = ""): TopicListJson {
        val url = when (catId) {
            "1" -> "${Utils.API_URL}thread/latest?page=${if (page <= 0) 1 else page}"
            "2" -> "${Utils.API_URL}thread/hot?page=${if (page <= 0) 1 else page}"
            "3" -> "${Utils.API_URL}thread/news?page=${if (page <= 0) 1 else page}"
            "999" -> buildString {
                // Signed-in users get the custom feed without a category list. Guests send the
                // locally saved custom_cat setting instead.
                if (Utils.isUser()) {
                    append(Utils.API_URL)
                    append("thread/custom?page=")
                } else {
                    append(Utils.API_URL)
                    append("thread/custom?cat_ids=")
                    append(AppSettings.getString2("custom_cat"))
                    append("&page=")
                }
                append(if (page <= 0) 1 else page)
            }
            "following" -> "${Utils.API_URL}thread/following?page=${if (page <= 0) 1 else page}"
            "bookmark" -> "${Utils.API_URL}thread/bookmark?page=${if (page <= 0) 1 else page}&sort=$sort"
            else -> "${Utils.API_URL}thread/category?cat_id=$catId&page=${if (page <= 0) 1 else page}"
        }
        // Every base URL above already contains '?', so the extra parameters start with '&'.
        // hotOrder takes precedence over type. Example: catId "5", page 2, hotOrder true gives
        // "thread/category?cat_id=5&page=2&order=hot".
        val fullUrl = buildString {
            append(url)
            if (hotOrder) append("&order=hot")
            else if (type.isNotEmpty()) append("&type=$type")
        }
        return NetworkClient.fetchAs(
            fullUrl,
            true,
            TopicListJson::class.java,
            context
        ) as TopicListJson
    }

    /**
     * order defaults to the reply_time constant. quote_lv=1 is added only when the shrink-quote
     * setting is on.
     */
    fun fetchThreadPage(threadId: Int, page: Int, order: String = sortReplyTime): String {
        val isShrinkQuote = AppSettings.isShrinkQuote()
        val sb = StringBuilder()
        sb.append(Utils.API_URL)
        sb.append("thread/$threadId/page/")
        sb.append(if (page <= 0) 1 else page)
        sb.append("?order=")
        sb.append(order)
        if (isShrinkQuote) sb.append("&quote_lv=1")
        val url = sb.toString()
        return NetworkClient.fetchText(url, true, true)
    }

    /**
     * The ids are sent as a bracketed, comma-separated list. For example, [12, 34] becomes
     * "thread?thread_ids=[12,34]".
     */
    fun fetchThreadsByIds(threadIds: IntArray): TopicListJson {
        val sb = StringBuilder()
        sb.append(Utils.API_URL)
        sb.append("thread?thread_ids=[")
        sb.append(threadIds.joinToString(","))
        sb.append("]")
        return NetworkClient.fetchAs(
            sb.toString(),
            true,
            TopicListJson::class.java,
            context
        ) as TopicListJson
    }

    fun likePost(threadId: Int, postId: String): VoteJson =
        NetworkClient.fetchAs(
            "${Utils.API_URL}thread/$threadId/$postId/like",
            true,
            VoteJson::class.java,
            context
        ) as VoteJson

    fun likeThread(threadId: Int): LikeJson =
        NetworkClient.fetchAs(
            "${Utils.API_URL}thread/$threadId/like",
            true,
            LikeJson::class.java,
            context
        ) as LikeJson

    fun loadFavorites(page: Int): TopicListJson {
        // The limit string "offset,20" uses SQLite's "offset,count" form. Page 1 reads rows 0–19,
        // and page 3 starts at offset 40.
        val offset = (page - 1) * 20
        val cursor = Utils.readableDatabase.query(
            "favorite",
            arrayOf("_id", "title", "tid", "page", "last_read", "date", "reply", "reply_new"),
            null, null, null, null, "date DESC", "$offset,20"
        )
        val ids: IntArray
        if (cursor.count > 0) {
            ids = IntArray(cursor.count)
            for (i in 0 until cursor.count) {
                cursor.moveToPosition(i)
                // Column 2 is tid, stored as text and parsed here; a non-numeric value throws
                // NumberFormatException. Rows keep the query's newest-first order.
                ids[i] = cursor.getString(2).toInt()
            }
            cursor.close()
        } else {
            cursor.close()
            // No stored entries: return an empty list built from a default response
            return Gson().fromJson(
                Gson().toJson(GeneralJson(0, 0L, 100, "")),
                TopicListJson::class.java
            ) as TopicListJson
        }
        // Reached only when at least one id was read, so fetchThreadsByIds is never given an empty
        // array from here.
        return fetchThreadsByIds(ids)
    }

    fun loadHistory(page: Int): TopicListJson {
        // Same paging and id extraction as loadFavorites, but reads the "history" table.
        val offset = (page - 1) * 20
        val cursor = Utils.readableDatabase.query(
            "history",
            arrayOf("_id", "title", "tid", "page", "last_read", "date", "reply", "reply_new"),
            null, null, null, null, "date DESC", "$offset,20"
        )
        val ids: IntArray
        if (cursor.count > 0) {
            ids = IntArray(cursor.count)
            for (i in 0 until cursor.count) {
                cursor.moveToPosition(i)
                ids[i] = cursor.getString(2).toInt()
            }
            cursor.close()
        } else {
            cursor.close()
            // No stored entries: return an empty list built from a default response
            return Gson().fromJson(
                Gson().toJson(GeneralJson(0, 0L, 100, "")),
                TopicListJson::class.java
            ) as TopicListJson
        }
        return fetchThreadsByIds(ids)
    }

    fun loadReadLater(page: Int): TopicListJson {
        val offset = (page - 1) * 20
        // Selects only the _tid column, so the id is read as an int at index 0 instead of being
        // parsed from text.
        val cursor = Utils.readableDatabase.query(
            "readLater",
            arrayOf("_tid"),
            null, null, null, null, "date DESC", "$offset,20"
        )
        val ids: IntArray
        if (cursor.count > 0) {
            ids = IntArray(cursor.count)
            for (i in 0 until cursor.count) {
                cursor.moveToPosition(i)
                ids[i] = cursor.getInt(0)
            }
            cursor.close()
        } else {
            cursor.close()
            // No stored entries: return an empty list built from a default response
            return Gson().fromJson(
                Gson().toJson(GeneralJson(0, 0L, 100, "")),
                TopicListJson::class.java
            ) as TopicListJson
        }
        return fetchThreadsByIds(ids)
    }

    /**
     * Pin and remove-pin take a String thread id and both parse into PinnedReplyJson.
     */
    fun pinReply(threadId: String, postId: String): PinnedReplyJson =
        NetworkClient.fetchAs(
            "${Utils.API_URL}thread/$threadId/$postId/pin",
            true,
            PinnedReplyJson::class.java,
            context
        ) as PinnedReplyJson

    /**
     * The server field is negated: isPush true sends is_not_push "0", and false sends "1".
     */
    fun postReply(threadId: Int, content: String, quotePostId: String, msgNum: Int, isPush: Boolean): GeneralJson =
        NetworkClient.postAndParse(
            "${Utils.API_URL}thread/reply",
            hashMapOf(
                "thread_id" to threadId.toString(),
                "content" to content,
                "quote_post_id" to quotePostId,
                "msg_num" to msgNum.toString(),
                "is_not_push" to if (isPush) "0" else "1"
            ),
            true,
            GeneralJson::class.java,
            context
        ) as GeneralJson

    fun removeBookmark(threadId: Int): GeneralJson =
        NetworkClient.fetchAs(
            "${Utils.API_URL}thread/$threadId/unbookmark",
            true,
            GeneralJson::class.java,
            context
        ) as GeneralJson

    fun removePin(threadId: String): PinnedReplyJson =
        NetworkClient.fetchAs(
            "${Utils.API_URL}thread/$threadId/remove-pin",
            true,
            PinnedReplyJson::class.java,
            context
        ) as PinnedReplyJson

    /**
     * The thread id travels both in the path and as the thread_id form field. userId is sent as
     * target_user_id.
     */
    fun reportThread(threadId: Int, contact: String, reason: String, userId: Int, postId: String, page: Int): GeneralJson =
        NetworkClient.postAndParse(
            "${Utils.API_URL}thread/$threadId/report",
            hashMapOf(
                "thread_id" to threadId.toString(),
                "contact" to contact,
                "reason" to reason,
                "target_user_id" to userId.toString(),
                "post_id" to postId,
                "page" to page.toString()
            ),
            true,
            GeneralJson::class.java,
            context
        ) as GeneralJson

    fun searchSimilarThreads(query: String): TopicListJson {
        // The query is URL-encoded before it is appended.
        val url = "${Utils.API_URL}thread/search/similar?q=${Utils.URLEncode(query)}"
        return NetworkClient.fetchAs(
            url,
            true,
            TopicListJson::class.java,
            context
        ) as TopicListJson
    }

    fun searchThreads(q: String, catId: Int, subcatId: Int, page: Int, sort: String, searchMode: String): TopicListJson {
        // Lowercasing after encoding also lowercases the hex digits in percent escapes, for
        // example %E4 becoming %e4.
        val encodedQuery = Utils.URLEncode(q).toLowerCase()
        val sb = StringBuilder()
        sb.append(Utils.API_URL)
        sb.append("thread/search?q=")
        sb.append(encodedQuery)
        sb.append("&page=")
        sb.append(if (page <= 0) 1 else page)
        sb.append("&sort=$sort")
        sb.append("&type=$searchMode")
        // A catId of -1 means no category filter. subcatId is considered only when a category is
        // given, so a subcategory cannot be sent alone.
        if (catId != -1) {
            sb.append("&cat_id=$catId")
            if (subcatId != -1) sb.append("&sub_cat_id=$subcatId")
        }
        return NetworkClient.fetchAs(
            sb.toString(),
            true,
            TopicListJson::class.java,
            context
        ) as TopicListJson
    }

    /**
     * The thread id appears in both the path and the query. page is clamped to at least 1, and
     * replyCount is sent as no_of_reply.
     */
    fun updateBookmarkLastRead(threadId: Int, page: Int, postId: String, replyCount: Int): GeneralJson =
        NetworkClient.fetchAs(
            "${Utils.API_URL}thread/$threadId/bookmark-last-read?thread_id=$threadId&page=${if (page <= 0) 1 else page}&post_id=$postId&no_of_reply=$replyCount",
            true,
            GeneralJson::class.java,
            context
        ) as GeneralJson

    /**
     * The constants are private. sortReplyTime has no getter, so outside callers reach it only
     * through fetchThreadPage's default order.
     */
    companion object {
        private const val sortScore = "score"
        private const val sortReplyTime = "reply_time"
        private const val sortBookmarkTimeAsc = "bookmark_time_asc"
        private const val sortBookmarkTimeDesc = "bookmark_time_desc"
        private const val sortReplyTimeDesc = "reply_time_desc"

        fun getSortScore(): String = sortScore
        fun getSortBookmarkTimeAsc(): String = sortBookmarkTimeAsc
        fun getSortBookmarkTimeDesc(): String = sortBookmarkTimeDesc
        fun getSortReplyTimeDesc(): String = sortReplyTimeDesc
    }
}
