/*
 * Wraps a success code, server time, error code, error message and ProfileResponse; only
 * error_message may be null.
 */
package com.galteren.app.obj.json

data class ProfileJson(
    val success: Int,
    val server_time: Long,
    val error_code: Int,
    val error_message: String?,
    val response: ProfileResponse) {}
