/*
 * Envelope without server time; its response is a CreateChildThreadResponse.
 */
package com.galteren.app.obj.json

data class CreateChildThreadJson(
    val success: Int,
    val response: CreateChildThreadResponse,
    val error_code: Int,
    val error_message: String?
)
