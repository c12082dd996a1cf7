/*
 * Shows a list of active login sessions, each with a title, subtitle, logout chip and browser
 * icon. Rows come from the SessionListItem list passed at construction. Binding sets colours from
 * the current usingTheme value and picks the icon by matching the device's browser token. A row
 * tap passes the session's title, last-seen text, id and position to the SessionClickListener.
 */
package com.galteren.app.adapter

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.obj.json.SessionDevice

class SessionAdapter(private var sessions: ArrayList<SessionListItem>, listener: SessionClickListener) : RecyclerView.Adapter<SessionAdapter.SessionViewHolder>() {
    /**
     * Stored as nullable although the constructor requires a non-null listener.
     */
    private var listener: SessionClickListener? = listener

    init {
        notifyDataSetChanged()
    }

    inner class SessionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_active_session, parent, false)) {
        val title: TextView = itemView.findViewById(R.id.active_session_item_title)
        val logout: TextView = itemView.findViewById(R.id.active_session_item_logout)
        val subtitle: TextView = itemView.findViewById(R.id.active_session_item_subtitle)
        val deviceThumbnail: ImageView = itemView.findViewById(R.id.active_session_item_device_thumbnail)
        val logoutContainer: MaterialCardView = itemView.findViewById(R.id.active_session_item_logout_container)
    }

    interface SessionClickListener {
        fun onSessionClick(sessionTitle: String, sessionLastSeen: String, sessionId: String, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionViewHolder {
        return SessionViewHolder(parent)
    }

    override fun onBindViewHolder(holder: SessionViewHolder, position: Int) {
        val session = sessions[position]
        holder.title.text = session.sessionTitle
        holder.subtitle.text = session.sessionSubtitle
        // A usingTheme of 43 gives a translucent white fill (alpha 0x13), and any other value
        // gives a faint black one (alpha 0x0A); the same pair colours the thumbnail background.
        holder.logoutContainer.setCardBackgroundColor(Color.parseColor(if (Utils.usingTheme == 43) "#13FFFFFF" else "#0A000000"))
        holder.logoutContainer.foreground = null
        holder.deviceThumbnail.setBackgroundColor(Color.parseColor(if (Utils.usingTheme == 43) "#13FFFFFF" else "#0A000000"))
        holder.logout.setTextColor(ContextCompat.getColor(holder.itemView.context, if (Utils.usingTheme == 43) R.color.dark_topicHint else R.color.light_topicHint))
        // The tint is set or cleared on every bind because recycled rows keep the previous row's
        // filter. Only an unknown browser under theme 42 gets the #333333 SRC_IN tint, which
        // recolours the fallback globe icon.
        if (session.sessionDeviceRaw.browser == "{UNKNOWN}" && Utils.usingTheme == 42) {
            holder.deviceThumbnail.setColorFilter(Color.parseColor("#333333"), PorterDuff.Mode.SRC_IN)
        } else {
            holder.deviceThumbnail.clearColorFilter()
        }
        holder.deviceThumbnail.setImageResource(getBrowserIcon(session.sessionDeviceRaw))
        // The position is captured at bind time and passed back unchanged.
        holder.itemView.setOnClickListener { handleItemClick(session, position, it) }
    }

    private fun handleItemClick(session: SessionListItem, position: Int, view: View) {
        if (listener != null) {
            listener!!.onSessionClick(session.sessionTitle, session.sessionLastSeen, session.sessionId, position)
        }
    }


    override fun getItemCount(): Int {
        return sessions.size
    }

    /**
     * sessionDeviceRaw is read only for its browser token; sessionSubtitle is displayed, while
     * sessionLastSeen is only passed to the click listener.
     */
    data class SessionListItem(
            val sessionTitle: String, val sessionSubtitle: String, val sessionId: String, val sessionDeviceRaw: SessionDevice, val sessionLastSeen: String)

    /**
     * Maps brace-wrapped browser tokens to drawables. The match is exact and case-sensitive, so
     * any other token, including {UNKNOWN}, falls back to the globe icon.
     */
    private fun getBrowserIcon(device: SessionDevice): Int {
        return when (device.browser) {
            "{SAFARI}" -> {
                R.drawable.ic_safari
            }
            "{EDGE}" -> {
                R.drawable.ic_edge
            }
            "{GALTEREN}" -> {
                R.drawable.app_icon
            }
            "{OPERA}" -> {
                R.drawable.ic_opera
            }
            "{IE}" -> {
                R.drawable.ic_internet_explorer
            }
            "{CHROME}" -> {
                R.drawable.ic_chrome
            }
            "{FIREFOX}" -> {
                R.drawable.ic_firefox
            }
            else -> R.drawable.ic_globe_lined
        }
    }
}
