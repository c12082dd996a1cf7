/*
 * Pairs one channel's details with its messages, as a mutable list, and a Me value.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.Me

data class PMMessageResponse(
    val channel: PMChannelObject,
    val items: MutableList<PMMessageObject>,
    val me: Me
)
