/*
 * Session reply envelope with a status, server time, error fields and a non-null payload.
 */
package com.galteren.app.obj.json

data class SessionJson(
    val success: Int,
    val server_time: Long,
    val error_code: Int,
    val error_message: String?,
    val response: SessionResponse
)
