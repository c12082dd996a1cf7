/*
 * Shows a confirmation dialog for hiding one user's content on a thread page, and only the
 * positive button starts any work. On confirm, the hide request runs on the IO dispatcher and its
 * result goes to the main dispatcher. On success the page script is told to hide that user; on
 * failure the server's error message is shown as a toast.
 */
package com.galteren.app.activity

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.galteren.app.AppController
import com.galteren.app.showFragmentToast
import com.galteren.app.api.UserApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BlockUserDialogCoroutine(
    private val fragment: ThreadPageFragment,
    private val nickname: String,
    private val userId: String
) {
    fun show() {
        // The !! throws if the fragment is detached when show is called, so call it only while the
        // fragment is attached.
        val context = fragment.activity!!
        val dialog = AlertDialog.Builder(context, AppController.getDialogStyle())
            .setTitle("完全封鎖用戶")
            .setMessage("將會隱藏「$nickname」的所有主題、留言及被引用回覆")
            .setPositiveButton("完全封鎖", ::confirmBlock)
            .setNegativeButton("取消", ::cancelDialog)
            .create()
        dialog.show()
    }

    private fun confirmBlock(dialog: DialogInterface, which: Int) {
        // Each confirm creates a new scope that no lifecycle owns, so leaving the screen does not
        // cancel a request that is already running.
        CoroutineScope(Dispatchers.IO).launch {
            val userApi = UserApi(fragment.context)
            val response = userApi.hideUser(userId)
            CoroutineScope(Dispatchers.Main).launch {
                if (response.success == 1) {
                    // userId goes into the script unquoted, and true is joined in as the literal
                    // text true.
                    fragment.getWebView()?.evaluateOnUiThread("APP.disappear_or_appear_user(${userId}, " + true + ")")
                } else {
                    fragment.showFragmentToast(response.error_message)
                }
            }
        }
    }

    private fun cancelDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
