package com.galteren.app.obj.span

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * Draws a still emoji image in place of its marker text.
 */
class LimojiImageSpan(context: Context, drawable: Drawable) : ImageSpan(drawable)
