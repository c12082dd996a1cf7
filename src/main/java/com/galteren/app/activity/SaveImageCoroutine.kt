/*
 * Opens the image share menu with the current thread's id and its title after clearMatches;
 * masterActivity and the thread must both be set.
 */
package com.galteren.app.activity

import com.galteren.app.clearMatches
import com.galteren.app.utils.ImageShareHelper

fun openImageMenu(fragment: ThreadPageFragment, imageUrl: String) {
    val activity = fragment.masterActivity!!
    val thread = fragment.getThread()!!
    val matches = clearMatches(thread.title)
    ImageShareHelper.showImageMenu(activity, imageUrl, thread.thread_id, matches)
}
