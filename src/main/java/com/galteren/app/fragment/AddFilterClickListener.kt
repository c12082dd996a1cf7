/*
 * Dialog button handler that adds the EditText's text as a topic list filter and reports the
 * outcome with a short toast on the fragment's context.
 */
package com.galteren.app.fragment

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import com.galteren.app.Utils

class AddFilterClickListener(private val editText: EditText, private val fragment: ThreadListFragment) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Blank or whitespace-only text is rejected before Utils is called.
        if (!editText.text.toString().isBlank()) {
            // A false return is treated as the keyword already being a filter.
            if (Utils.addTopicListFilter(editText.text.toString())) {
                Toast.makeText(fragment.context, "已加入過濾", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(fragment.context, "已有相同關鍵字", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(fragment.context, "關鍵字不能為空", Toast.LENGTH_SHORT).show()
        }
    }

}
