/*
 * Has the same mutable, nullable fields as ShowOn, plus a list of category ids.
 */
package com.galteren.app.obj.json

data class ShowOn2Conditions(
    var start_time: Long?,
    var end_time: Long?,
    var cat_ids: List<Int>?,
    var user_ids: List<String>?,
    var keywords: List<String>?
)
