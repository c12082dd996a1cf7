/*
 * Support-code payload that holds a single non-null code string.
 */
package com.galteren.app.obj.json

data class SupportCodeJsonResponse(
    val code: String
)
