/*
 * A UI action that reloads the fragment with another thread id. It ignores the context it is
 * given, and the id must parse as an integer.
 */
package com.galteren.app.activity

import android.content.Context

class OpenThreadUiAction(private val fragment: ThreadPageFragment, private val threadId: String) : (Context) -> Unit {
    override fun invoke(activityContext: Context) {
        fragment.reloadPage(threadId.toInt())
    }
}
