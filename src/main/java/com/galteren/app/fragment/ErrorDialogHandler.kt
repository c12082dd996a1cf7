package com.galteren.app.fragment

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.galteren.app.AppController
import com.galteren.app.obj.json.TopicListJson

/**
 * Shows a load error once per refresh cycle. isRefreshing on the parent pager blocks further
 * dialogs until it is cleared.
 */
class ErrorDialogHandler(private val fragment: ThreadListFragment, private val result: TopicListJson) : (Context) -> Unit {

    override fun invoke(runOnUiThread: Context) {
        try {
            // Only handle error when fragment is still attached
            if (fragment.J() == null) {
                return
            }

            // A parent that is not a TopicListPagerFragment, or one already refreshing, gets no
            // handling.
            if (fragment.d0() is TopicListPagerFragment && !(fragment.d0() as TopicListPagerFragment).isRefreshing) {
                // Error code 2012 shows no dialog.
                if (result.error_code == 2012) {
                    if (fragment.d0() != null) {
                        (fragment.d0() as TopicListPagerFragment).isRefreshing = false
                    }
                } else {
                    AlertDialog.Builder(fragment.J()!!, AppController.dialogStyle)
                        .setTitle("出現錯誤")
                        .f(result.error_message)
                        .b(true)
                        .k("確定",
                            { di, _ ->
                                di?.dismiss()
                                // Pressing OK clears the guard, so the next error can show a
                                // dialog again.
                                if (fragment.d0() != null) {
                                    (fragment.d0() as TopicListPagerFragment).isRefreshing = false
                                }
                            })
                        .create().show()
                }
                // Set in both branches once the error is handled.
                if (fragment.d0() != null) {
                    (fragment.d0() as TopicListPagerFragment).isRefreshing = true
                }
            }
        } catch (e: Exception) {
            // Nothing thrown here reaches the caller. It is logged, and recorded only when
            // crashlytics is set.
            e.printStackTrace()
            val crashlytics = AppController.crashlytics
            if (crashlytics != null) {
                crashlytics.recordException(e)
            }
        }
    }

}
