/*
 * A RecyclerView that lays items out in a grid whose column count follows its measured width. The
 * constructors read android:columnWidth from XML and install a GridLayoutManager with a single
 * column. Each onMeasure then divides the measured width by that column width to set the span
 * count. Without a positive columnWidth the grid stays at one column.
 */
package com.galteren.app.views

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class GalleryRecyclerView : RecyclerView {
    private var gridLayoutManager: GridLayoutManager? = null
    private var columnWidth = -1

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setupFromAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        setupFromAttributes(context, attrs)
    }

    private fun setupFromAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val a =
                context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.columnWidth))
            // A default of -1 means the attribute is absent, and onMeasure skips the recalculation
            // for non-positive values.
            columnWidth = a.getDimensionPixelSize(0, -1)
            a.recycle()
        }

        // Create column GridLayoutManager which will be configured in onMeasure
        // (initially having 1 column)
        gridLayoutManager = GridLayoutManager(getContext(), 1)
        gridLayoutManager!!.recycleChildrenOnDetach = true

        layoutManager = gridLayoutManager
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // Let super do most of the work
        super.onMeasure(widthSpec, heightSpec)

        // Calculate and update column count
        if (columnWidth > 0) {
            val viewWidth: Int = measuredWidth
            // For example, a width of 1080 px and a columnWidth of 300 give 3 columns, because the
            // remainder is dropped. A view narrower than one column still gets 1.
            val spanCount = Math.max(1, viewWidth / columnWidth)
            gridLayoutManager!!.spanCount = spanCount
        }
    }
}
