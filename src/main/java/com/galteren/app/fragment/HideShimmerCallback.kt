package com.galteren.app.fragment

import android.content.Context

/**
 * Only the first page hides topicList's shimmer placeholders. The refresh indicators are hidden
 * for every page.
 */
class HideShimmerCallback(private val page: Int, private val fragment: ThreadListFragment) : (Context) -> Unit {

    override fun invoke(runOnUiThread: Context) {
        if (page == 1) {
            fragment.binding.topicList.hideShimmerAdapter()
        }
        fragment.hideRefreshing()
    }

}
