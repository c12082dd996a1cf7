/*
 * Server reply envelope whose non-null response holds the followed-users payload.
 */
package com.galteren.app.obj.json

data class FollowingUserJson(
    val success: Int,
    val server_time: Long,
    val error_code: Int,
    val error_message: String?,
    val response: FollowingUserResponse
)
