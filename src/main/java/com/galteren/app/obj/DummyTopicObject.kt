/*
 * Immutable topic record of display strings with a required isHot flag; isSpoiler defaults to
 * false, and spoilerProtectTitle is nullable but has a non-null default.
 */
package com.galteren.app.obj

data class DummyTopicObject(val userName : String, val time : String, val replies : String, val mark : String, val category : String, val title : String, val userType : String, val isHot : Boolean , val isSpoiler : Boolean = false , val spoilerProtectTitle : String? = "")
