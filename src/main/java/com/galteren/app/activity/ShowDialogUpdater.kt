/*
 * On each invocation, builds a new dialog from the held builder and shows it.
 */
package com.galteren.app.activity

import android.content.Context
import androidx.appcompat.app.AlertDialog

class ShowDialogUpdater(
    private val dialog: AlertDialog.Builder
) : (Context) -> Unit {
    override fun invoke(ctx: Context) {
        dialog.create().show()
    }
}
