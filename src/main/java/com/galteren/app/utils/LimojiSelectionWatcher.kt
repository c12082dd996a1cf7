/*
 * Keeps the cursor and selection edges from resting inside an animated emoji span, and unhooks a
 * GIF drawable's callback once its span is removed from the text.
 */
package com.galteren.app.utils

import android.text.Selection
import android.text.SpanWatcher
import android.text.Spannable
import com.galteren.app.obj.span.LimojiAnimatedImageSpan

class LimojiSelectionWatcher : SpanWatcher {

    override fun onSpanAdded(text: Spannable, what: Any, start: Int, end: Int) {

    }

    override fun onSpanRemoved(text: Spannable, what: Any, start: Int, end: Int) {
        if (what is LimojiAnimatedImageSpan) {
            // Clearing the callback stops the removed span's drawable from invalidating whatever
            // it was drawing into.
            what.drawable?.callback = null
        }
    }

    override fun onSpanChanged(text: Spannable, what: Any?, ostart: Int, oend: Int, nstart: Int, nend: Int) {
        // Selection spans are points, so nstart is the new position and oend the old one; the
        // check ignores changes that leave the edge in place.
        if (what === Selection.SELECTION_END && oend != nstart) {
            val spans: Array<LimojiAnimatedImageSpan>? = text.getSpans(nstart, nend,
                    LimojiAnimatedImageSpan::class.java)
            if (spans != null && spans.isNotEmpty()) {
                // it's probably only one...
                val span: LimojiAnimatedImageSpan = spans[0]
                val start: Int = text.getSpanStart(span)
                val end: Int = text.getSpanEnd(span)
                // Selection is moving the end, so check which side is more appropriate
                Selection.setSelection(text, Selection.getSelectionStart(text), if (Math.abs(nstart - end) > Math.abs(nstart - start)) start else end)
            }
        }

        if (what === Selection.SELECTION_START && oend != nstart) {
            val spans: Array<LimojiAnimatedImageSpan>? = text.getSpans(nstart, nend,
                    LimojiAnimatedImageSpan::class.java)
            if (spans != null && spans.isNotEmpty()) {
                // it's probably only one...
                val span: LimojiAnimatedImageSpan = spans[0]
                val start: Int = text.getSpanStart(span)
                val end: Int = text.getSpanEnd(span)
                // Selection is moving the start, so check which side is more appropriate
                Selection.setSelection(text, if (Math.abs(nstart - end) > Math.abs(nstart - start)) start else end, Selection.getSelectionEnd(text))
            }
        }
    }

}
