/*
 * Holds three integers, one per named field, with no defaults or nulls.
 */
package com.galteren.app.obj.json

data class PropertyNativeBanner(
    val facebook: Int,
    val flurry: Int,
    val admob: Int) {
}
