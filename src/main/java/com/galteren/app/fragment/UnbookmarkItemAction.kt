/*
 * No-argument action that passes the thread's thread_id to Utils.unbookmark.
 */
package com.galteren.app.fragment

import com.galteren.app.Utils
import com.galteren.app.obj.Thread

class UnbookmarkItemAction(private val item: Thread) : () -> Unit {

    override fun invoke() {
        Utils.unbookmark(item.thread_id)
    }

}
