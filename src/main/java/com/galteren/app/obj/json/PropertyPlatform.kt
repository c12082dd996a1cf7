/*
 * Holds the platform configuration block of a property response. Fields such as android, lant and
 * is_gm are required, while most others are nullable. post_meta stays an untyped Gson JsonObject.
 */
package com.galteren.app.obj.json

import com.google.gson.JsonObject

/**
 * Only iwnm, wbu, swbu and dsp have defaults, so Kotlin callers may omit them; sticker_version,
 * game_version and pub must still be passed, even as null.
 */
data class PropertyPlatform(val uploader: List<String>?, val ap: List<Int>?, val post_meta: JsonObject?, val android: PropertyConfig, val lant: Int, val is_gm: Boolean, val iwnm: String? = "\u6ce8\u610f\uff1a\u5982\u95a3\u4e0b\u6301\u6709\u5716\u7247\u7684\u7248\u6b0a\u6216\u5f97\u5230\u539f\u4f5c\u8005\u6388\u6b0a\uff0c\n\u624d\u53ef\u52a0\u4e0a\u6c34\u5370\u3002\u5426\u5247\u53ef\u80fd\u6703\u88ab\u522a\u9664\u7559\u8a00\uff0c\n\u60c5\u6cc1\u56b4\u91cd\u6216\u6703\u88ab\u5c01\u9396\u5e33\u865f\u3002", val wbu: String? = "https://forum.example/", val swbu: String? = "https://link.example/", val sticker_version: Int?, val game_version: Int?, val pub: String?, val dsp: Boolean? = false)
