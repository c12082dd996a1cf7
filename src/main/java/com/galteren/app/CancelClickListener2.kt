/*
 * Holds a shared dialog button listener that cancels the dialog it is attached to.
 */
package com.galteren.app

import android.content.DialogInterface

object CancelClickListener2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
