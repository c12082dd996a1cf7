/*
 * Drives the bottom pull that leads into a continuation thread, and acts only when childThreadId
 * is not empty. The card follows the web view's offset 128 dp lower. It fades and scales with the
 * pull percentage.
 */
package com.galteren.app.activity

import android.content.Context
import android.view.View
import com.galteren.app.intDpToPx

/**
 * 根據下拉的狀態形[ThreadPageFragment .pull2child] 的動畫
 * @param percentage 下拉的百分比
 * @param passedThreshold 是否放手進入子版
 */
internal class ShowReleaseHintTask(
    private val page: ThreadPageFragment,
    private val percentage: Double,
    private val passedThreshold: Boolean
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        if (page.childThreadId.isNotEmpty()) {
            if (page.binding.bottomChildThreadCardContainer == null) return
            // The card is revealed only from GONE, and pullMode is set to 2 at that moment, so
            // later calls in the same pull leave the mode alone.
            if (page.binding.bottomChildThreadCardContainer?.visibility == View.GONE) {
                page.binding.bottomChildThreadCardContainer?.visibility = View.VISIBLE
                page.binding.pull2child?.pullMode = 2
            }
            page.binding.bottomChildThreadCardContainer?.translationY =
                page.context!!.intDpToPx(128).toFloat() + page.webview!!.translationY
            if (page.binding.bottomChildThreadCardContainer?.visibility == View.VISIBLE) {
                page.binding.bottomChildThreadCardContainer?.alpha = percentage.toFloat()
                page.binding.pull2child?.scaleLayout(percentage)
                // Past the threshold, the text mentions the first continuation thread when
                // page.pages has more than one entry.
                if (passedThreshold) {
                    page.binding.pull2child?.showText(
                        if (page.pages != null && page.pages!!.size > 1)
                            "放手進入第一個延續主題"
                        else
                            "放手進入延續主題"
                    )
                }
            }
        }
    }
}
