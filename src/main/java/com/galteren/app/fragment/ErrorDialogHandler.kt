package com.galteren.app.fragment

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.galteren.app.AppController
import com.galteren.app.obj.json.TopicListJson

/**
 * Shows a load error once per refresh cycle. refreshing on the parent pager blocks further
 * dialogs until it is cleared.
 */
class ErrorDialogHandler(private val fragment: ThreadListFragment, private val result: TopicListJson) : (Context) -> Unit {

    override fun invoke(runOnUiThread: Context) {
        try {
            // Only handle error when fragment is still attached
            if (fragment.activity == null) {
                return
            }

            // A parent that is not a TopicTabsFragment, or one already refreshing, gets no
            // handling.
            if (fragment.parentFragment is TopicTabsFragment && !(fragment.parentFragment as TopicTabsFragment).refreshing) {
                // Error code 2012 shows no dialog.
                if (result.error_code == 2012) {
                    if (fragment.parentFragment != null) {
                        (fragment.parentFragment as TopicTabsFragment).refreshing = false
                    }
                } else {
                    AlertDialog.Builder(fragment.activity!!, AppController.dialogStyle)
                        .setTitle("出現錯誤")
                        .setMessage(result.error_message)
                        .setCancelable(true)
                        .setPositiveButton("確定",
                            { di, _ ->
                                di?.dismiss()
                                // Pressing OK clears the guard, so the next error can show a
                                // dialog again.
                                if (fragment.parentFragment != null) {
                                    (fragment.parentFragment as TopicTabsFragment).refreshing = false
                                }
                            })
                        .create().show()
                }
                // Set in both branches once the error is handled.
                if (fragment.parentFragment != null) {
                    (fragment.parentFragment as TopicTabsFragment).refreshing = true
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
