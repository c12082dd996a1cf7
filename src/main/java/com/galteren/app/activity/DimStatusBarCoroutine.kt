/*
 * Dims the status and notification bars, passing one less than the stack's foreground quote view
 * count.
 */
package com.galteren.app.activity

import com.galteren.app.Utils
import com.galteren.app.views.QuoteStackView
import kotlin.jvm.internal.Ref

internal fun ThreadPageFragment.dimStatusBar(controller: Ref.ObjectRef<QuoteStackView>) {
    Utils.shouldDimStatusAndNotificationBar(context!!, masterActivity!!, true, controller.element.foregroundQuoteViewCount-1)
}
