/*
 * An AppCompatEditText that turns pastes into plain text, can pause or resume the animated GIF
 * spans in its content, and records a selection range widened to cover LimojiAnimatedImageSpan
 * spans. Each constructor does the same setup: on API 26 only it switches to software layer
 * rendering, then installs an editable factory carrying a LimojiSelectionWatcher, and sets
 * realSelStart and realSelEnd to -1. After construction only onSelectionChanged writes those two
 * fields, and only when a non-empty selection overlaps animated spans, so they otherwise keep
 * their last value.
 */
package com.galteren.app.views

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.text.NoCopySpan
import android.text.Spanned
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.galteren.app.obj.span.LimojiAnimatedImageSpan
import com.galteren.app.utils.LimojiSelectionWatcher
import com.galteren.app.utils.SpanningEditableFactory
import pl.droidsonroids.gif.GifDrawable

@SuppressLint("ViewConstructor")
class EditText : AppCompatEditText {
    /**
     * Selection bounds stretched to cover whole animated image spans. The initializer sets 0, and
     * each constructor then sets -1.
     */
    var realSelStart = 0
    var realSelEnd = 0

    constructor(context: Context) : super(context) {
        try {
            // The check uses equality, so only API 26 (O) gets a software layer. Any exception is
            // reported to Crashlytics and printed, and construction carries on.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance()?.recordException(e)
            e.printStackTrace()
        }

        // The list goes to SpanningEditableFactory, so the Editable text of this view carries a
        // LimojiSelectionWatcher. Android does not copy NoCopySpan spans along with the text.
        val watchers = ArrayList<NoCopySpan>()
        watchers.add(LimojiSelectionWatcher())
        setEditableFactory(SpanningEditableFactory(watchers))
        // -1 means no widened selection has been recorded yet.
        realSelStart = -1
        realSelEnd = -1
    }

    /**
     * Same setup as the one-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        try {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance()?.recordException(e)
            e.printStackTrace()
        }

        val watchers = ArrayList<NoCopySpan>()
        watchers.add(LimojiSelectionWatcher())
        setEditableFactory(SpanningEditableFactory(watchers))
        realSelStart = -1
        realSelEnd = -1
    }

    /**
     * Same setup as the one-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        try {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance()?.recordException(e)
            e.printStackTrace()
        }

        val watchers = ArrayList<NoCopySpan>()
        watchers.add(LimojiSelectionWatcher())
        setEditableFactory(SpanningEditableFactory(watchers))
        realSelStart = -1
        realSelEnd = -1
    }

    /**
     * Paste becomes a plain-text paste. On API 23 and later the platform pasteAsPlainText action
     * is used. On older versions the clipboard content is first rewritten as plain text, and then
     * the normal paste runs. Every other id passes through unchanged.
     */
    override fun onTextContextMenuItem(id: Int): Boolean {
        if (id == android.R.id.paste) {
            return if (Build.VERSION.SDK_INT >= 23) {
                super.onTextContextMenuItem(android.R.id.pasteAsPlainText)
            } else {
                replaceClipboardWithPlainText()
                super.onTextContextMenuItem(id)
            }
        }

        return super.onTextContextMenuItem(id)
    }

    /**
     * Returns early when there is no primary clip. Items that cannot be coerced to text are
     * skipped, and Spanned text is reduced to a String. Each setPrimaryClip call replaces the
     * previous one, so the clip ends up holding only the last item that had text.
     */
    private fun replaceClipboardWithPlainText() {
        val clipboard =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip ?: return
        for (idx in 0 until clip.itemCount) {
            val item = clip.getItemAt(idx)
            var text: CharSequence = (item.coerceToText(context)) ?: continue
            if (text is Spanned) {
                text = text.toString()
            }
            clipboard.setPrimaryClip(ClipData.newPlainText("copy", text))
        }
    }

    /**
     * Does nothing for null or empty text. Each span's drawable is cast to GifDrawable, so a span
     * with any other drawable type throws ClassCastException.
     */
    fun pauseGifSpans() {
        if (text != null && text!!.isNotEmpty()) {
            val spans: Array<LimojiAnimatedImageSpan> = text?.getSpans(
                0,
                text!!.length, LimojiAnimatedImageSpan::class.java
            ) as Array<LimojiAnimatedImageSpan>
            for (span in spans) {
                (span.drawable as GifDrawable).pause()
            }
        }
    }

    /**
     * Counterpart of pauseGifSpans that resumes each animation, with the same cast and the same
     * empty-text rule.
     */
    fun startGifSpans() {
        if (text != null && text!!.isNotEmpty()) {
            val spans: Array<LimojiAnimatedImageSpan> = text?.getSpans(
                0,
                text!!.length, LimojiAnimatedImageSpan::class.java
            ) as Array<LimojiAnimatedImageSpan>
            for (span in spans) {
                (span.drawable as GifDrawable).start()
            }
        }
    }

    /**
     * A collapsed selection, or one that overlaps no animated span, leaves realSelStart and
     * realSelEnd untouched.
     */
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        val leftCursor = selStart + 1
        if (text != null) {
            // Check if we should update selection range
            val appSpans: Array<LimojiAnimatedImageSpan> = (text as Spanned).getSpans(
                leftCursor,
                selEnd, LimojiAnimatedImageSpan::class.java
            ) as Array<LimojiAnimatedImageSpan>
            // Example: selection 5..9 with spans at 3..6 and 8..12 gives leftCursor 6, so
            // realSelStart = min(3, 5) = 3 and realSelEnd = max(12, 9) = 12.
            if (appSpans.isNotEmpty() && selStart != selEnd) {
                for (span in appSpans) {
                    val spanStart: Int = (text as Spanned).getSpanStart(span)
                    val spanEnd: Int = (text as Spanned).getSpanEnd(span)
                    text!!.subSequence(spanStart, spanEnd).toString()
                }
                // The widened bounds come from the start of the first element and the end of the
                // last element of the array that getSpans returned.
                val minStart: Int = (text as Spanned).getSpanStart(appSpans[0])
                val maxEnd: Int =
                    (text as Spanned).getSpanEnd(appSpans[appSpans.size - 1])
                realSelStart = if (minStart < selStart) minStart else selStart
                realSelEnd = if (maxEnd > selEnd) maxEnd else selEnd
            }
        }
    }


}
