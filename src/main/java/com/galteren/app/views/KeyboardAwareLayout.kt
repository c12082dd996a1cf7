/*
 * A CoordinatorLayout that inflates the post screen's layout into itself and reports whether the
 * soft keyboard is shown or hidden by comparing each new measured height with its current height.
 * The listener is called during measurement, before super.onMeasure, and can be called again on
 * later measure passes. RootLayout is another name for the same class.
 */
package com.galteren.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.galteren.app.R

class KeyboardAwareLayout(context: Context, attrs: AttributeSet?) : CoordinatorLayout(context, attrs) {
    interface OnKeyboardStatusListener {
        fun onKeyboardShown()
        fun onKeyboardHidden()
    }

    var onKeyboardStatusListener: OnKeyboardStatusListener? = null

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.activity_post, this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        // Before the first layout this.height is 0, so any nonzero spec reports hidden. Example:
        // 1800 now and 1100 offered reports shown. Equal heights notify nothing.
        val actualHeight = this.height
        // A smaller new height than the current one means the soft keyboard opened.
        when {
            actualHeight > height -> onKeyboardStatusListener?.onKeyboardShown()
            actualHeight < height -> onKeyboardStatusListener?.onKeyboardHidden()
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}

typealias RootLayout = KeyboardAwareLayout
