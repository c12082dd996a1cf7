/*
 * Scales an image uniformly and centres it in the parent rectangle, as a custom scale type for
 * drawee views. The starting scale is multiplied by AppController.pageIndex, then reduced so that
 * the image's longer side is no wider than the parent.
 */
package com.galteren.app.utils

import android.graphics.Matrix
import android.graphics.Rect
import com.facebook.drawee.drawable.ScalingUtils
import com.galteren.app.AppController

class ImageFitTransformer : ScalingUtils.ScaleType {
    override fun getTransform(
        outTransform: Matrix,
        parentRect: Rect,
        sWidth: Int,
        sHeight: Int,
        pivotX: Float,
        pivotY: Float
    ): Matrix {
        // android.R.attr.scaleX/scaleY are resource ids, so this term is always 1
        var fixScale = minOf(minOf(android.R.attr.scaleX, android.R.attr.scaleY).toFloat(), 1f) * AppController.pageIndex

        // shrink scale so the longer side fits the parent width
        val width = maxOf(sWidth, sHeight)
        val scaleWithZoom = width * fixScale
        // Only the parent's width is checked. For example, with a 1000x500 image, a starting scale
        // of 2 and a parent 800 wide, 2000 > 800, so the scale becomes 2 * 800/2000 = 0.8.
        if (scaleWithZoom > parentRect.width()) {
            fixScale *= parentRect.width() / scaleWithZoom
        }
        // Centres the scaled image on each axis. A result larger than the parent gives a negative
        // offset.
        val tX = parentRect.left + ((parentRect.width() - (sWidth * fixScale)) * 0.5f)
        val tY = parentRect.top + ((parentRect.height() - (sHeight * fixScale)) * 0.5f)
        outTransform.setScale(fixScale, fixScale)
        // The translation is applied after the scale, so the offsets are in parent pixels, with an
        // added half-pixel shift.
        outTransform.postTranslate(tX + 0.5f, tY + 0.5f)

        return outTransform
    }
}
