/*
 * A GIF drawable that can animate in several hosts at once: each host registers through
 * addCallback, and every invalidation fans out to all registered hosts. Registrations are counted
 * per host in a WeakHashMap, so a host added twice must be removed twice. Hosts that are garbage
 * collected drop out without being removed. While any host is registered, the drawable's own
 * callback is the inner ForwardingCallback, and it is cleared once the last host is removed.
 * Scheduling requests are ignored.
 */
package com.galteren.app.utils

import android.content.ContentResolver
import android.graphics.drawable.Drawable
import android.graphics.drawable.Drawable.Callback
import android.net.Uri
import java.util.WeakHashMap
import pl.droidsonroids.gif.GifDrawable

class MultiCallbackGifDrawable(contentResolver: ContentResolver, uri: Uri) : GifDrawable(contentResolver, uri),
    AnimatedLimojiSpanDrawable, Callback {
    private val callbackCounts: WeakHashMap<Callback, Int>

    private val forwardingCallback = ForwardingCallback()

    init {
        this.callbackCounts = WeakHashMap<Callback, Int>()
    }

    /**
     * Reinstalls the forwarding callback on every add, so it is set again after the map has been
     * emptied. For example, adding host A twice stores A with a count of 2.
     */
    override fun addCallback(callback: Callback) {
        if (this.callbackCounts == null) {
            return
        }
        setCallback(forwardingCallback)
        if (this.callbackCounts.containsKey(callback)) {
            val count = (this.callbackCounts[callback])!!
            this.callbackCounts.put(callback, count + 1)
        } else {
            this.callbackCounts.put(callback, 1)
        }
    }

    /**
     * Decrements the host's count and drops the host once it reaches 1 or below. Removing an
     * unknown host leaves the counts unchanged, but still clears the drawable's callback if no
     * hosts remain.
     */
    override fun removeCallback(callback: Callback) {
        if (this.callbackCounts == null) {
            return
        }
        if (this.callbackCounts.containsKey(callback)) {
            val count = (this.callbackCounts[callback])!!
            if (count <= 1) {
                this.callbackCounts.remove(callback)
            } else {
                this.callbackCounts.put(callback, count - 1)
            }
        }
        if (this.callbackCounts.isEmpty()) {
            setCallback(null)
        }
    }

    override fun invalidateDrawable(who: Drawable) {
        if (!this.callbackCounts.isEmpty()) {
            // Keys are held weakly, so a host that has been collected no longer appears here and
            // is not invalidated.
            val callbacks = this.callbackCounts.keys
            for (callback in callbacks) {
                callback.invalidateDrawable(who)
            }
        }
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) { //No implementation is required
    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) { //No implementation is required
    }

    /**
     * Set as the drawable's own callback, so the drawable's invalidations reach it and are
     * forwarded to every host still in callbackCounts.
     */
    inner class ForwardingCallback : Callback {
        override fun invalidateDrawable(who: Drawable) {
            if (callbackCounts == null || callbackCounts.isEmpty()) {
                return
            }
            val callbacks = callbackCounts.keys
            for (callback in callbacks) {
                callback.invalidateDrawable(who)
            }
        }

        override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) { //No implementation is required
        }

        override fun unscheduleDrawable(who: Drawable, what: Runnable) { //No implementation is required
        }
    }
}
