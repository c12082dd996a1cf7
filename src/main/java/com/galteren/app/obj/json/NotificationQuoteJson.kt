/*
 * Has the same status fields as NotificationJson but carries a required NotificationQuoteResponse.
 */
package com.galteren.app.obj.json

data class NotificationQuoteJson(
    val success: Int,
    val server_time: Long,
    val error_code: Int,
    val error_message: String?,
    val response: NotificationQuoteResponse
)
