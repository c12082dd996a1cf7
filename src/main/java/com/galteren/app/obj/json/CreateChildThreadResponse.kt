/*
 * Holds a thread id and a type, both non-null strings.
 */
package com.galteren.app.obj.json

data class CreateChildThreadResponse(
    val thread_id: String,
    val type: String,
)
