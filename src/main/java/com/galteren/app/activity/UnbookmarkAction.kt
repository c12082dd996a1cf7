/*
 * Removes the bookmark for the fragment's current thread; throws if the thread is null.
 */
package com.galteren.app.activity

import com.galteren.app.Utils

internal class UnbookmarkAction(
    private val fragment: ThreadPageFragment
) : Function0<Unit> {
    override fun invoke() {
        Utils.unbookmark(fragment.thread!!.thread_id)
    }
}
