/*
 * Turns a tap on a page card in the drawer into loading that page, then closes the drawer.
 */
package com.galteren.app.activity

import android.view.Gravity
import android.view.View
import com.galteren.app.adapter.PageAdapter

class PageItemClickListener(private val fragment: ThreadPageFragment) : PageAdapter.OnCardClickListener {
    override fun onCardClick(view: View, position: Int) {
        // The previous page number is kept in pageIndex before it is overwritten.
        fragment.pageIndex = fragment.pageNumber
        // Positions start at zero and pages start at one, so position 0 loads page 1. Every page
        // tracker gets this value before loadPost reads it.
        fragment.pageNumber = position + 1
        fragment.originalPage = fragment.pageNumber
        fragment.lastPage = fragment.pageNumber
        fragment.page = fragment.pageNumber
        fragment.loadPost()
        fragment.binding.drawerLayout?.closeDrawer(Gravity.RIGHT)
    }
}
