/*
 * Wraps a message reply for one channel with its server time and success flag.
 */
package com.galteren.app.obj.json

data class PMMessageJson(
    val response: PMMessageResponse,
    val server_time: Long,
    val success: Boolean
)
