/*
 * Reply envelope: status code, server time, error details and a non-null TopicListResponse
 * payload.
 */
package com.galteren.app.obj.json

data class TopicListJson(
    val success: Int,
    val server_time: Long,
    val error_code: Int,
    val error_message: String?,
    val response: TopicListResponse
)
