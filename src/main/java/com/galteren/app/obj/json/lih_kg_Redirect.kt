/*
 * Eight non-null string fields, one per named service, all required by the constructor.
 */
package com.galteren.app.obj.json

data class lih_kg_Redirect(val mewe: String, val twitter: String, val ig: String, val ios: String, val android: String, val fb: String, val youtube: String, val tg: String)
