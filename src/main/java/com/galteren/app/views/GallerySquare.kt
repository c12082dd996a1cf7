/*
 * A RelativeLayout that measures itself as a square.
 */
package com.galteren.app.views

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class GallerySquare : RelativeLayout {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Passing the width spec as the height spec gives the height the same constraints as the
     * width, so the view comes out as tall as it is wide.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Make the view a square by using only width
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
