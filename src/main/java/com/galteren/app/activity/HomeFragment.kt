package com.galteren.app.activity

import android.app.ProgressDialog
import androidx.appcompat.app.b_2
import com.galteren.app.Callback
import com.galteren.app.Utils
import com.galteren.app.api.MeApi
import com.galteren.app.api.ThreadApi
import com.galteren.app.fragment.TopicListFragment
import com.galteren.app.launchIo
import com.galteren.app.obj.ShortCut
import com.galteren.app.obj.json.PropertyNoticeButton
import com.galteren.app.runOnUiThread
import com.galteren.app.utils.AppSettings

    /**
     * Any button whose action type is not "cancel" marks the notice as read; "cancel" leaves it
     * unread.
     */
    private inner class NoticeButtonAction(private val button: PropertyNoticeButton, private val noticeId: String) : () -> Unit {
        override operator fun invoke() {
            if (button.action.type != "cancel") {
                MeApi(requireContext()).markNoticeRead(noticeId)
            }
        }
    }

    private inner class LoadShortCutAction(private val mShortCut: ShortCut) : () -> Unit {
        override operator fun invoke() {
            val array = IntArray(mShortCut.thread_id.size)
            for (i in array.indices) {
                array[i] = mShortCut.thread_id.get(i)
            }
            // With no shortcut ids nothing is fetched and threadList keeps its old contents.
            if (mShortCut.thread_id.size > 0) {
                val listApiJson = ThreadApi(context).fetchThreadsByIds(array)
                // The list is only replaced when the response reports success == 1.
                if (listApiJson.success == 1) {
                    threadList.clear()
                    for (i: Int in listApiJson.response.items.indices) {
                        val item = listApiJson.response.items[i]
                        // A missing last_read, or one with zero replies, falls back to the value
                        // from the listener.
                        if (item.last_read == null){
                            item.last_read = getLastReadFromListener(item.thread_id)
                        } else {
                            if (item.last_read?.no_of_reply == 0){
                                item.last_read = getLastReadFromListener(item.thread_id)
                            }
                        }
                        item.readLater = Utils.getReadLater(item.thread_id)
                        item.timeString = Utils.calTime(item.last_reply_time, true)
                        // Unread count is set only when the reader is behind, e.g. 12 replies with
                        // 10 read gives 2.
                        if (item.last_read != null && item.last_read?.no_of_reply!! < item.no_of_reply) {
                            item.unread_count = item.no_of_reply - item.last_read?.no_of_reply!!
                        }
                        threadList.add(item)
                    }
                    // Shortcut ids that the server no longer returns are removed
                    val anonClass = arrayListOf<Int>()
                    // Each id is checked against the whole response, so any id the server did not
                    // return is dropped from the shortcut.
                    for (i: Int in mShortCut.thread_id) {
                        val isExist = listApiJson.response.items.any { it.thread_id == i }
                        if (!isExist) {
                            anonClass.add(i)
                        }
                    }
                    if (anonClass.isNotEmpty()) {
                        for (i: Int in anonClass) {
                            AppSettings.removeShortCut(i)
                        }
                    }
                    // Adapter changes are posted to the UI thread.
                    context?.runOnUiThread {
                        threadAdapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    private inner class ClearDataAction(private val dialog: b_2) : () -> Unit {
        override operator fun invoke() {
            // Assumes the overlay is a TopicListFragment; other modes delete nothing but still
            // dismiss.
            val mode = (overlayFragment as TopicListFragment).mode
            if (mode == TopicListFragment.FACTORY.modeBookmarks) {
                Utils.clear_all_bookmark()
            } else if (mode == TopicListFragment.FACTORY.modeHistory) {
                if (AppSettings.isPlusUser) {
                    // The remote clear runs in the background and is not awaited; the local delete
                    // below always runs.
                    launchIo {
                        MeApi(context).clearRemoteHistory()
                    }
                }
                Utils.getWritableDatabase().execSQL("DELETE FROM history")
            } else if (mode == TopicListFragment.FACTORY.modeReadLater) {
                Utils.getWritableDatabase().execSQL("DELETE FROM readLater")
            }
            context?.runOnUiThread {
                dialog.dismiss()
                clearOverlayFragment()
            }
        }
    }

    inner class LogoutCallback(private val logoutDialog: ProgressDialog) : Callback {
        override public fun run() {
            context?.runOnUiThread {
                logoutDialog.dismiss()
                // Cleared before recreate so the rebuilt activity does not prompt on resume.
                masterActivity?.shouldPromptOnResume = false
                masterActivity?.recreate()
            }
        }
    }
