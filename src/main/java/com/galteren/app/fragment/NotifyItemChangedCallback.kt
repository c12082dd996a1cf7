/*
 * Callback that tells the fragment's adapter that the row at the stored position changed, so only
 * that row is rebound.
 */
package com.galteren.app.fragment

import android.content.Context

class NotifyItemChangedCallback(private val fragment: ThreadListFragment, private val position: Int) : (Context) -> Unit {

    override fun invoke(runOnUiThread: Context) {
        fragment.mAdapter.notifyItemChanged(position)
    }
}
