/*
 * url is nullable and has a default, so constructor callers may omit it; type is required.
 */
package com.galteren.app.obj.json

data class PropertyAlertButtonAction (val url: String? = "", val type: String)
