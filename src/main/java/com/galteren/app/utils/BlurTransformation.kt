/*
 * Blurs each image Coil loads through this transformation by running Utils.blurBitmap on the
 * Default dispatcher, and returns the input bitmap unchanged when that call yields null.
 */
package com.galteren.app.utils

import android.graphics.Bitmap
import coil.size.Size
import coil.transform.Transformation
import com.galteren.app.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BlurTransformation(private val radius: Int = 6, private val strength: Float = 1f): Transformation {

    /**
     * Coil keys cached results by this string, which varies only with the radius.
     */
    override val cacheKey: String = "${BlurTransformation::class.java.name}-$radius"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        return blurAsync(input, radius, strength) ?: input
    }

    private suspend fun blurAsync(bitmap: Bitmap, radius: Int, strength: Float): Bitmap? {
        return withContext(Dispatchers.Default) {
            Utils.blurBitmap(bitmap, radius)
        }
    }


}
