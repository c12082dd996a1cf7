/*
 * Holds notice text fields plus a nullable, mutable list of PropertyNoticeButton entries.
 */
package com.galteren.app.obj.json

data class PropertyNotice(
    val button: MutableList<PropertyNoticeButton>?,
    val content: String,
    val notice_id: String,
    val title: String) {
}
