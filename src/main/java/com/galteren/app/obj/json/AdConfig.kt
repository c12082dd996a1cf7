/*
 * Ad configuration whose creatives and delivery fields are kept as raw Gson JSON trees.
 */
package com.galteren.app.obj.json

import com.google.gson.JsonElement

data class AdConfig(
    val available_types: List<Int>,
    var creatives: JsonElement,
    var delivery: JsonElement,
    val condition: AdCondition?
)
