/*
 * Reply envelope for a like request, carrying a LikeResponse and defining integer constants for
 * three like states.
 */
package com.galteren.app.obj.json

data class LikeJson(
    val success: Int,
    val server_time: Long,
    val error_code: Int,
    val error_message: String?,
    val response: LikeResponse
) {
    companion object {
        // like status
        const val UNKNOWN = 12
        const val isDISLIKED = 11
        const val isLIKED = 10
    }
}
