/*
 * Dialog click listener whose onClick does nothing for any button.
 */
package com.galteren.app.fragment

import android.content.DialogInterface

class NoOpClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
