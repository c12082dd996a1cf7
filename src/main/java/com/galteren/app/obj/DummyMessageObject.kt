/*
 * Immutable message record of author name, time and content strings, plus five Boolean flags that
 * default to false so callers set only those that apply.
 */
package com.galteren.app.obj

data class DummyMessageObject(val authorName : String, val time : String, val content : String, val isFemale : Boolean = false, val isAuthor : Boolean = false, val isShort : Boolean = false, val isLimojiReply : Boolean = false , val isImageReply : Boolean = false)
