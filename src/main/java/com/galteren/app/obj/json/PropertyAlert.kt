/*
 * Holds a java.util.ArrayList of buttons, an html string and an integer id.
 */
package com.galteren.app.obj.json

import java.util.ArrayList

data class PropertyAlert (
    val button: ArrayList<PropertyAlertButton>,
    val html: String,
    val id: Int)
