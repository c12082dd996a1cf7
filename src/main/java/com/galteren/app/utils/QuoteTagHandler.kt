package com.galteren.app.utils

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Editable
import android.text.Html
import android.text.Layout
import android.text.Spanned
import android.text.style.LeadingMarginSpan
import android.text.style.LineBackgroundSpan
import com.galteren.app.Utils
import org.xml.sax.XMLReader

class QuoteTagHandler : Html.TagHandler {

    private var quoteStart = 0
    override fun handleTag(opening: Boolean, tag: String, output: Editable, reader: XMLReader?) {
        if (tag == "liquote") {
            if (opening) {
                startQuote(output, QuoteSpan())
            } else {
                finishQuote(output, QuoteSpan(), QuoteSpan::class.java)
            }
        }
    }

    private fun startQuote(text: Editable, param: Any) {
        quoteStart = text.length
    }

    private fun finishQuote(text: Editable, param: Any, kind: Class<*>) {
        val len = text.length
        if (len > 0 && text[len - 1] != '\n') {
            text.insert(len, "\n")
        }
        text.setSpan(param, quoteStart, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        quoteStart = 0
    }

    inner class QuoteSpan : LineBackgroundSpan, LeadingMarginSpan {
        private val quoteColor: Int = Color.parseColor("#66FFFFFF")

        private val barWidth = Utils.dp2px(1)
        private val gapWidth = Utils.dp2px(8)

        override fun drawLeadingMargin(c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int, text: CharSequence?, start: Int, end: Int, first: Boolean, layout: Layout?) {
             val style = p.style
            val color = p.color
            p.style = Paint.Style.FILL
            p.color = quoteColor
            c.drawRect(x.toFloat(), top.toFloat(), (x + dir * barWidth).toFloat(), bottom.toFloat(), p)
            p.style = style
            p.color = color
        }

        override fun getLeadingMargin(first: Boolean): Int {
            return (barWidth + gapWidth).toInt()
        }

        override fun drawBackground(c: Canvas, p: Paint, left: Int, right: Int, top: Int, baseline: Int, bottom: Int, text: CharSequence, start: Int, end: Int, lnum: Int) {
            // Only the leading bar is drawn; no background
        }
    }
}
