/*
 * Holds a channel's last message; its fields match PMMessageObject in name, type and order, yet
 * the two stay distinct types.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.User

data class PrivateMessage(
    val channel_id: String,
    val create_time: Long,
    val msg: String,
    val msg_id: String,
    val msg_type: String,
    val status: Int,
    val user: User
)
