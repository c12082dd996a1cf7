/*
 * Category-sort reply envelope; unlike SessionJson, its response may be null.
 */
package com.galteren.app.obj.json

data class SortCategoryJson(
    val success: Int,
    val server_time: Long,
    val error_code: Int,
    val error_message: String?,
    val response: SortCategoryResponse?
)
