package com.galteren.app.obj.span

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * Draws an animated (GIF) emoji in place of its marker text; the drawable is kept so callers can
 * start, pause and detach it.
 */
class LimojiAnimatedImageSpan(context: Context, drawable: Drawable) : ImageSpan(drawable)
