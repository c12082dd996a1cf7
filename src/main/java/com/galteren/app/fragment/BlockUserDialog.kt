/*
 * Asks the user to confirm blocking another user in an AlertDialog that shows the nickname.
 * Confirming starts BlockUserRequest off the UI thread through launchIo, and cancelling only
 * dismisses the dialog.
 */
package com.galteren.app.fragment

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.galteren.app.AppController
import com.galteren.app.launchIo

class BlockUserDialog(
    private val fragment: ThreadWebFragment,
    private val nickname: String,
    private val userId: String
) : (Context) -> Unit {

    override fun invoke(context: Context) {
        // The dialog is built on the fragment's masterActivity. The passed context goes on to the
        // request, which uses it to post the result back.
        AlertDialog.Builder(fragment.masterActivity, AppController.dialogStyle)
            .setTitle("完全封鎖用戶")
            .setMessage("完全封鎖「${nickname}」後，將隱藏所有該用戶之主題、留言及被引用回覆，是否繼續？")
            .setPositiveButton("啱呀") { _, _ ->
                launchIo(BlockUserRequest(fragment, userId, context))
            }
            .setNegativeButton("不了") { di, _ ->
                di.dismiss()
            }
            .create()
            .show()
    }
}
