/*
 * Holds an action type string and a url that may be null.
 */
package com.galteren.app.obj.json

data class PropertyNoticeButtonAction(
    val type: String,
    val url: String?) {
}
