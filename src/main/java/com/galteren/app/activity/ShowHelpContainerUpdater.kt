/*
 * Shows the splash help container only when the shared flag is set at call time. Because the flag
 * is a reference, changes made after construction still count.
 */
package com.galteren.app.activity

import android.content.Context
import android.view.View
import kotlin.jvm.internal.Ref

class ShowHelpContainerUpdater(
    private val shouldPromptHelpContainer: Ref.BooleanRef,
    private val fragment: SplashFragment
) : (Context) -> Unit {
    override fun invoke(ctx: Context) {
        if (shouldPromptHelpContainer.element) {
            fragment.binding.helpContainer?.visibility = View.VISIBLE
        }
    }
}
