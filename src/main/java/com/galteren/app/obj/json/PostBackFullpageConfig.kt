/*
 * Holds an integer type and an ad_unit string; the empty braces add no members.
 */
package com.galteren.app.obj.json

data class PostBackFullpageConfig(val type: Int, val ad_unit: String){}
