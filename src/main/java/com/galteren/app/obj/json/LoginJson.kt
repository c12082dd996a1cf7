/*
 * Holds a login reply: status code, server time, error details and a required response.
 */
package com.galteren.app.obj.json

data class LoginJson(
    val success: Int,
    val server_time: Long,
    val error_code: Int,
    val error_message: String?,
    val response: LoginResponse
)
