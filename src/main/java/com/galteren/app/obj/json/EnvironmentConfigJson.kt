/*
 * Wallpaper and pattern lists may be null, while post_loading is required.
 */
package com.galteren.app.obj.json

data class EnvironmentConfigJson(
	val wp: List<WallpaperJson>?,
	val pattern: List<PaintPatternJson>?,
	val post_loading: PostLoadingJson
)
