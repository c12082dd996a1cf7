package com.galteren.app.obj

/**
 * A reply that quoted one of the member's posts: the reply and the quoted post.
 */
data class QuoteReply(
    val reply_post: Post,
    val quote_post: Post
)
