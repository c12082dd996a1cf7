/*
 * Shows filter keywords in a RecyclerView, one row per keyword, each with a remove button.
 * onCreateViewHolder inflates the row layout, and onBindViewHolder hands off to bindItem, which
 * fills in the text and sends remove-button taps to the listener given to setOnCardClickListener.
 * That listener must be set before any remove button is tapped, because bindItem dereferences it
 * with !!.
 */
package com.galteren.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.R
import com.galteren.app.obj.FilterKeyword

class KeywordFilterAdapter(private val context: Context, private val keywords: ArrayList<FilterKeyword>) : RecyclerView.Adapter<KeywordFilterAdapter.KeywordViewHolder>() {
    class KeywordViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val keywordText: AppCompatTextView = v.findViewById(R.id.txtKeywordName)
        val removeButton: ImageView = v.findViewById(R.id.btn_remove)
    }

    /**
     * Stays null until setOnCardClickListener is called, and only the most recent listener is
     * kept.
     */
    private var cardClickListener: OnCardClickListener? = null

    interface OnCardClickListener {
        fun onCardClick(view: View, position: Int)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): KeywordViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_keyword_filter, viewGroup, false)
        return KeywordViewHolder(v)
    }

    override fun getItemCount(): Int {
        return keywords.size
    }

    fun setOnCardClickListener(onCardClickListener: OnCardClickListener) {
        this.cardClickListener = onCardClickListener
    }

    fun bindItem(viewHolder: KeywordViewHolder, position: Int) {
        viewHolder.keywordText.text = keywords[position].keyword
        // The callback gets the position this row was bound at, not its current adapter position.
        viewHolder.removeButton.setOnClickListener {
            cardClickListener!!.onCardClick(it, position)
        }
    }

    override fun onBindViewHolder(holder: KeywordViewHolder, position: Int) {
        bindItem(holder, position)
    }
}
