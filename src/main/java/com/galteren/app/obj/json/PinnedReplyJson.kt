/*
 * Uses the same status fields as the other replies, except its PinnedReplyJsonResponse may be
 * null.
 */
package com.galteren.app.obj.json

data class PinnedReplyJson(
    val success: Int,
    val server_time: Long,
    val error_code: Int,
    val error_message: String?,
    val response: PinnedReplyJsonResponse?
)
