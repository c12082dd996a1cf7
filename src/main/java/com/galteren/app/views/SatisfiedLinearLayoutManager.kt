/*
 * LinearLayoutManager whose child layout pass swallows an IndexOutOfBoundsException, reporting it
 * through Utils.omfg and the stack trace instead of crashing.
 */
package com.galteren.app.views

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.Utils

class SatisfiedLinearLayoutManager: LinearLayoutManager {
    constructor(context: Context) : super(context)

    /**
     * When the exception is caught, that layout pass ends early.
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Utils.omfg("IndexOutOfBoundsException @ (SatisfiedLinearLayoutManager.kt:15)")
            e.printStackTrace()
        }
    }
}
