/*
 * Pairs a Thread with a Me object as the payload of a LikeJson reply.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.Me
import com.galteren.app.obj.Thread

data class LikeResponse(
    val thread: Thread,
    val me: Me
)
