/*
 * Pairs a Post with a Me object; neither field is declared nullable.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.Me
import com.galteren.app.obj.Post

data class VoteResponse(val post: Post, val me: Me)
