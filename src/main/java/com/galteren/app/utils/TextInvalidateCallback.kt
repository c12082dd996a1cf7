/*
 * Redraws a TextView whenever a drawable using this callback invalidates, holding the view weakly
 * so the callback doesn't keep it alive; after detach, invalidations are ignored, and scheduling
 * requests always are.
 */
package com.galteren.app.utils

import android.graphics.drawable.Drawable
import android.widget.TextView
import java.lang.ref.WeakReference

class TextInvalidateCallback(textView: TextView) : Drawable.Callback {

    private var active = true
    private var viewRef : WeakReference<TextView>? = WeakReference(textView)

    fun detach() {
        active = false
    }

    override fun invalidateDrawable(which: Drawable) {
        if (!active) {
            return
        }
        val view = viewRef?.get() ?: return
        view.invalidate()
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {

    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {

    }
}
