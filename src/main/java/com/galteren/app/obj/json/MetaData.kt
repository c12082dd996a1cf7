/*
 * Groups page position and like, dislike and reply counters as plain integers.
 */
package com.galteren.app.obj.json

data class MetaData(
    val viewing_author: Int,
    val current_page: Int,
    val total_page: Int,
    val like_count: Int,
    val dislike_count: Int,
    val no_of_reply: Int
)
