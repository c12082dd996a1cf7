/*
 * Pairs an integer ad type code with an ad unit identifier string.
 */
package com.galteren.app.obj.json

data class AdConfigCreative(
    val ad_type: Int,
    val ad_unit: String
)
