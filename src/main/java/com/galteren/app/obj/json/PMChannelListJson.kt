/*
 * Wraps a private-message channel list reply with its success flag and server time.
 */
package com.galteren.app.obj.json

data class PMChannelListJson(
    val response: PMChannelListResponse,
    val success: Boolean,
    val server_time: Long
)
