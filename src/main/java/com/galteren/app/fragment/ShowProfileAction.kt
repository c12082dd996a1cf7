/*
 * Shows a profile bottom sheet for a post's author when invoked with a Context, then routes the
 * sheet's menu, profile and block callbacks back into the owning ThreadWebFragment. The callbacks
 * run later, when the user taps, and read the post's ids, page and flags captured in the
 * constructor. Menu actions either update the pager adapter, run JavaScript in the fragment's web
 * view, open a report dialog, or start background tasks through launchIo.
 */
package com.galteren.app.fragment

import android.content.Context
import android.os.Bundle
import com.galteren.app.Utils
import com.galteren.app.activity.ProfileFragment
import com.galteren.app.launchIo

internal class ShowProfileAction(private val nickname: String,
                                 private val userId: String,
                                 private val isBlocked: Boolean,
                                 private val isShowingAll: Boolean,
                                 private val postNumber: String,
                                 private val fragment: ThreadWebFragment,
                                 private val postId: String,
                                 private val page: String) : (Context) -> Unit {

    override fun invoke(context: Context) {
        try {
            // postNumber must be numeric: "3" gives true and "1" gives false, while a non-numeric
            // value throws and lands in the catch below, so no sheet is shown.
            val hasMorePosts = postNumber.toInt() > 1

            ProfileBottomSheet.create(
                    nickname,
                    userId,
                    isBlocked,
                    isShowingAll,
                    hasMorePosts,
                    fragment.thread!!.user.user_id,
                    fragment.showContinueThread && postNumber == "1",
                    object : ProfileBottomSheet.MenuCallback {
                        override fun onMenuItemSelected(item: ProfileBottomSheet.MenuItem2) {
                            Utils.log("#" + item.id + "(" + item.title + ") clicked")

                            when (item.id) {
                                // Passes the current isShowingAll so the adapter can update this
                                // user's post status for postId.
                                10 -> fragment.threadFragment.pagerAdapter?.updatePostStatus(userId, postId, isShowingAll)
                                11 -> fragment.webView?.evaluateOnUiThread("$('.post-$postId .reply-btn').click();")
                                // The share fields are stored on the fragment before APP.get_post
                                // runs, so later code reading them sees this post's thread, page
                                // and number.
                                12 -> fragment.apply {
                                    latestThread = thread
                                    sharePage = page
                                    sharePostId = postId
                                    sharePostNumber = postNumber
                                    webView?.evaluateOnUiThread("APP.get_post('$postId')")
                                }
                                13 -> fragment.requestBBCode(postId)
                                14 -> {
                                    val reportFragment = ReportFragment()
                                    reportFragment.arguments = Bundle().apply {
                                        putInt("thread_id", fragment.thread!!.thread_id)
                                        putString("post_id", postId)
                                        // userId and page are converted to Int here because the
                                        // report arguments are stored as Int values.
                                        putInt("user_id", userId.toInt())
                                        putInt("page", page.toInt())
                                    }
                                    reportFragment.show(fragment.threadFragment.parentFragmentManager, "ReportFragment")
                                }
                                15 -> launchIo(PinReplyTask(fragment, postId, context))
                                170 -> {
                                    // Id 170 fetches BBCode only after Utils.checkLogin passes,
                                    // unlike id 13, which calls requestBBCode directly.
                                    if (Utils.checkLogin(fragment.masterActivity!!))
                                        launchIo(FetchBbcodeTask(fragment, postId))
                                }
                            }
                        }

                        override fun onProfileClick() {
                            fragment.masterActivity?.setFragmentFrom(fragment.threadFragment, ProfileFragment.newInstance(userId))
                        }

                        override fun onBlockClick() {
                            if (Utils.checkLogin(fragment.masterActivity)) {
                                // Already blocked: starts UserActionTask and marks the user
                                // unblocked in the adapter right away (!isBlocked is false);
                                // otherwise blockUser takes the nickname.
                                if (isBlocked) {
                                    launchIo(UserActionTask(fragment, userId))
                                    fragment.threadFragment.pagerAdapter?.setUserBlocked(userId, !isBlocked)
                                } else {
                                    fragment.threadFragment?.blockUser(nickname, userId)
                                }
                            }
                        }
                    })
                    .show(fragment.childFragmentManager, "PROFILE")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
