/*
 * Describes a wallpaper by thumbnail and origin strings plus integer blur and brightness presets.
 */
package com.galteren.app.obj.json

data class WallpaperJson(val thumbnail: String, val origin: String, val preset_blur: Int, val preset_brightness: Int)
