package com.galteren.app.activity

import android.content.res.ColorStateList
import types.TypeHolder
import com.galteren.app.runOnUiThread
import com.galteren.app.views.StickerView.StickerMeta
import com.galteren.app.views.WatermarkView.WatermarkMeta
import java.util.concurrent.CountDownLatch

    class PlaceholderSubclass : TypeHolder()

    private object ColorStateListProvider : () -> ColorStateList {
        override operator fun invoke(): ColorStateList {
            return ColorStateList.valueOf(primaryColor())
        }
    }

    inner class AwaitLatchAction(private val jobLatch: CountDownLatch) : () -> Unit {
        override operator fun invoke() {
            try {
                // Blocks the calling thread until the latch reaches zero.
                jobLatch.await()
                context?.runOnUiThread {
                    progressDialog?.cancel()
                    progressDialog?.dismiss()
                    triggerSendImages()
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    private class TagItemPredicate(private val tag: String) : (StickerMeta) -> Boolean {
        override operator fun invoke(itemMeta: StickerMeta): Boolean {
            // Matches by exact tag equality.
            return itemMeta.tag == tag
        }
    }

    private class TagChipPredicate(private val tag: String) : (WatermarkMeta) -> Boolean {
        override operator fun invoke(chipMeta: WatermarkMeta): Boolean {
            return chipMeta.tag == tag
        }
    }
