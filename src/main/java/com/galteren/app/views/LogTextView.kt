/*
 * Sets its look in the init block, which runs after the superclass has applied any layout
 * attributes, so an XML typeface or textSize is replaced.
 */
package com.galteren.app.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

/** One line of the diagnostics console: small monospace text. */
class LogTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        typeface = Typeface.MONOSPACE
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    }
}
