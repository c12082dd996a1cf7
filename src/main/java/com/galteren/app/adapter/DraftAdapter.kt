/*
 * Shows saved drafts as cards in a RecyclerView and forwards each card's submit, remove and click
 * actions to a DraftActionListener. setDrafts installs the list and redraws it. onBindViewHolder
 * fills each card, marking it as a reply when _tid is not -1, and otherwise as a new post with an
 * optional category label. A draft's quoteJson is parsed for its msg HTML and rendered with
 * QuoteImageGetter, which hands each image to a QuoteImageDrawable that Glide fills in
 * asynchronously. When an image arrives, that drawable resizes itself and resets the TextView's
 * text so the layout picks up the new size.
 */
package com.galteren.app.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Html
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.card.MaterialCardView
import com.galteren.app.AppController
import com.galteren.app.MasterActivity
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.obj.DBDraft
import com.galteren.app.utils.QuoteTagHandler
import java.io.File
import org.json.JSONObject

/**
 * context inflates rows and is passed to Glide; activity supplies category names; callback
 * receives every row action.
 */
class DraftAdapter(
    private val context: Context,
    private val activity: MasterActivity,
    private val callback: DraftActionListener
) : RecyclerView.Adapter<DraftAdapter.DraftViewHolder>() {

    companion object

    private var draftList: ArrayList<DBDraft> = ArrayList()

    /**
     * Implemented by the host; each method receives the DBDraft bound to the tapped row at the
     * time of its last bind.
     */
    interface DraftActionListener {
        fun onSubmit(draft: DBDraft)
        fun onRemove(draft: DBDraft)
        fun onCardClick(draft: DBDraft)
    }

    /**
     * Stores the passed list itself, not a copy, and redraws every row because the whole data set
     * is reported as changed.
     */
    fun setDrafts(drafts: ArrayList<DBDraft>) {
        draftList = drafts
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DraftViewHolder {
        val rootView = LayoutInflater.from(context).inflate(R.layout.item_draft, parent, false)
        return DraftViewHolder(rootView, 512)
    }

    override fun getItemCount(): Int = draftList.size

    override fun onBindViewHolder(holder: DraftViewHolder, position: Int) {
        val item = draftList[position]

        // A draft is a reply exactly when _tid is not -1; for a new post, a cid of -1 means no
        // category label is shown.
        val isReply = (item._tid != -1)

        // Hidden first on every bind because a recycled holder may still show the label from an
        // earlier new-post draft.
        holder.channelContainer.visibility = View.GONE
        if (isReply) {
            holder.topIndicator.setImageResource(R.drawable.ic_reply_new)
        } else {
            holder.topIndicator.setImageResource(R.drawable.ic_add_bmp)
            if (item.cid != -1) {
                holder.channelContainer.visibility = View.VISIBLE
                // The background is one of two colours, chosen by whether Utils.getUsingTheme()
                // returns 43, and the foreground drawable is removed.
                holder.channelContainer.setCardBackgroundColor(Color.parseColor(if (Utils.getUsingTheme() == 43) "#13FFFFFF" else "#0A000000"))
                holder.channelContainer.foreground = null
                holder.channelText.text = activity.getCategoryName(item.cid, -1)
            }
        }

        // A null or empty title shows placeholder text; otherwise the title gets a reply or post
        // prefix that matches isReply.
        if (item.title.isNullOrEmpty()) {
            holder.topicText.text = "未輸入題目"
        } else {
            holder.topicText.text = "${if (isReply) "回覆: " else "發表: "}${item.title}"
        }

        if (item.quoteJson.isNullOrEmpty()) {
            holder.quoteContainer.visibility = View.GONE
        } else {
            holder.quoteContainer.visibility = View.VISIBLE
            // extractQuoteBody throws a JSONException here if quoteJson is not a JSON object with
            // a msg string, which aborts the bind; each bind creates a fresh image getter for this
            // TextView.
            holder.quoteMessage.text = HtmlCompat.fromHtml(
                extractQuoteBody(item.quoteJson.toString()),
                HtmlCompat.FROM_HTML_MODE_LEGACY,
                QuoteImageGetter(context, holder.quoteMessage),
                QuoteTagHandler()
            )
        }

        if (item.content.isNullOrEmpty()) {
            holder.pendingMessage.text = "未輸入內容"
        } else {
            holder.pendingMessage.text = item.content
        }

        if (isReply) {
            holder.submitButton.text = "回覆"
        } else {
            holder.submitButton.text = "發表"
        }

        // The listeners capture this item, so rebinding a recycled holder replaces them with the
        // new row's draft.
        holder.submitButton.setOnClickListener {
            callback.onSubmit(item)
        }

        holder.removeButton.setOnClickListener {
            callback.onRemove(item)
        }

        holder.cardView.setOnClickListener {
            callback.onCardClick(item)
        }
    }

    /**
     * Looks up every child view once per created holder, so binding only assigns values.
     */
    inner class DraftViewHolder(rootView: View, viewType: Int) : RecyclerView.ViewHolder(rootView) {
        val cardView: MaterialCardView = itemView.findViewById(R.id.card)
        val topIndicator: ImageView = itemView.findViewById(R.id.draft_top_incicator)
        val channelContainer: CardView = itemView.findViewById(R.id.draft_channel_container)
        val channelText: TextView = itemView.findViewById(R.id.draft_channel)
        val topicText: TextView = itemView.findViewById(R.id.draft_topic)
        val quoteMessage: TextView = itemView.findViewById(R.id.draft_quote_message)
        val quoteContainer: LinearLayout = itemView.findViewById(R.id.draft_quote_container)
        val pendingMessage: TextView = itemView.findViewById(R.id.draft_pending_message)
        val submitButton: Button = itemView.findViewById(R.id.draft_btn_submit)
        val removeButton: Button = itemView.findViewById(R.id.draft_btn_remove)
    }

    /**
     * Returned synchronously to Html.fromHtml and also used as Glide's target; it paints nothing
     * until an image is ready, then paints the loaded drawable.
     */
    inner class QuoteImageDrawable : BitmapDrawable, Target<Drawable> {
        private val textView: TextView
        private var request: Request? = null
        private var drawable: Drawable? = null

        constructor(textView: TextView) {
            this.textView = textView
        }

        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            // The size is only known once the image has loaded
            applyDrawable(resource)
        }

        /**
         * A failed load leaves drawable null, so draw paints nothing for this image.
         */
        override fun onLoadFailed(errorDrawable: Drawable?) {
        }

        override fun onLoadCleared(placeholder: Drawable?) {
        }

        override fun onLoadStarted(placeholder: Drawable?) {
        }

        /**
         * Reporting SIZE_ORIGINAL asks Glide for the image at its own pixel size rather than a
         * size fitted to a view.
         */
        override fun getSize(cb: SizeReadyCallback) {
            cb.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
        }

        override fun removeCallback(cb: SizeReadyCallback) {
        }

        override fun setRequest(request: Request?) {
            this.request = request
        }

        override fun getRequest(): Request? {
            return request
        }

        override fun onStart() {
        }

        override fun onStop() {
        }

        override fun onDestroy() {
        }

        override fun draw(canvas: Canvas) {
            drawable?.draw(canvas)
        }

        /**
         * Scales the intrinsic size by screen density, for example a 20x20 image at density 2.0
         * gets bounds 0,0,40,40. The inner drawable and this wrapper need matching bounds, because
         * the span lays out by the wrapper's bounds while draw paints the inner drawable.
         */
        private fun applyDrawable(drawable: Drawable) {
            this.drawable = drawable
            drawable.setBounds(
                0, 0,
                (drawable.intrinsicWidth * AppController.displayMetrics.density).toInt(),
                (drawable.intrinsicHeight * AppController.displayMetrics.density).toInt()
            )
            this.setBounds(
                0, 0,
                (drawable.intrinsicWidth * AppController.displayMetrics.density).toInt(),
                (drawable.intrinsicHeight * AppController.displayMetrics.density).toInt()
            )
            // Triggers the TextView to update.
            textView.text = textView.text
        }
    }

    /**
     * Html calls getDrawable once per img tag, and each call gets a new QuoteImageDrawable tied to
     * the target TextView.
     */
    inner class QuoteImageGetter(private val context: Context, private val targetTextView: TextView) :
        Html.ImageGetter {

        override fun getDrawable(source: String?): Drawable {
            val imageDrawable = QuoteImageDrawable(targetTextView)
            if (source != null) {
                try {
                    // A source containing /assets maps to a PNG file under
                    // AppController.dataFilesDir: /assets/faces/a.gif becomes
                    // assets/faces_png/a.png there. Any other source gets the fixed photo icon.
                    if (source.contains("/assets")) {
                        val imageFile = File(
                            AppController.dataFilesDir,
                            source.replaceFirst("/", "").replaceFirst("faces", "faces_png")
                                .replace(".gif", ".png")
                        )
                        val imageUri = Uri.fromFile(imageFile)

                        Glide.with(context)
                            .load(imageUri)
                            .into(imageDrawable)
                    } else {
                        // override(24) requests the icon at 24 by 24 pixels.
                        Glide.with(context)
                            .load(R.drawable.ic_insert_photo_white_24dp)
                            .override(24)
                            .into(imageDrawable)
                    }
                } catch (e: Exception) {
                    // The failure is only logged; the empty drawable is still returned so HTML
                    // parsing continues.
                    e.printStackTrace()
                }
            }
            // Returned with empty bounds, so the image takes no space until applyDrawable runs.
            return imageDrawable
        }
    }
    private var imageCache = ArrayMap<Any, Any>()
    /**
     * Takes the msg field and renames every occurrence of blockquote to liquote, for example
     * <blockquote>hi</blockquote> becomes <liquote>hi</liquote>. Html does not know that tag, so
     * it is passed to QuoteTagHandler.
     */
    private fun extractQuoteBody(quoteJsonStr: String): String {
        val msg = JSONObject(quoteJsonStr).getString("msg")
        return msg.replace("blockquote", "liquote")
    }
}
