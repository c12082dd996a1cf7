package com.galteren.app.utils

import android.graphics.drawable.Drawable

/**
 * An animated emoji drawable that several text views can follow: each registered callback is
 * invalidated on every frame until it is removed.
 */
interface AnimatedLimojiSpanDrawable {
    fun addCallback(callback: Drawable.Callback)
    fun removeCallback(callback: Drawable.Callback)
}
