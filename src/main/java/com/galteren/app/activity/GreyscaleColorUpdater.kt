/*
 * Context callback that greys out the splash logo's foreground and background images and sets the
 * circular progress bar to a mid-grey colour.
 */
package com.galteren.app.activity

import android.content.Context
import android.graphics.Color
import com.galteren.app.Utils

class GreyscaleColorUpdater(
    private val fragment: SplashFragment
) : (Context) -> Unit {
    override fun invoke(ctx: Context) {
        val binding = fragment.binding
        // Each view is optional in the binding, so a missing view is skipped.
        binding.logoForeground?.let {
            Utils.applyGreyScaleToImageView(it)
        }
        binding.logoBackground?.let {
            Utils.applyGreyScaleToImageView(it)
        }
        binding.circularProgress?.progressBarColor = Color.parseColor("#A0A0A0")
    }
}
