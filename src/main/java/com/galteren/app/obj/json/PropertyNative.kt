/*
 * Carries a single required PropertyPreload; the data class supplies equality and copy.
 */
package com.galteren.app.obj.json

data class PropertyNative(
    val preload: PropertyPreload) {
}
