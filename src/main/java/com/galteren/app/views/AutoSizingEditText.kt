/*
 * Provides an EditText that resizes its font so the text fits the view's width, between a 12 px
 * floor and a 28 sp cap converted to pixels. A TextWatcher refits the size after every edit and
 * reports any text that parses as an Int to the callback's onNumberCleared. The GO, NEXT and DONE
 * keyboard actions parse the text as an Int, hide the keyboard and call onNumberSubmitted. A
 * callback is optional and is set with setCallback.
 */
package com.galteren.app.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import com.galteren.app.spToPx

class AutoSizingEditText : AppCompatEditText {
  /**
   * Stays null until setCallback is called. Until then, edits and editor actions are handled but
   * nobody is notified.
   */
  private var callback: EditorActionCallback? = null
  private var currentText: String = ""
  /**
   * The upper bound in pixels for fitTextToWidth. Both constructors set it, so any new constructor
   * must also set it and attach the watcher.
   */
  private var maxTextSize: Float = 0f

  interface EditorActionCallback {
    fun onNumberSubmitted(number: Int)
    fun onNumberCleared(number: Int)
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    this.maxTextSize = context.spToPx(28).toFloat()
    this.addTextChangedListener(AutoSizeTextWatcher(this))
  }

  constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
    context,
    attrs,
    defStyle
  ) {
    this.maxTextSize = context.spToPx(28).toFloat()
    this.addTextChangedListener(AutoSizeTextWatcher(this))
  }

  // Refits the text size whenever the content changes
  private class AutoSizeTextWatcher(private val editText: AutoSizingEditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * Refits the size first, then calls onNumberCleared only when the whole text parses as an Int.
     * Text such as "" or "12a" returns before the callback.
     */
    override fun afterTextChanged(s: Editable?) {
      if (s == null) return
      editText.fitTextToWidth(s)
      // toIntOrNull also gives null for values beyond Int range, e.g. "99999999999", so those are
      // not reported.
      val number = s.toString().toIntOrNull() ?: return
      editText.callback?.onNumberCleared(number)
    }
  }

  /**
   * Does nothing while width is 0, e.g. before layout. Text that is too wide is shrunk in 1 px
   * steps starting from maxTextSize, not from the current size. Text that fits grows in 1 px steps
   * up to maxTextSize.
   */
  private fun fitTextToWidth(selectedText: CharSequence) {
    val availableWidth = width
    if (availableWidth > 0) {
      var paintTextLength = paint.measureText(selectedText, 0, selectedText.length)

      if (paintTextLength > availableWidth) {
        var fontSize: Float = maxTextSize
        // Stops at 12 px even if the text still overflows.
        while (paintTextLength > availableWidth && fontSize > 12.0f) {
          fontSize -= 1
          setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
          paintTextLength = paint.measureText(selectedText, 0, selectedText.length)
        }
      } else if (paintTextLength <= availableWidth) {
        while (paintTextLength <= availableWidth && textSize < maxTextSize) {
          val previousSize: Float = textSize
          val fontSize: Float = Math.min(textSize + 1, maxTextSize)
          setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
          paintTextLength = paint.measureText(selectedText, 0, selectedText.length)
          // Undoes the step that made the text too wide. The stale wide measurement then ends the
          // loop. Example with maxTextSize 84 and room for size 82: starting at 80, it tries 81,
          // 82 and 83, then reverts to 82.
          if (paintTextLength > availableWidth) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, previousSize)
          }
        }
      }
    }
  }

  fun hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
  }

  /**
   * Other action codes are ignored. Text like "42" submits 42, while "" or "4x" throws inside
   * toInt, which is caught, so the keyboard stays open and no callback runs.
   */
  override fun onEditorAction(actionCode: Int) {
    if (actionCode == EditorInfo.IME_ACTION_GO || actionCode == EditorInfo.IME_ACTION_NEXT || actionCode == EditorInfo.IME_ACTION_DONE) {
      try {
        val number = this@AutoSizingEditText.text.toString().toInt()
        hideKeyboard()
        callback?.onNumberSubmitted(number)
      } catch (e: Exception) {
      }
    }
  }

  /**
   * Replaces any earlier callback. Only one listener is held at a time.
   */
  fun setCallback(newCallback: EditorActionCallback) {
    callback = newCallback
  }
}
