/*
 * On the UI thread, only shows the thread fragment's page menu and ignores its context argument.
 */
package com.galteren.app.fragment

import android.content.Context

class RefreshThreadOnUi(
    private val fragment: ThreadWebFragment
) : (Context) -> Unit {

    override fun invoke(context: Context) {
        fragment.threadFragment.showPageMenu()
    }
}
