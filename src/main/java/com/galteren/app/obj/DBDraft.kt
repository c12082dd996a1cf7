/*
 * Holds a stored draft: two ids, title, content and optional quote fields, where the page defaults
 * to -1 and the others to null.
 */
package com.galteren.app.obj

data class DBDraft(val _tid: Int,
                   val cid: Int,
                   val title: String,
                   val content: String,
                   val quoteJson: String? = null,
                   val quoteMessageId: String? = null,
                   val quotePostId: String? = null,
                   val quotePage: Int? = -1)
