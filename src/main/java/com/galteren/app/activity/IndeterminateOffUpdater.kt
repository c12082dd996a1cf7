/*
 * Switches the splash progress bar back to determinate mode so percentage values show.
 */
package com.galteren.app.activity

import android.content.Context

class IndeterminateOffUpdater(
    private val fragment: SplashFragment
) : (Context) -> Unit {
    override fun invoke(ctx: Context) {
        fragment.binding.circularProgress?.indeterminateMode = false
    }
}
