/*
 * Undoes lockLayout: unlocks the drawer, re-enables fragment swipe-back only if it is allowed,
 * removes the quote stack view from the drawer, and undims the bars.
 */
package com.galteren.app.activity

import com.galteren.app.Utils
import com.galteren.app.views.QuoteStackView
import kotlin.jvm.internal.Ref

internal fun ThreadPageFragment.restoreLayout(controller: Ref.ObjectRef<QuoteStackView>) {
    binding.drawerLayout?.setDrawerLockMode(0)
    if (swipeBackEnabled) swipeBackLayout.setEnableGesture(true)
    if (fromIntent) masterActivity?.swipeBackLayout?.setEnableGesture(true)
    binding.drawerLayout?.removeView(controller.element)
    Utils.shouldDimStatusAndNotificationBar(context!!, masterActivity!!, false)
}
