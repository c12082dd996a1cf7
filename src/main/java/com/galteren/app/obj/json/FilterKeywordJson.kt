/*
 * Response envelope with success, server time and error fields around a FilterKeywordResponse.
 */
package com.galteren.app.obj.json

data class FilterKeywordJson(
	val success: Int,
	val server_time: Long,
	val error_code: Int,
    val error_message: String?,
	val response: FilterKeywordResponse
)
