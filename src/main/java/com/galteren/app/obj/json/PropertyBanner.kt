/*
 * Holds three PropertyBackfill values, one per named field, all non-null.
 */
package com.galteren.app.obj.json

data class PropertyBanner(
    val facebook: PropertyBackfill,
    val flurry: PropertyBackfill,
    val admob: PropertyBackfill) {
}
