/*
 * Wraps a PropertyResponse with status fields; only error_message may be null.
 */
package com.galteren.app.obj.json

data class PropertyJson(
    val success: Int,
    val server_time: Long,
    val error_code: Int,
    val error_message: String?,
    val response: PropertyResponse) {
}
