/*
 * Reply envelope whose non-null response carries a thread's images as ImagesResponse.
 */
package com.galteren.app.obj.json

data class ImagesListJson(
    val success: Int,
    val server_time: Long,
    val error_code: Int,
    val error_message: String?,
    val response: ImagesResponse
)
