/*
 * Opens the thread fragment's image overlay for one URL; the context argument is not read.
 */
package com.galteren.app.fragment

import android.content.Context

class ShowImageTask(private val fragment: ThreadWebFragment, private val imageUrl: String) :
    (Context) -> Unit {
    override fun invoke(p1: Context) {
        fragment.threadFragment.showImageOverlay(imageUrl)
    }
}
