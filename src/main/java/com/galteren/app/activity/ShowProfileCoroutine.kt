/*
 * Builds and shows the post author's profile sheet with a PostMenuListener as its callback, and
 * sends any failure to crash reporting.
 */
package com.galteren.app.activity

import com.galteren.app.AppController
import com.galteren.app.fragment.ProfileBottomSheet

internal fun showProfileCoroutine(nickname: String, userId: String, isBlocked: Boolean, isShowingAll: Boolean, postNumber: String, fragment: ThreadPageFragment, postId: String, page: String) {
    try {
        // The sheet is told whether the post number is above 1, and that continuing the thread
        // applies only for post "1". A non-numeric postNumber or a null thread ends in the catch.
        ProfileBottomSheet.create(nickname, userId, isBlocked, isShowingAll, postNumber.toInt() > 1, fragment.thread!!.user.user_id, fragment.showContinueThread && postNumber == "1", PostMenuListener(fragment, userId, isBlocked, nickname, isShowingAll, postId, page, postNumber)).show(fragment.childFragmentManager, "PROFILE")
    } catch (e: Exception) {
        AppController.crashlytics?.recordException(e)
        e.printStackTrace()
    }
}
