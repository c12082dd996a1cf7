/*
 * Wraps a NotificationResponse with status code, server time and a nullable error message.
 */
package com.galteren.app.obj.json

data class NotificationJson(
    val success: Int,
    val server_time: Long,
    val error_code: Int,
    val error_message: String?,
    val response: NotificationResponse
)
