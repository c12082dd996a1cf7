/*
 * Describes an ad configuration as nested immutable data classes: an ad unit, a type code and a
 * size list, plus meta holding a placeholder line count, raw JSON targeting and optional direct-ad
 * content with media.
 */
package com.galteren.app.obj

import com.google.gson.JsonObject

data class AdConfigObject (
    val ad_unit: String?,
    val meta: ACFMeta?,
        val type: Int = -1,
                              val size: List<Int>?) {
    data class ACFMeta(val placeholder: ACFMetaPlaceHolder,
                       val targeting: JsonObject?,
                       val direct_content: DirectAdObject?)
    data class ACFMetaPlaceHolder(val lines: Int = 0)
    data class DirectAdObject(val media: DirectAdMedia?,
                              val subtitle: String?,
                              val sponsor: String?,
                              val target_url: String?,
                              val title: String?,
                              val type: String?)
    data class DirectAdMedia(val height: Int,
                             val width: Int,
                             val link: String?,
                             val type: String?)
}
