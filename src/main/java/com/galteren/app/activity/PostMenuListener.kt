/*
 * Turns the choices made in a post's profile sheet into actions on the thread page: reporting,
 * pinning a reply, opening a new post prefilled with a reply's BBCode, filtering by author,
 * replying, sharing, opening the profile, and blocking or unblocking the author. Network calls run
 * inside launchIo, and their results come back through runOnUiThread2 or the fragment. Page
 * changes go through JavaScript run in the fragment's web view. Several branches use
 * fragment.thread!!, so they throw if the thread is not loaded yet.
 */
package com.galteren.app.activity

import android.os.Bundle
import com.google.gson.Gson
import com.galteren.app.launchIo
import com.galteren.app.runOnUiThread2
import com.galteren.app.showFragmentToast
import com.galteren.app.Utils
import com.galteren.app.api.ThreadApi
import com.galteren.app.api.UserApi
import com.galteren.app.fragment.ProfileBottomSheet
import com.galteren.app.fragment.ReportFragment

class PostMenuListener(
    private val fragment: ThreadPageFragment,
    private val userId: String,
    private val isBlocked: Boolean,
    private val nickname: String,
    private val isShowingAll: Boolean,
    private val postId: String,
    private val page: String,
    private val postNumber: String
) : ProfileBottomSheet.MenuCallback {
    override fun onMenuItemSelected(menuItem: ProfileBottomSheet.MenuItem2) {
        when (menuItem.id) {
            14 -> {
                val reportFragment = ReportFragment()
                // userId and page are parsed with toInt, so a non-numeric value throws
                // NumberFormatException here.
                val bundle = Bundle()
                bundle.putInt("thread_id", fragment.thread!!.thread_id)
                bundle.putString("post_id", postId)
                bundle.putInt("user_id", userId.toInt())
                bundle.putInt("page", page.toInt())
                reportFragment.arguments = bundle
                reportFragment.show(fragment.parentFragmentManager, "ReportFragment")
            }
            15 -> {
                launchIo {
                    val pinReply = ThreadApi(fragment.context).pinReply(fragment.thread!!.thread_id.toString(), postId)
                    // success == 1 marks a pinned reply, whose pinned post is serialized back to
                    // JSON with Gson and handed to showPin.
                    if (pinReply.success == 1) {
                        val json = Gson().toJson(pinReply.response!!.pinned_post)
                        if (json != null && json.isNotEmpty()) {
                            fragment.showPin(json)
                        }
                    } else {
                        // Falls back to a fixed toast text when the server gives no message.
                        var errorMessage = pinReply.error_message
                        if (errorMessage == null) {
                            errorMessage = "無法置頂回覆，請稍候再試"
                        }
                        fragment.showFragmentToast(errorMessage)
                    }
                }
            }
            170 -> {
                // Proceeds only for a logged-in user, and getMasterActivity must not be null here.
                if (Utils.checkLogin(fragment.getMasterActivity()!!)) {
                    launchIo {
                        val bbcodeResponse = ThreadApi(fragment.context).fetchBbcode(fragment.thread!!.thread_id, postId)
                        if (bbcodeResponse.success == 1) {
                            val context = fragment.context
                            if (context != null) {
                                // The fetched BBCode opens as a new post in the thread's category,
                                // carrying the thread's id and title, from the UI thread. A failed
                                // fetch does nothing.
                                context.runOnUiThread2 {
                                    fragment.getMasterActivity()?.setFragmentFrom(fragment, CreatePostFragment.newInstance(CreatePostFragment.NEW_POST, catId = fragment.thread!!.cat_id, bbcode = bbcodeResponse.response.post.bbcode, parentThreadId = fragment.thread!!.thread_id, title = fragment.thread!!.title))
                                }
                            }
                        }
                    }
                }
            }
            10 -> {
                val webView = ThreadPageFragment.getWebView(fragment)
                if (webView != null) {
                    val stringBuilder = StringBuilder()
                    // Toggles the author filter. With userId 42 and postId 7, showing all builds
                    // postHandler.showUserOnly(42, '7'), and otherwise it builds
                    // postHandler.showAll('7').
                    if (isShowingAll) {
                        stringBuilder.append("postHandler.showUserOnly(")
                        stringBuilder.append(userId)
                        stringBuilder.append(", '")
                    } else {
                        stringBuilder.append("postHandler.showAll('")
                    }
                    stringBuilder.append(postId)
                    stringBuilder.append("')")
                    webView.evaluateOnUiThread(stringBuilder.toString())
                }
            }
            11 -> {
                val webView = ThreadPageFragment.getWebView(fragment)
                if (webView != null) {
                    // Triggers this post's reply button inside the page by clicking it.
                    webView.evaluateOnUiThread("$('.post-$postId .reply-btn').click();")
                }
            }
            12 -> {
                // The share fields are stored on the fragment before the page is asked for the
                // post with APP.get_post.
                fragment.setThread(fragment.thread)
                fragment.sharePage = page
                fragment.sharePostId = postId
                fragment.sharePostNumber = postNumber
                val webView = ThreadPageFragment.getWebView(fragment)
                if (webView != null) {
                    webView.evaluateOnUiThread("APP.get_post('$postId')")
                }
            }
        }
    }

    override fun onProfileClick() {
        val masterActivity = fragment.getMasterActivity()
        if (masterActivity != null) {
            masterActivity.setFragmentFrom(fragment, ProfileFragment.newInstance(userId))
        }
    }

    override fun onBlockClick() {
        if (Utils.checkLogin(fragment.getMasterActivity()!!)) {
            // Unblocking starts the API call and updates the page right away, without waiting for
            // the call to return. Blocking goes through the fragment's block dialog instead.
            if (isBlocked) {
                launchIo {
                    UserApi(fragment.context).unblockUser(userId)
                }
                val webView = ThreadPageFragment.getWebView(fragment)
                if (webView != null) {
                    webView.evaluateOnUiThread("APP.block_or_unblock_user($userId, false)")
                }
            } else {
                fragment.showBlockUserDialog(nickname, userId)
            }
        }
    }
}
