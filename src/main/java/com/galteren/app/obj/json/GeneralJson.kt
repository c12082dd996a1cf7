/*
 * Reply envelope with status, server time and error fields, but no payload.
 */
package com.galteren.app.obj.json

data class GeneralJson(
    val success: Int,
    val server_time: Long,
    val error_code: Int,
    val error_message: String?
)
