/*
 * Shows preference search results as one RecyclerView list that mixes section headers with
 * selectable entries, and builds every row view in code instead of inflating a layout. setItems
 * replaces the list and redraws it. getItemViewType uses the sign of an item's id to pick the row
 * type. onCreateViewHolder builds a LinearLayout of tagged TextViews, and the two holder classes
 * find those views by tag. Tapping an entry passes its PreferenceItem to
 * PreferenceSearchFragment.PreferenceSelectListener. The text and summary colours are fixed once,
 * at construction, from Utils.usingTheme.
 */
package com.galteren.app.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.floatDpToPx
import com.galteren.app.fragment.preference.PreferenceSearchFragment

class PreferenceAdapter(private val context: Context, private val mCallback: PreferenceSearchFragment.PreferenceSelectListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val TYPE_ITEM = 0
        private const val TYPE_TITLE = 1
    }

    /**
     * This is read once, so later changes to Utils.usingTheme do not affect this adapter. When it
     * equals 42, the colours below use the _light resources and the darker summary grey.
     */
    private val usingTheme = Utils.usingTheme
    private val items = ArrayList<PreferenceItem>()
    private val iconColor = if (usingTheme == 42) context.resources.getColor(R.color.nav_drawer_icon_tint_light) else context.resources.getColor(R.color.nav_drawer_icon_tint)
    private val textColor = if (usingTheme == 42) context.resources.getColor(R.color.nav_drawer_text_light) else context.resources.getColor(R.color.nav_drawer_text)
    private val summaryColor = if (usingTheme == 42) Color.parseColor("#757575") else Color.parseColor("#BDBDBD")

    /**
     * Header row. Its background colour is chosen from Utils.usingTheme when the holder is
     * created, not from the usingTheme snapshot above. Text colour, text and padding are set again
     * on every bind.
     */
    inner class TitleViewHolder(itemView: LinearLayout) : RecyclerView.ViewHolder(itemView) {
        // findViewWithTag only works because onCreateViewHolder tags the children before it builds
        // the holder. A missing tag makes this lookup fail as the holder is constructed.
        val titleView: TextView  = itemView.findViewWithTag("TITLE")
        private val container: LinearLayout = itemView

        init {
            titleView.textSize = 12f
            titleView.setPadding(titleView.context.floatDpToPx(16f), titleView.context.floatDpToPx(8f), titleView.context.floatDpToPx(8f), titleView.context.floatDpToPx(8f))
            titleView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)

            titleView.setBackgroundColor(if(Utils.usingTheme != 43) Color.parseColor("#E0E0E0") else Color.parseColor("#191919"))
            itemView.orientation = LinearLayout.VERTICAL
            itemView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
        }
    }



    /**
     * Entry row. It takes the theme's selectableItemBackground for touch feedback, and leaves the
     * background alone when the attribute resolves to resource id 0. The white title colour set
     * here is replaced on every bind. The summary colour is replaced whenever a summary is shown.
     */
    inner class TitleSummaryViewHolder(itemView: LinearLayout) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewWithTag("TITLE")
        val summaryView: TextView = itemView.findViewWithTag("SUMMARY")
        private val container: LinearLayout = itemView

        init {
            val outValue = TypedValue()
            itemView.context.theme.resolveAttribute(R.attr.selectableItemBackground, outValue, true)
            if (outValue.resourceId != 0)
                itemView.background = ContextCompat.getDrawable(itemView.context, outValue.resourceId)
            itemView.isClickable = true
            itemView.isFocusable = true
            itemView.orientation = LinearLayout.VERTICAL
            itemView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            titleView.textSize = 18f
            titleView.setTextColor(Color.parseColor("#FFFFFF"))
            titleView.setPadding(titleView.context.floatDpToPx(16f), titleView.context.floatDpToPx(16f), titleView.context.floatDpToPx(8f), titleView.context.floatDpToPx(16f))
            titleView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)

            summaryView.textSize = 12f
            summaryView.setTextColor(Color.parseColor("#DDDDDD"))
            summaryView.setPadding(summaryView.context.floatDpToPx(16f), 0, summaryView.context.floatDpToPx(8f), summaryView.context.floatDpToPx(16f))
            summaryView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)

        }
    }

    /**
     * An id of 0 or more makes an entry row, and a negative id makes a header. summary may be null
     * and defaults to an empty string.
     */
    data class PreferenceItem(
            val id: Int,
            val title: String,
            val summary: String? = "",
            val path: ArrayList<PreferenceItem>? = null)

    /**
     * position is the index captured when the row was bound, and it is looked up in the current
     * list when the tap happens.
     */
    private fun handleItemClick(position: Int) {
        mCallback.onPreferenceSelected(items[position])
    }

    /**
     * The items are copied into the adapter's own list, so later changes to the caller's list do
     * not show until setItems is called again. Every row is then redrawn.
     */
    fun setItems(list: List<PreferenceItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // For example, id 0 gives TYPE_ITEM and id -1 gives TYPE_TITLE.
        return when (items[position].id >= 0) {
            true -> TYPE_ITEM
            false -> TYPE_TITLE
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TitleSummaryViewHolder) {
            holder.titleView.setTextColor(textColor)
            holder.titleView.text = items[position].title
            // A recycled holder may still be showing an earlier summary, so the summary is hidden
            // and the full bottom padding restored before checking this item.
            holder.summaryView.visibility = View.GONE
            holder.titleView.setPadding(context.floatDpToPx(16f), context.floatDpToPx(16f), context.floatDpToPx(8f), context.floatDpToPx(16f))

            // Only a null summary keeps the summary view hidden. Any non-null value, even an empty
            // string, makes it visible.
            items[position].summary?.apply summary@{

                // Everything after the first ">" is bolded. For "Display > Theme", arrowPos is 8
                // and the span covers indexes 9 to 15, which is " Theme".
                if(contains(">")) {
                    val arrowPos = indexOf(">")

                    holder.summaryView.text = SpannableStringBuilder().apply {
                        append(this@summary)
                        setSpan(StyleSpan(Typeface.BOLD), arrowPos + 1, this.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }

                else
                    holder.summaryView.text = this
                holder.summaryView.setTextColor(summaryColor)
                holder.summaryView.visibility = View.VISIBLE
                // The title's bottom padding drops to 0 so the summary sits right under it. The
                // summary supplies its own 16dp bottom padding.
                holder.titleView.setPadding(context.floatDpToPx(16f), context.floatDpToPx(16f), context.floatDpToPx(8f), 0)
            }
            // The click uses the position from this bind. The list only changes through setItems,
            // which rebinds every row.
            holder.itemView.setOnClickListener {
                handleItemClick(position)
            }
        }
        else if (holder is TitleViewHolder) {
            holder.titleView.setTextColor(textColor)
            holder.titleView.text = items[position].title
            holder.titleView.setPadding(context.floatDpToPx(16f), context.floatDpToPx(8f), context.floatDpToPx(8f), context.floatDpToPx(8f))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // A header is a container holding only a title TextView. Every other row also gets a
        // summary TextView.
        if (viewType == TYPE_TITLE) {
            val titleView = TextView(parent.context)
            titleView.tag = "TITLE"

            val container = LinearLayout(parent.context)
            container.addView(titleView)
            return TitleViewHolder(container)
        }

        val titleView = TextView(parent.context)
        titleView.tag = "TITLE"

        val summaryView = TextView(parent.context)
        summaryView.tag = "SUMMARY"


        val container = LinearLayout(parent.context)

        container.addView(titleView)
        container.addView(summaryView)
        return TitleSummaryViewHolder(container)

    }
}
