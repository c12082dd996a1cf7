/*
 * On the UI thread, opens the image share menu for imageUrl, passing the current thread's id and
 * its title after clearMatches; fragment.thread must be non-null.
 */
package com.galteren.app.fragment

import android.content.Context
import com.galteren.app.clearMatches
import com.galteren.app.utils.ImageShareHelper

class ShareImageOnUi(
    private val fragment: ThreadWebFragment,
    private val imageUrl: String
) : (Context) -> Unit {

    override fun invoke(context: Context) {
        ImageShareHelper.showImageMenu(
            fragment.masterActivity,
            imageUrl = imageUrl,
            threadId = fragment.thread!!.thread_id,
            threadTitle = fragment.thread!!.title.clearMatches()
        )
    }
}
