/*
 * A sticker with zero margin that cannot scale, rotate or show a focus ring, so it only drags. It
 * rebuilds its watermark bitmap through the renderer only when currentPos has moved between the
 * groups 16/32 and 64/128 compared with lastPos, and it shows the result at a fixed size.
 */
package com.galteren.app.views

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.galteren.app.intDpToPx
import com.galteren.app.utils.WatermarkRenderer

class WatermarkStickerView(context: Context, callback: StickerView.StickerCallback) : StickerView(context, callback, 0, false, false, false) {
    private var watermark: Bitmap? = null
    var lastPos = -1
    var currentPos = 32
    var alignRight: Boolean = true

    /**
     * Example: lastPos 16 and currentPos 64 rebuild with alignRight false; lastPos 64 and
     * currentPos 32 rebuild aligned right; lastPos 64 and currentPos 128 do nothing. The local
     * alignRight shadows the property, and the property is updated only when the renderer returns
     * a bitmap.
     */
    fun updateWatermark(util: WatermarkRenderer, width: Int, height: Int, flag: Boolean) {
        var alignRight = true
        var shouldUpdate = true
        when (currentPos) {
            16, 32 -> {
                when (lastPos) {
                    64, 128 -> {
                        alignRight = true
                        shouldUpdate = true
                    }
                    else -> {
                        shouldUpdate = false
                    }
                }
            }
            64, 128 -> {
                when (lastPos) {
                    16, 32 -> {
                        alignRight = false
                        shouldUpdate = true
                    }
                    else -> {
                        alignRight = true
                        shouldUpdate = false
                    }
                }
            }
            else -> {
                shouldUpdate = false
            }
        }
        if (shouldUpdate) {
            val bitmap = util.createWatermark(context!!, width, height, flag, alignRight)
            if (bitmap != null) {
                this.watermark = bitmap
                setWatermark(bitmap)

                this@WatermarkStickerView.alignRight = alignRight
            }
        }
    }

    companion object {

    }

    fun setWatermark(watermarkBitmap: Bitmap) {
        this.watermark = watermarkBitmap
        Glide.with(context!!).asBitmap().load(watermarkBitmap).into(imageView)

        // Fixed at 128x48 dp, whatever the size of the bitmap.
        layoutParams.width = context.intDpToPx(128)
        layoutParams.height = context.intDpToPx(48)
        requestLayout()
    }
}
