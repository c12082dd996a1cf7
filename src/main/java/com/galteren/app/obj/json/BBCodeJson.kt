/*
 * Response envelope with a success code, server time, error code, an optional error message and
 * the payload.
 */
package com.galteren.app.obj.json

data class BBCodeJson(
    val success: Int,
    val server_time: Long,
    val error_code: Int,
    val error_message: String?,
    val response: BBCodeResponse
)
