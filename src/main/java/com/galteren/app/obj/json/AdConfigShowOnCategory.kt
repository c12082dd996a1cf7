/*
 * Holds a list of category ids, stored as strings rather than numbers.
 */
package com.galteren.app.obj.json

data class AdConfigShowOnCategory(
    val cat_id: List<String>
)
