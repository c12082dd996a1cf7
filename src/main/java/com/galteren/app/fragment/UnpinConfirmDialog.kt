/*
 * Asks for confirmation before unpinning a thread's pinned reply. The positive button starts the
 * removePin request inside launchIo. Through runOnUiThread2, it then either calls the page's
 * APP.remove_pin() or toasts the error message. The negative button only dismisses the dialog.
 */
package com.galteren.app.fragment

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.galteren.app.AppController
import com.galteren.app.api.ThreadApi
import com.galteren.app.launchIo
import com.galteren.app.runOnUiThread2
import com.galteren.app.showToastSafely

class UnpinConfirmDialog(private val fragment: ThreadWebFragment, private val threadId: String) :
    (Context) -> Unit {
    override fun invoke(p1: Context) {
        // activity!! throws if the fragment is not attached when the dialog is requested.
        fragment.activity!!
            .let {
                // The dialog uses the app-wide AppController.dialogStyle theme.
                AlertDialog.Builder(it, AppController.dialogStyle)
            }.setTitle("解除置頂回覆")
            .setMessage("此回覆將不再置頂顯示於該主題")
            .setPositiveButton("解除") { dialog, which ->
                onRemovePinConfirmed(fragment, threadId, dialog, which)
            }
            .setNegativeButton("取消") { dialog, which -> onCancelClicked(dialog, which) }
            .create().show()
    }

    private fun onRemovePinConfirmed(
        fragment: ThreadWebFragment,
        threadId: String,
        di: DialogInterface,
        i: Int
    ) = launchIo {
        // The page's pinned reply is removed only after the API reports success 1, not when the
        // button is pressed.
        val json = ThreadApi(fragment.context).removePin(threadId)
        fragment.context?.runOnUiThread2 { c ->
            if (json.success == 1) {
                fragment.getWebViewOf()?.evaluateOnUiThread("APP.remove_pin()")
            } else {
                c.showToastSafely(json.error_message)
            }
        }
    }


    /**
     * Dismisses the dialog without sending any request.
     */
    private fun onCancelClicked(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
