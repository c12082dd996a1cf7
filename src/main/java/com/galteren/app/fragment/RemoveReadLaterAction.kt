/*
 * No-argument action that passes the thread's thread_id to Utils.removeReadLater.
 */
package com.galteren.app.fragment

import com.galteren.app.Utils
import com.galteren.app.obj.Thread

class RemoveReadLaterAction(private val item: Thread) : () -> Unit {

    override fun invoke() {
        Utils.removeReadLater(item.thread_id)
    }

}
