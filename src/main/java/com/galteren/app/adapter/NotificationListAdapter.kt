/*
 * Shows Notification records as full rows, or as a footer row when the type is "no_more". Font
 * sizes from mSmallFonts are applied once per inflated row, and setOnNotificationClickListener
 * sets both the click target and the theme flag, so it should run before binding. onBindViewHolder
 * picks an icon and fallback text from the type, lets a title and subtitle replace that text, then
 * colours the row by read state.
 */
package com.galteren.app.adapter

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.obj.Notification
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.FontSizeHelper
import com.galteren.app.utils.HashUtils

class NotificationListAdapter(private val context: Context, private val dataSet: ArrayList<Notification>, private val mSmallFonts: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * getNormalViewType lets the view holder decide whether to look up its child views.
     */
    companion object{
        private const val TYPE_NORMAL = 1
        private const val TYPE_NO_MORE = 2

        fun getNormalViewType(): Int { return TYPE_NORMAL }
    }

    /**
     * It is refreshed only when a listener is set, and until then it is false, so the dark colours
     * are used.
     */
    private var isLightTheme = false
    private var listener: OnNotificationClickListener? = null

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun getItemViewType(i: Int): Int {
        // Any type other than "no_more", unknown ones included, gets a normal row.
        return if (dataSet[i].type == "no_more") TYPE_NO_MORE else TYPE_NORMAL
    }

    fun setOnNotificationClickListener(onCardClickListener: OnNotificationClickListener) {
        listener = onCardClickListener
        // The theme is sampled here, not on each bind, so a theme change applies only after the
        // listener is set again.
        isLightTheme = AppSettings.getThemeName() == "light"
    }

    private fun onCardClick(i: Int, view: View) {
        listener!!.onNotificationClick(view, i)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): NotificationViewHolder {
        return if (i == TYPE_NORMAL) {
            val inflate = LayoutInflater.from(context).inflate(R.layout.item_notify, viewGroup, false)
            // The sizes are set once on the new views and last for the life of the holder; the
            // footer layout is left unchanged.
            inflate.findViewById<TextView>(R.id.itemTitle).setTextSize(TypedValue.COMPLEX_UNIT_SP, FontSizeHelper.getFontSize(mSmallFonts, FontSizeHelper.getTypeTitle(), true))
            inflate.findViewById<TextView>(R.id.notifyDesc).setTextSize(TypedValue.COMPLEX_UNIT_SP, FontSizeHelper.getFontSize(mSmallFonts, FontSizeHelper.getTypeBody()))
            inflate.findViewById<TextView>(R.id.itemTime).setTextSize(TypedValue.COMPLEX_UNIT_SP, FontSizeHelper.getFontSize(mSmallFonts, FontSizeHelper.getTypeBody()))
            NotificationViewHolder(inflate, i)
        } else {
            NotificationViewHolder(LayoutInflater.from(context).inflate(R.layout.item_notify_nomore, viewGroup, false), i)
        }
    }

    override fun onBindViewHolder(viewHolderIn: RecyclerView.ViewHolder, i: Int) {
        // Footer rows need no binding, because their holders have no child views.
        if (i >= dataSet.size) {
            return
        }
        val notification = dataSet[i]
        if (notification.type == "no_more") {
            return
        }
        val viewHolder = viewHolderIn as NotificationViewHolder
        viewHolder.itemView.setOnClickListener { view -> onCardClick(i, view) }
        // The type branches below write descView only when there is no title; when there is one,
        // the subtitle written later replaces that text.
        val hasTitle = notification.title != null
        if (notification.type == "reply") {
            viewHolder.topIndicator?.setImageResource(R.drawable.ic_reply_new)
            if (!hasTitle) {
                viewHolder.descView?.text = "你的主題有新回覆"
            }
        } else if (notification.type == "quote") {
            viewHolder.topIndicator?.setImageResource(R.drawable.ic_format_quote_white_24dp)
            if (!hasTitle) {
                viewHolder.descView?.text = "回覆已被引用"
            }
        } else if (notification.type == "vote_reply") {
            val post = notification.post
            // Dislike is chosen only when dislikes outnumber likes: 3 likes and 5 dislikes give
            // dislike, while a tie or a missing post gives like.
            if (post != null && post.like_count < post.dislike_count) {
                viewHolder.topIndicator?.setImageResource(R.drawable.ic_dislike)
            } else {
                viewHolder.topIndicator?.setImageResource(R.drawable.ic_like)
            }
            if (!hasTitle) {
                viewHolder.descView?.text = "你的回覆已收到 " + notification.vote_over + " 的評分"
            }
        } else if (notification.type == "vote_thread") {
            val thread = notification.thread
            if (thread != null && thread.like_count < thread.dislike_count) {
                viewHolder.topIndicator?.setImageResource(R.drawable.ic_dislike)
            } else {
                viewHolder.topIndicator?.setImageResource(R.drawable.ic_like)
            }
            if (!hasTitle) {
                viewHolder.descView?.text = "你的主題已收到 " + notification.vote_over + " 的評分"
            }
        } else if (notification.type == "following_new_thread") {
            if (!hasTitle) {
                val textView = viewHolder.descView
                var thread = notification.thread
                var string = thread?.user_nickname
                textView?.text = "${string} 已發表新主題"
            }
            viewHolder.topIndicator?.setImageResource(R.drawable.ic_noti_new_post)
        } else {
            viewHolder.topIndicator?.setImageResource(R.drawable.ic_notifications_black_24dp)
            if (!hasTitle) {
                viewHolder.descView?.text = ""
            }
        }
        // Time, title, description, details icon and colours are set on every bind, so nothing
        // carries over from a recycled holder.
        viewHolder.timeView?.text = Utils.calTime(notification.last_add_time, true)
        if (hasTitle) {
            viewHolder.titleView?.text = notification.title
            viewHolder.descView?.text = notification.subtitle
            if (notification.type == "new_login") {
                // a login made from this device is labelled as such
                val str = AppSettings.getStringOrDefault("SHA1UUID", HashUtils.encode(AppSettings.getStringOrDefault("UUID", "")))
                if (notification.ref_id == HashUtils.sha1Hex(str)) {
                    viewHolder.titleView?.text = "從本機登入"
                }
            }
        } else {
            viewHolder.titleView?.text = notification.thread?.title

        }
        // INVISIBLE keeps the icon's space, so rows without it keep the same layout.
        viewHolder.detailsIcon?.visibility = if (notification.type == "quote") View.VISIBLE else View.INVISIBLE
        // Rows added after their last read time get the topic-title colour and a theme_yellow
        // tint, then return early; read rows fall through to the hint colour for both.
        if (notification.last_add_time > notification.last_read_time) {
            viewHolder.titleView?.setTextColor(ContextCompat.getColor(context, if (isLightTheme) R.color.light_topicTitle else R.color.dark_topicTitle))
            viewHolder.topIndicator?.setColorFilter(ContextCompat.getColor(context, R.color.theme_yellow))
            return
        }
        viewHolder.titleView?.setTextColor(if (isLightTheme) ContextCompat.getColor(context, R.color.light_notifyHint) else ContextCompat.getColor(context, R.color.dark_notifyHint))
        viewHolder.topIndicator?.setColorFilter(if (isLightTheme) ContextCompat.getColor(context, R.color.light_notifyHint) else ContextCompat.getColor(context, R.color.dark_notifyHint))
    }

    interface OnNotificationClickListener {
        fun onNotificationClick(view: View, i: Int)
    }

    /**
     * Here i is the view type; only normal rows look up child views, so a footer holder keeps
     * every field null, which is why the bind code uses safe calls.
     */
    class NotificationViewHolder(view: View, i: Int) : RecyclerView.ViewHolder(view) {
        var detailsIcon: ImageView? = null
        var descView: TextView? = null
        var titleView: TextView? = null
        var topIndicator: ImageView? = null
        var timeView: TextView? = null

        init {
            if (i == NotificationListAdapter.getNormalViewType()) {
                titleView = view.findViewById(R.id.itemTitle)
                descView = view.findViewById(R.id.notifyDesc)
                timeView = view.findViewById(R.id.itemTime)
                topIndicator = view.findViewById(R.id.topIndicator)
                detailsIcon = view.findViewById(R.id.notifyDetails)
            }
        }
    }
}
