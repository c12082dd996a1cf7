/*
 * Lists page-number cards for a pager, showing the selected page in the theme's yellow attribute
 * and the others in black or white depending on the active theme. A tap forwards the card's
 * position to the listener, which must be set before any card is clicked. selectPage only records
 * the new selection and redraws nothing itself.
 */
package com.galteren.app.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.resolveThemeAttr

class PageAdapter(var pageCount: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var selectedPage = 0
    // -1 until the text colour has been resolved from the current theme
    private var textColor = -1

    interface OnCardClickListener {
        fun onCardClick(v: View, position: Int)
    }

    private var listener: OnCardClickListener? = null

    fun setOnCardClickListener(onCardClickListener: OnCardClickListener) {
        listener = onCardClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        return PageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_page, parent, false))
    }

    override fun getItemCount(): Int {
        return pageCount
    }

    class PageViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val pageText: TextView = itemView.findViewById(R.id.page)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.setOnClickListener {
            listener!!.onCardClick(it, position)
        }
        (holder as PageViewHolder).pageText.text = "第 ${position + 1} 頁"

        // Resolved on the first bind and then cached: theme value 42 gives black text and any
        // other value gives white.
        if (textColor == -1) {
            textColor = if (Utils.usingTheme == 42) {
                Color.BLACK
            } else {
                Color.WHITE
            }
        }

        if (selectedPage == position) {
            holder.pageText.setTextColor(AppController.appContext.resolveThemeAttr(R.attr.themedYellow))
        } else {
            holder.pageText.setTextColor(textColor)
        }
    }

    /**
     * Returns the previously selected position, so the caller can refresh both the old card and
     * the new one.
     */
    fun selectPage(position: Int): Int {
        val old = selectedPage
        selectedPage = position
        return old
    }
}
