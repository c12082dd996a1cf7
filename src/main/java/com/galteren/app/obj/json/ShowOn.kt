/*
 * Mutable holder whose nullable fields give user ids, a start and end time, and keywords.
 */
package com.galteren.app.obj.json

data class ShowOn(
    var user_id: List<String>?,
    var start_time: Long?,
    var end_time: Long?,
    var keywords: List<String>?,
)
