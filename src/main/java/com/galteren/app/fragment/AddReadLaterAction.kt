/*
 * No-argument action that passes the thread's thread_id to Utils.readLater.
 */
package com.galteren.app.fragment

import com.galteren.app.Utils
import com.galteren.app.obj.Thread

class AddReadLaterAction(private val item: Thread) : () -> Unit {

    override fun invoke() {
        Utils.readLater(item.thread_id)
    }

}
