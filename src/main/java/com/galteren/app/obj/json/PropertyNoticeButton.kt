/*
 * Pairs a button's display text with a required PropertyNoticeButtonAction.
 */
package com.galteren.app.obj.json

data class PropertyNoticeButton(
    val action: PropertyNoticeButtonAction,
    val text: String) {
}
