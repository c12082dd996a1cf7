package com.galteren.app.activity

import android.os.Bundle
import com.google.gson.Gson
import com.galteren.app.UiHelper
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
    override fun onMenuItemSelected(menuItem: ProfileBottomSheet.MenuItem) {
        when (menuItem.getId()) {
            14 -> {
                val reportFragment = ReportFragment()
                val bundle = Bundle()
                bundle.putInt("thread_id", fragment.thread!!.thread_id)
                bundle.putString("post_id", postId)
                bundle.putInt("user_id", userId.toInt())
                bundle.putInt("page", page.toInt())
                reportFragment.arguments = bundle
                reportFragment.show(fragment.parentFragmentManager, "ReportFragment")
            }
            15 -> {
                UiHelper.launchIo {
                    val pinReply = ThreadApi(fragment.context).pinReply(fragment.thread!!.thread_id.toString(), postId)
                    if (pinReply.getSuccess() == 1) {
                        val json = Gson().toJson(pinReply.response!!.pinned_post)
                        if (json != null && json.isNotEmpty()) {
                            fragment.showPinPost(json)
                        }
                    } else {
                        var errorMessage = pinReply.getError_message()
                        if (errorMessage == null) {
                            errorMessage = "無法置頂回覆，請稍候再試"
                        }
                        UiHelper.showFragmentToast(fragment, errorMessage)
                    }
                }
            }
            170 -> {
                if (Utils.checkLogin(fragment.getMasterActivity()!!)) {
                    UiHelper.launchIo {
                        val bbcodeResponse = ThreadApi(fragment.context).fetchBbcode(fragment.thread!!.thread_id, postId)
                        if (bbcodeResponse.getSuccess() == 1) {
                            val context = fragment.context
                            if (context != null) {
                                UiHelper.runOnUiThread(context) {
                                    fragment.getMasterActivity()?.transitionFragment(fragment, CreatePostFragment.newInstance(CreatePostFragment.defaultIndex, null, null, null, null, null, fragment.thread!!.cat_id, null, null, bbcodeResponse.response.post.getBbcode(), fragment.thread!!.thread_id, fragment.thread!!.getTitle(), null))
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
                    webView.evaluateOnUiThread("$('.post-$postId .reply-btn').click();")
                }
            }
            12 -> {
                ThreadPageFragment.setSavedThread(fragment, fragment.thread)
                ThreadPageFragment.setSavedPage(fragment, page)
                ThreadPageFragment.setSavedPostId(fragment, postId)
                ThreadPageFragment.setPostNumber(fragment, postNumber)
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
            masterActivity.transitionFragment(fragment, ProfileFragment.newInstance(userId))
        }
    }

    override fun onBlockClick() {
        if (Utils.checkLogin(fragment.getMasterActivity()!!)) {
            if (isBlocked) {
                UiHelper.launchIo {
                    UserApi(fragment.context).unblockUser(userId)
                }
                val webView = ThreadPageFragment.getWebView(fragment)
                if (webView != null) {
                    webView.evaluateOnUiThread("APP.block_or_unblock_user($userId, false)")
                }
            } else {
                fragment.openPostEditor(nickname, userId)
            }
        }
    }
}
