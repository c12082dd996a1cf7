/*
 * Binds notification rows, each pairing a quoted post with the reply that quoted it;
 * HtmlEmojiParser turns both messages into spannables. Parsed images and animated GIF drawables
 * are shared across rows through spanCache and animatedDrawables. For animation to show, each GIF
 * drawable in a TextView's text must hold that TextView's TextInvalidateCallback. setLimojiText
 * therefore detaches the callback from the old text before setting new text, then attaches it to
 * the new text. releaseAnimations stops and recycles every cached GIF, detaches all recorded
 * callbacks and empties all three maps.
 */
package com.galteren.app.adapter

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.SpannedString
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.MasterActivity
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.obj.QuoteReply
import com.galteren.app.obj.span.LimojiAnimatedImageSpan
import com.galteren.app.utils.TextInvalidateCallback
import com.galteren.app.utils.FontSizeHelper
import com.galteren.app.utils.HtmlEmojiParser
import com.galteren.app.utils.MultiCallbackGifDrawable
import java.util.ArrayList
import java.util.HashMap
import java.util.WeakHashMap

/**
 * smallFonts selects the size scheme passed to FontSizeHelper; darkTheme picks which username
 * colour set applies.
 */
class QuoteReplyAdapter(
    private val context: MasterActivity,
    private val items: ArrayList<QuoteReply>,
    private val smallFonts: String,
    private val darkTheme: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Drawable.Callback {

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    /**
     * Must be set before any row is clicked, because the click handler dereferences it with !!.
     */
    private var listener: OnItemClickListener? = null
    /**
     * Passed into HtmlEmojiParser on every bind, so parsed images and GIF drawables are shared
     * between rows and rebinds.
     */
    private val spanCache = WeakHashMap<Int, BitmapDrawable>()
    private val animatedDrawables = WeakHashMap<Int, MultiCallbackGifDrawable>()
    /**
     * Keyed by view id, so each new TextView with the same id replaces the entry; each view's own
     * callback also lives in its tag, which setLimojiText reuses.
     */
    private val textViewCallbacks = HashMap<Int, TextInvalidateCallback>()

    class QuoteReplyViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val replyNumberText: TextView
        val usernameText: TextView
        val timeText: TextView
        val contentText: TextView
        val replyText: TextView

        init {
            replyNumberText = itemView.findViewById(R.id.txtReplyNo)
            usernameText = itemView.findViewById(R.id.txtUsername)
            timeText = itemView.findViewById(R.id.itemTime)
            contentText = itemView.findViewById(R.id.txtContent)
            replyText = itemView.findViewById(R.id.txtReply)
        }
    }

    /**
     * Only LimojiAnimatedImageSpan spans whose drawable is a MultiCallbackGifDrawable are
     * touched. A null sequence does nothing.
     */
    private fun attachCallbacks(sequence: CharSequence?, callback: TextInvalidateCallback) {
        if (sequence == null) return
        // Wraps the text as Spanned so getSpans can search its full length; plain text yields no
        // spans.
        val spannable = SpannedString.valueOf(sequence)
        val animatedSpans =
            spannable.getSpans(0, sequence.length, LimojiAnimatedImageSpan::class.java)
        for (span in animatedSpans) {
            val drawable = span.drawable
            if (drawable is MultiCallbackGifDrawable) {
                drawable.addCallback(callback)
            }
        }
    }

    /**
     * Removes the callback from each animated GIF span of the sequence, so drawables of text being
     * replaced no longer hold this view's callback.
     */
    private fun detachCallbacks(sequence: CharSequence?, callback: TextInvalidateCallback) {
        if (sequence == null) return
        val spannable = SpannedString.valueOf(sequence)
        val animatedSpans =
            spannable.getSpans(0, sequence.length, LimojiAnimatedImageSpan::class.java)
        for (span in animatedSpans) {
            val drawable = span.drawable
            if (drawable is MultiCallbackGifDrawable) {
                drawable.removeCallback(callback)
            }
        }
    }

    /**
     * Reuses the callback stored in the view's tag; a view without one gets a new
     * TextInvalidateCallback, recorded both in textViewCallbacks and in the tag.
     */
    private fun setLimojiText(view: TextView, sequence: CharSequence?) {
        val created: TextInvalidateCallback
        val existing = view.getTag(R.id.id_limoji_textview_callback_tag)
        if (existing != null && existing is TextInvalidateCallback) {
            created = existing
            // Detaching must happen before the text is replaced, while the old spans are still
            // reachable through view.text.
            detachCallbacks(view.text, created)
        } else {
            val key = view.id
            textViewCallbacks[key] = TextInvalidateCallback(view)
            created = textViewCallbacks[key]!!
            view.setTag(R.id.id_limoji_textview_callback_tag, created)
        }
        view.text = sequence
        // view.text is read back rather than sequence, so the spans scanned are the ones the
        // TextView holds.
        attachCallbacks(view.text, created)
    }

    /**
     * Sizes are applied once per created row: content and reply use the title type, while number,
     * username and time use the body type. Reply and number pass true as a third argument.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): QuoteReplyViewHolder {
        val v = LayoutInflater.from(context)
            .inflate(R.layout.item_notify_quote, viewGroup, false)
        val contentTV = v.findViewById<TextView>(R.id.txtContent)
        contentTV.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            FontSizeHelper.getFontSize(smallFonts, FontSizeHelper.getTypeTitle())
        )
        val replyTV = v.findViewById<TextView>(R.id.txtReply)
        replyTV.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            FontSizeHelper.getFontSize(smallFonts, FontSizeHelper.getTypeTitle(), true)
        )
        val noTV = v.findViewById<TextView>(R.id.txtReplyNo)
        noTV.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            FontSizeHelper.getFontSize(smallFonts, FontSizeHelper.getTypeBody(), true)
        )
        val usernameTV = v.findViewById<TextView>(R.id.txtUsername)
        usernameTV.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            FontSizeHelper.getFontSize(smallFonts, FontSizeHelper.getTypeBody())
        )
        val timeTV = v.findViewById<TextView>(R.id.itemTime)
        timeTV.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            FontSizeHelper.getFontSize(smallFonts, FontSizeHelper.getTypeBody())
        )
        return QuoteReplyViewHolder(v)
    }


    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Clears each cached GIF's callback before stopping and recycling it; after the maps are
     * emptied, the next bind parses every message afresh.
     */
    fun releaseAnimations() {
        for (drawable in animatedDrawables.values) {
            drawable.callback = null
            drawable.stop()
            drawable.recycle()
        }
        for (textViewCallback in textViewCallbacks.values) {
            textViewCallback.detach()
        }
        spanCache.clear()
        animatedDrawables.clear()
        textViewCallbacks.clear()
    }

    fun setOnItemClickListener(onCardClickListener: OnItemClickListener) {
        listener = onCardClickListener
    }

    override fun onBindViewHolder(viewHolderIn: RecyclerView.ViewHolder, position: Int) {
        // Positions past the end of the list are ignored.
        if (position >= items.size) return
        val item = items[position]
        val holder = viewHolderIn as QuoteReplyViewHolder
        // The lambda captures position at bind time and throws if no listener was set.
        holder.itemView.setOnClickListener { v -> listener!!.onItemClick(v, position) }
        holder.timeText.text =
            Utils.calTime(item.reply_post.reply_time, true)
        // For example, msg_num 12 is shown as #12.
        holder.replyNumberText.text = "#${item.reply_post.msg_num}"
        holder.usernameText.text = item.reply_post.user_nickname
        setLimojiText(
            holder.contentText,
            HtmlEmojiParser.toSpannable(
                context,
                item.quote_post.msg,
                spanCache,
                animatedDrawables
            )
        )
        setLimojiText(
            holder.replyText,
            HtmlEmojiParser.toSpannable(
                context,
                item.reply_post.msg,
                spanCache,
                animatedDrawables
            )
        )
        // Level 999 takes precedence over gender. Otherwise M and F pick a colour from the dark or
        // light set, and any other gender sets no colour.
        if (item.reply_post.user.level == 999) {
            holder.usernameText.setTextColor(-0x43cf8)
        } else if (darkTheme) {
            if ("M" == item.reply_post.user_gender) {
                holder.usernameText.setTextColor(-0xda8b57)
            } else if ("F" == item.reply_post.user_gender) {
                holder.usernameText.setTextColor(-0x30fff1)
            }
        } else {
            if ("M" == item.reply_post.user_gender) {
                holder.usernameText.setTextColor(-0xcb5524)
            } else if ("F" == item.reply_post.user_gender) {
                holder.usernameText.setTextColor(-0x3330b5b6)
            }
        }
    }

    /**
     * Both casts require that onBindViewHolder has run for this holder, so each TextView already
     * carries a callback tag; the callbacks are attached to the texts currently shown.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        val quoteHolder = holder as QuoteReplyViewHolder
        val replyTxt = quoteHolder.replyText
        val contentTxt = quoteHolder.contentText
        if (contentTxt != null) {
            val callback =
                contentTxt.getTag(R.id.id_limoji_textview_callback_tag) as TextInvalidateCallback
            attachCallbacks(contentTxt.text, callback)
        }
        if (replyTxt != null) {
            val callback =
                replyTxt.getTag(R.id.id_limoji_textview_callback_tag) as TextInvalidateCallback
            attachCallbacks(replyTxt.text, callback)
        }
    }

    /**
     * These Drawable.Callback methods do nothing; redraws for animated spans go through each
     * TextView's TextInvalidateCallback.
     */
    override fun invalidateDrawable(who: Drawable) {}

    override fun scheduleDrawable(who: Drawable, what: Runnable, time: Long) {}

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {}
}
