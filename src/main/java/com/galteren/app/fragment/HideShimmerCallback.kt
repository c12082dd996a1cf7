package com.galteren.app.fragment

import android.content.Context

/**
 * Only the first page calls topicList's d(). The UI refresh runs for every page.
 */
class HideShimmerCallback(private val page: Int, private val fragment: ThreadListFragment) : (Context) -> Unit {

    override fun invoke(runOnUiThread: Context) {
        if (page == 1) {
            fragment.binding.topicList?.d()
        }
        fragment.refreshUiFor()
    }

}
