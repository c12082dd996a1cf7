/*
 * Response envelope with success flag, server time and error fields wrapping a BlockUserResponse.
 */
package com.galteren.app.obj.json

data class BlockedUserJson(
	val success: Int,
	val server_time: Long,
	val error_code: Int,
    val error_message: String?,
	val response: BlockUserResponse
)
