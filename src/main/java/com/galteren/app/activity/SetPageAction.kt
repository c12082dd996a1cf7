/*
 * Adapts a page change into a Context callback, and the page string must parse as an Int.
 */
package com.galteren.app.activity

import android.content.Context

internal class SetPageAction(private val fragment: ThreadPageFragment, private val page: String) : (Context) -> Unit {
    override fun invoke(context: Context) {
        fragment.setPage(page.toInt())
    }
}
