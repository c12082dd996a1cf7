/*
 * Callback whose only work is calling checkInfiniteScroll on the fragment.
 */
package com.galteren.app.fragment

import android.content.Context

class ScrollToTopCallback(private val fragment: ThreadListFragment) : (Context) -> Unit {

    override fun invoke(runOnUiThread: Context) {
        fragment.checkInfiniteScroll()
    }

}
