/*
 * A GridView that measures itself tall enough for all its rows instead of scrolling, and writes
 * that height into its layout params.
 */
package com.galteren.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.GridView

class NonScrollableGridView : GridView {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // AT_MOST with MAX_VALUE shr 2 lets the grid take whatever height its rows need. The shift
        // keeps the size clear of the MeasureSpec mode bits.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE shr 2, View.MeasureSpec.AT_MOST));
        // Requires layoutParams to be set by the time the view is measured.
        layoutParams.height = measuredHeight
    }
}
