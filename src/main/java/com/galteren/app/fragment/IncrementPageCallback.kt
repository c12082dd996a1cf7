/*
 * Callback that loads the page after currentPage; for example, page 4 when currentPage is 3.
 */
package com.galteren.app.fragment

import android.content.Context

class IncrementPageCallback(private val fragment: ThreadListFragment) : (Context) -> Unit {

    override fun invoke(runOnUiThread: Context) {
        fragment.loadPage(fragment.currentPage + 1)
    }

}
