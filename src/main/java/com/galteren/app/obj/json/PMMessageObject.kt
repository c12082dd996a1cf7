/*
 * Holds one channel message: its text, channel and message ids, type, status, creation time and
 * sending User.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.User

data class PMMessageObject(
    val channel_id: String,
    val create_time: Long,
    val msg: String,
    val msg_id: String,
    val msg_type: String,
    val status: Int,
    val user: User
)
