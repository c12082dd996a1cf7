/*
 * Support-code reply envelope with a status, server time, error fields and a nullable response.
 */
package com.galteren.app.obj.json

data class SupportCodeJson(
    val success: Int,
    val server_time: Long,
    val error_code: Int,
    val error_message: String?,
    val response: SupportCodeJsonResponse?
)
