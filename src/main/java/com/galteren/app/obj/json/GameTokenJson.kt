/*
 * Reply envelope for a token request; response is nullable, so callers must null-check it.
 */
package com.galteren.app.obj.json

data class GameTokenJson(
    val success: Int,
    val server_time: Long,
    val error_code: Int,
    val error_message: String?,
    val response: GameTokenJsonResponse?
)
