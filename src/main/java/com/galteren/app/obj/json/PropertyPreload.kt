/*
 * Holds two banner integers and an interval that defaults to 300.
 */
package com.galteren.app.obj.json

data class PropertyPreload(val flurry_banner: Int, val fb_banner: Int, var interval: Int = 300)
