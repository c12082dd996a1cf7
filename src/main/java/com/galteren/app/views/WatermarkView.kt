/*
 * Shows a watermark bitmap inside a StickerView. setWatermark loads a bitmap at a fixed default
 * size and translucency, and setMeta applies saved placement, rotation and size. updateWatermark
 * re-renders through WatermarkRenderer only when the view's area has grown.
 */
package com.galteren.app.views

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.galteren.app.intDpToPx
import com.galteren.app.utils.WatermarkRenderer

class WatermarkView(context: Context, callback: StickerView.StickerCallback) : StickerView(context, callback, 0, true, true, false, 0.5F) {
    private lateinit var watermark: Bitmap
    private var lastArea = 0

    fun updateWatermark(util: WatermarkRenderer, w: Int, h: Int) {
        // Area comes from the view's current size, while w and h only size the render. Example: at
        // 200x100 (20000) after 0 it renders; a later 150x100 (15000) is skipped. lastArea
        // advances even when the renderer returns null.
        val area = this.width * this.height
        // Only re-render when the view has grown
        if (area > lastArea) {
            val newWatermark = util.createWatermark(context, w, h, true, false, true)
            if (newWatermark != null) {
                watermark = newWatermark
                Glide.with(context).asBitmap()
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true))
                    .load(watermark)
                    .into(this.imageView)
            }
            lastArea = area
        }
    }

    fun setMeta(meta: WatermarkMeta) {
        // A meta with zero width or height is ignored entirely, including its translation and
        // rotation.
        if (meta.width == 0 || meta.height == 0) return
        this.translationX = meta.translationX
        this.translationY =  meta.translationY
        this.rotation = meta.rotation
        val p = this.layoutParams as ViewGroup.LayoutParams
        p.width = meta.width
        p.height = meta.height
        this.layoutParams = p
    }

    fun setWatermark(watermarkBitmap: Bitmap) {
        this.watermark = watermarkBitmap
        // Height-to-width ratio of the bitmap, e.g. 300x100 gives 0.333.
        heightDragScaleFactor = (watermarkBitmap.height.toFloat() / watermarkBitmap.width.toFloat())
        Glide.with(context).asBitmap()
            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true))
            .load(watermarkBitmap)
            .into(this.imageView)

        // Every new bitmap resets the view to 128x48 dp at 30% opacity, whatever size setMeta
        // applied before.
        layoutParams.width = context.intDpToPx(128)
        layoutParams.height = context.intDpToPx(48)
        alpha = 0.3f
        invalidate()
    }

    data class WatermarkMeta(val tag: String, var translationX: Float = 0F, var translationY: Float = 0F, var width: Int = 0, var height: Int = 0, var rotation: Float = 0F, var centerX: Int = 0, var centerY: Int = 0)
}
