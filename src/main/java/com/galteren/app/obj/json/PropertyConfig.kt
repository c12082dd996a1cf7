/*
 * Groups flags, integer settings and an AdConfig; remote_wasticker and nc default to false when
 * omitted by a caller.
 */
package com.galteren.app.obj.json

data class PropertyConfig(
        val dv: Boolean,
        val maxpin: Int,
        val pri: Int,
        val remote_wasticker: Boolean = false,
        val ins_stc: Int,
        val ins_itc: Int,
        val ad_config: AdConfig,
        val galteren: Boolean,
        val nc: Boolean = false
) {
}
