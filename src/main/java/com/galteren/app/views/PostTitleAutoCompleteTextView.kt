/*
 * An AppCompatAutoCompleteTextView whose replaceText does nothing. Picking a suggestion from the
 * dropdown therefore leaves the typed text unchanged.
 */
package com.galteren.app.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatAutoCompleteTextView

class PostTitleAutoCompleteTextView : AppCompatAutoCompleteTextView {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun replaceText(text: CharSequence?) {

    }
}
