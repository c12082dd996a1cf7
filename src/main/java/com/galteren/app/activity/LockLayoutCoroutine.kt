/*
 * Counterpart of restoreLayout: locks the drawer and swipe-back gestures, including the activity's
 * when opened from an intent, then dims the bars for the quote stack.
 */
package com.galteren.app.activity

import com.galteren.app.Utils
import com.galteren.app.views.QuoteStackView
import kotlin.jvm.internal.Ref

internal fun ThreadPageFragment.lockLayout(controller: Ref.ObjectRef<QuoteStackView>) {
    binding.drawerLayout?.setDrawerLockMode(1)
    swipeBackLayout.setEnableGesture(false)
    if (fromIntent) masterActivity?.swipeBackLayout?.setEnableGesture(false)
    Utils.shouldDimStatusAndNotificationBar(context!!, masterActivity!!, true, controller.element.foregroundQuoteViewCount-1)
}
