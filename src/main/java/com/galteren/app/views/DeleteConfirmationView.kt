/*
 * Builds a vertical confirmation form with a warning line above a single-line monospace field, and
 * reports through isConfirmed whether the user typed DELETE, setting an error on the field when
 * they did not.
 */
package com.galteren.app.views

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.Html
import android.text.InputFilter
import android.widget.LinearLayout
import android.widget.TextView
import com.galteren.app.intDpToPx

class DeleteConfirmationView(context: Context) : LinearLayout(context)
{
    /**
     * Assigned in init, so it exists before any caller can reach isConfirmed.
     */
    private var input: EditText

    /**
     * Returns true only when the uppercased text equals DELETE, so "delete" and "Delete" also
     * pass. On failure it sets the field's error and returns false.
     */
    fun isConfirmed(): Boolean
    {
        // Empty or whitespace-only text fails here, before the comparison, with the same error
        // message.
        if (input.text.isNullOrBlank())
        {
            input.error =
                    "輸入 DELETE 確認刪除"

            return false
        }

        if (!input.text.toString().toUpperCase().equals("DELETE"))
        {
            input.error =
                    "輸入 DELETE 確認刪除"

            return false
        }

        return true
    }

    init
    {
        val params = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        )

        // Adds 24dp of padding on the left and right and none on the top or bottom. The full-width
        // field below fills the space between them.
        setPadding(
                context.intDpToPx(
                        24
                ),
                0,
                context.intDpToPx(
                        24
                ),
                0
        )

        orientation = VERTICAL
        layoutParams = params

        val msg = TextView(
                context
        )

        msg.setPadding(
                0,
                context.intDpToPx(
                        8
                ),
                0,
                0
        )

        msg.textSize = 16f
        msg.text = "此動作無法還原！"

        addView(
                msg
        )

        input = EditText(
                context
        )

        input.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                context.intDpToPx(
                        54
                )
        )

        // From API N the legacy mode flag is passed, and older versions use the one-argument call.
        // Both render DELETE in red inside the hint.
        input.hint =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    Html.fromHtml(
                            "輸入 <font color=\"#FF0000\">DELETE</font> 確定刪除所有紀錄",
                            Html.FROM_HTML_MODE_LEGACY
                    )
                }

                else
                {
                    Html.fromHtml(
                            "輸入 <font color=\"#FF0000\">DELETE</font> 確定刪除所有紀錄"
                    )
                }

        input.maxLines = 1
        input.isSingleLine = true

        // Appends a 10-character cap to whatever filters the field already has instead of
        // replacing them.
        input.filters +=
                InputFilter.LengthFilter(
                        10
                )

        input.typeface = Typeface.MONOSPACE

        addView(
                input
        )
    }
}
