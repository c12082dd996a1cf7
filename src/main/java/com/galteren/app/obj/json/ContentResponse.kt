/*
 * Holds one content response in a single data class: the thread's own fields, its list of posts,
 * an optional parent thread and child threads, the viewer record, and mutable display and ad state
 * that callers can change after construction.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.AdConfigObject
import com.galteren.app.obj.Category
import com.galteren.app.obj.LastRead
import com.galteren.app.obj.Me
import com.galteren.app.obj.Post
import com.galteren.app.obj.SubCategory
import com.galteren.app.obj.Thread
import com.galteren.app.obj.ThreadRemark
import com.galteren.app.obj.User

/**
 * As a data class, equals, hashCode and copy cover every constructor property, vars included, so
 * changing like_count or is_bookmarked changes equality and hash. Parameters without defaults,
 * even nullable ones like timeString, remark and last_replied, must still be passed explicitly
 * when constructing from Kotlin.
 */
data class ContentResponse(

        val child_threads: List<Thread>?,
        val is_pagination: Boolean,
        val item_data: List<Post>,
        val parent_thread: Thread?,
        val me: Me?,

        val thread_id: Int,
        val cat_id: Int,
        val sub_cat_id: Int,
        var title: String,
        val user_id: String,
        val user_nickname: String,
        val user_gender: String,
        var no_of_reply: Int,
        var like_count: Int,
        var dislike_count: Int,
        val create_time: Long,
        var last_reply_time: Long,
        val status: Int,
        val last_reply_user_id: Int,
        val first_post_id: String?,
        val last_post_id: String?,
        var total_page: Int,
        val is_adu: Boolean,
        val category: Category,
        val sub_category: SubCategory?,
        var is_bookmarked: Boolean,
        var last_read: LastRead?,
        val user: User,

        var is_hot: Boolean = false,
        var is_growth: Boolean = false,
        var is_highlight_sub_cat: Boolean = false,
        var timeString: String?,
        var readLater: Boolean = false,
        val remark: ThreadRemark?,
        var is_replied: Boolean,
        var last_replied: LastRead?,

        var adv_index: Int = 0,
        var unread_count: Int = 0,
        var acf: AdConfigObject? = null,
        var display_vote: Boolean = true,
        var vote_status: Int = 0,
        var allow_create_child_thread: Boolean = false
)
