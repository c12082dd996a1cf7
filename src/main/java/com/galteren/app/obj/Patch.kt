package com.galteren.app.obj

/**
 * One asset patch of system/property: a zip at url, applied when asset_version is newer than the
 * stored "asset_v".
 */
data class Patch(
    val asset_version: Int,
    val url: String
)
