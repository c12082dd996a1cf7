/*
 * Payload grouping a Post, a Thread and a Me value, none of them nullable.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.Me
import com.galteren.app.obj.Post
import com.galteren.app.obj.Thread

data class BBCodeResponse(
    val post: Post,
    val thread: Thread,
    val me: Me
)
