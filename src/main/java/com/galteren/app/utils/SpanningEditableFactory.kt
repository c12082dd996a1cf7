/*
 * Creates Editables that carry a fixed list of NoCopySpans over their whole text. It prefers the
 * emoji2 SpannableBuilder, tied to the hidden DynamicLayout change-watcher class found by
 * reflection. If that lookup fails, it falls back to a plain SpannableStringBuilder.
 */
package com.galteren.app.utils

import android.text.Editable
import android.text.NoCopySpan
import android.text.Spannable
import android.text.SpannableStringBuilder
import androidx.emoji2.text.SpannableBuilder

class SpanningEditableFactory(private val mNoCopySpans: List<NoCopySpan>) : Editable.Factory() {
  companion object {
    /**
     * This is shared by all instances, and every instance's init runs the lookup again.
     */
    private var changeWatcherClass: Class<*>? = null
  }

  init {
    // The watcher class is hidden, so it is looked up by name
    try {
      changeWatcherClass = SpanningEditableFactory::class.java.classLoader!!.loadClass("android.text.DynamicLayout\$ChangeWatcher")
    } catch (throwable: Throwable) {
      throwable.printStackTrace()
    }
  }

  override fun newEditable(source: CharSequence): Editable {
    val spannableStringBuilder = if (changeWatcherClass != null) {
      SpannableBuilder.create(changeWatcherClass!!, source)
    } else {
      SpannableStringBuilder.valueOf(source)
    }

    // The spans are inclusive at both ends, so text typed at either edge stays covered.
    mNoCopySpans.forEach {
      spannableStringBuilder.setSpan(
        it, 0, source.length,
        Spannable.SPAN_INCLUSIVE_INCLUSIVE or Spannable.SPAN_PRIORITY
      )
    }

    return spannableStringBuilder
  }
}
