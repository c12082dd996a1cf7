/*
 * Immutable record of an id, title, tid, page, nullable last_read, Long date and two reply counts.
 */
package com.galteren.app.obj

data class DBHistory(val _id : Int, val title : String, val tid: String, val page : String, val last_read: String?, val date: Long, val reply: Int, val reply_new: Int)
