/*
 * Opens the page's right-side drawer, and does nothing when the binding has no drawer layout.
 */
package com.galteren.app.activity

import android.view.Gravity

class OpenDrawerCoroutine(private val fragment: ThreadPageFragment) {
    fun open() {
        fragment.binding.drawerLayout?.openDrawer(Gravity.RIGHT)
    }
}
