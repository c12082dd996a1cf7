/*
 * Response envelope of the same shape, carrying a ContentResponse as its response field.
 */
package com.galteren.app.obj.json

data class ContentJson(
	val success: Int,
	val server_time: Long,
	val error_code: Int,
    val error_message: String?,
	val response: ContentResponse
)
