/*
 * Callback that refreshes the whole adapter, then tells it, as an AdBannerController, that its
 * items were reloaded.
 */
package com.galteren.app.fragment

import android.content.Context
import com.galteren.app.adapter.AdBannerController

class NotifyAdapterChanged(private val fragment: ThreadListFragment) : (Context) -> Unit {
    override fun invoke(runOnUiThread: Context) {
        // The cast below throws if mAdapter is not an AdBannerController.
        fragment.mAdapter.notifyDataSetChanged()
        (fragment.mAdapter as AdBannerController).onItemsReloaded()
    }
}
