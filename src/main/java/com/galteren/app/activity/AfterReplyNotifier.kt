/*
 * Tells the page's web content that a reply finished, passing the thread's total page count to
 * after_reply.
 */
package com.galteren.app.activity

import android.content.Context

/**
 * 通知網頁已回覆完成了
 */
internal class AfterReplyNotifier(private val page: ThreadPageFragment) : (Context) -> Unit {
    override fun invoke(p1: Context) {
        // The script is skipped if the web view is detached or no thread is loaded.
        if (page.webview == null) return
        page.webview?.takeIf {
            it.isAttachedToWindow && page.thread != null
        }?.evaluateOnUiThread(
            "APP.after_reply(${page.thread!!.total_page})"
        )
    }
}
