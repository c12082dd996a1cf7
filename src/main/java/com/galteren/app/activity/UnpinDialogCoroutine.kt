/*
 * Asks the user to confirm unpinning the reply. Only the positive button starts pinReplyCoroutine,
 * inside an IO coroutine, because that function makes its request on the calling thread.
 */
package com.galteren.app.activity

import androidx.appcompat.app.AlertDialog
import com.galteren.app.AppController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun unpinDialogCoroutine(fragment: ThreadPageFragment, threadId: String) {
    // activity!! throws if the fragment is detached.
    AlertDialog.Builder(fragment.activity!!, AppController.dialogTheme)
        .setTitle("解除置頂回覆")
        .setMessage("此回覆將不再置頂顯示於該主題")
        .setPositiveButton("解除") { _, _ ->
            CoroutineScope(Dispatchers.IO).launch {
                pinReplyCoroutine(fragment, threadId)
            }
        }
        .setNegativeButton("取消") { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        .create()
        .show()
}
