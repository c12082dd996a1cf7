/*
 * Pairs two non-null strings, pattern and logo, with no further fields.
 */
package com.galteren.app.obj.json

data class PaintPatternJson(
    val pattern: String,
    val logo: String
)
