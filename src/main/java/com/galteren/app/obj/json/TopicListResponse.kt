/*
 * Groups a category, a pagination flag, a mutable list of Thread items and an optional Me.
 */
package com.galteren.app.obj.json

import com.galteren.app.obj.Category
import com.galteren.app.obj.Me
import com.galteren.app.obj.Thread

data class TopicListResponse(val category : Category, val is_pagination : Boolean, val items : ArrayList<Thread>, val me : Me?)
