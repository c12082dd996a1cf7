package com.galteren.app.obj

/**
 * One entry of the member's notification list (me/notification). type is "reply", "quote",
 * "vote_reply", "vote_thread", "following_new_thread", "new_login", ...; the list adds a local
 * entry of type "no_more" as its footer. Times are in seconds.
 */
data class Notification(
    val type: String,
    val ref_id: String = "",
    val title: String? = null,
    val subtitle: String? = null,
    val source: String? = null,
    val thread: Thread? = null,
    val post: Post? = null,
    val vote_over: Int = 0,
    val last_add_time: Long = 0,
    var last_read_time: Int = 0
)
