/*
 * Appends the referenced quote stack view to the drawer layout after all its existing children.
 */
package com.galteren.app.activity

import com.galteren.app.views.DrawerLayout
import com.galteren.app.views.QuoteStackView
import kotlin.jvm.internal.Ref

internal fun addControllerView(rootView: DrawerLayout, controller: Ref.ObjectRef<QuoteStackView>) {
    rootView.addView(controller.element, rootView.childCount)
}
