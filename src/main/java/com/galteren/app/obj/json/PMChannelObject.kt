/*
 * Describes one channel: its id, mute and new-message flags, name, type and latest message.
 */
package com.galteren.app.obj.json

data class PMChannelObject(
    val channel_id: String,
    val is_muted: Boolean,
    val is_new_msg: Boolean,
    val name: String,
    val type: String,
    val last_msg: PrivateMessage
)
