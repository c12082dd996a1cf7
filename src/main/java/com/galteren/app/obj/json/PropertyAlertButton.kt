/*
 * Pairs a button's action with its display text; both are required and non-null.
 */
package com.galteren.app.obj.json

data class PropertyAlertButton(val action: PropertyAlertButtonAction, val text: String)
