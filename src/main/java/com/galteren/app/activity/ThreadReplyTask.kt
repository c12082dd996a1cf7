/*
 * Saves the current thread's reading position by sending its ID, page number, last-read marker and
 * reply count to ThreadApi.updateBookmarkLastRead.
 */
package com.galteren.app.activity

import com.galteren.app.AppController
import com.galteren.app.api.ThreadApi

/**
 * 把最後閱讀位置儲存起來
 */
internal class ThreadReplyTask(
    private val page: ThreadPageFragment
) : () -> Unit {
    override fun invoke() {
        // Failures, including a null thread, are printed and reported to crashlytics instead of
        // reaching the caller.
        try {
            ThreadApi(page.context)
                .updateBookmarkLastRead(
                    page.thread!!.thread_id,
                    page.pageNumber,
                    page.lastRead,
                    page.thread!!.no_of_reply
                )
        } catch (ex: Exception) {
            ex.printStackTrace()
            AppController.crashlytics?.recordException(ex)
        }
    }
}
