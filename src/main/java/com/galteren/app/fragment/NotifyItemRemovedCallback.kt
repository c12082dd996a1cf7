/*
 * Callback that reports the row at the stored position as removed; the backing list must already
 * lack that item.
 */
package com.galteren.app.fragment

import android.content.Context

class NotifyItemRemovedCallback(private val fragment: ThreadListFragment, private val position: Int) : (Context) -> Unit {

    override fun invoke(runOnUiThread: Context) {
        fragment.mAdapter.notifyItemRemoved(position)
    }
}
