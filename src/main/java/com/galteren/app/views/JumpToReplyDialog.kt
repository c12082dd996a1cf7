/*
 * Builds an AlertDialog around a NumberPicker that spans the thread's pages, and passes the picked
 * one-based page to the Kotlin lambda when the positive button is pressed.
 */
package com.galteren.app.views

import android.content.Context
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import com.galteren.app.AppController
import kotlin.math.ceil

/**
 * Page picker for a thread of replyCount replies (25 a page), opened at the zero-based
 * currentPageIndex. The chosen one-based page goes to the callback.
 */
class JumpToReplyDialog(private val context: Context, replyCount: Int, currentPageIndex: Int) {

    interface JumpCallback {
        fun onJump(targetPage: Int, targetReplyIndex: Int)
    }

    /**
     * There is always at least one page: 0 replies gives 1, and 51 replies gives ceil(2.04) = 3.
     */
    private val pageCount = maxOf(1, ceil(replyCount / 25.0).toInt())
    /**
     * Converted to one-based and clamped, so index 5 in a 3-page thread opens at page 3.
     */
    private val startPage = (currentPageIndex + 1).coerceIn(1, pageCount)
    /**
     * Until setCallback is called, the positive button just closes the dialog.
     */
    private var callback: ((Int) -> Unit)? = null

    fun setCallback(callback: (Int) -> Unit) {
        this.callback = callback
    }

    fun createDialog(): AlertDialog {
        val picker = NumberPicker(context)
        picker.minValue = 1
        picker.maxValue = pageCount
        picker.value = startPage
        picker.wrapSelectorWheel = false
        return AlertDialog.Builder(context, AppController.dialogStyle)
            .setTitle("跳到頁數")
            .setView(picker)
            .setPositiveButton("前往") { _, _ -> callback?.invoke(picker.value) }
            .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
            .create()
    }
}
