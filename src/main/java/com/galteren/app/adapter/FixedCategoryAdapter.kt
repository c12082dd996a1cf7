/*
 * Feeds a RecyclerView with rows built from a list of ObjMenuItem. onCreateViewHolder picks a
 * category or item layout from each item's itemMode and the adapter-wide layoutMode.
 * onBindViewHolder fills in the name and, in the centered modes, colours it by whether the item's
 * category is postable. Taps and long presses are forwarded with the bound position to the single
 * listener set through setOnCardClickListener.
 */
package com.galteren.app.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.getColorCompat
import com.galteren.app.obj.ObjMenuItem

/**
 * layoutMode is fixed for the adapter's lifetime; LAYOUT_CENTER and LAYOUT_CENTER_ALT take the
 * same paths everywhere below, and any other value uses the plain layouts.
 */
class FixedCategoryAdapter(private val context: Context, private val items: ArrayList<ObjMenuItem>, private val layoutMode: Int = LAYOUT_DEFAULT) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var listener: FixedCategoryClickListener? = null

    interface FixedCategoryClickListener {
        fun onItemClick(view: View, position: Int)

        fun onItemLongClick(view: View, position: Int)
    }

    /**
     * The view type is the item's own itemMode, so onCreateViewHolder receives ObjMenuItem's MODE
     * constants; any other mode falls through to the item_old layout in both branches.
     */
    public override fun getItemViewType(position: Int): Int {
        return this.items.get(position).itemMode
    }

    public override fun getItemCount(): Int {
        return this.items.size
    }

    /**
     * Ids equal positions, so a row's id changes whenever rows are inserted or removed before it.
     */
    public override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    public fun setOnCardClickListener(onCardClickListener: FixedCategoryClickListener) {
        listener = onCardClickListener
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        // In the centered modes, odd and even item rows share one layout, and category rows get
        // their own centered layout.
        if (this.layoutMode == LAYOUT_CENTER_ALT || this.layoutMode == LAYOUT_CENTER) {
            when (viewType) {
                ObjMenuItem.MODE_TYPE -> {
                    view = LayoutInflater.from(this.context).inflate(R.layout.item_fixed_category_cate_center, parent, false)
                }
                ObjMenuItem.MODE_ITEM_ODD, ObjMenuItem.MODE_ITEM_EVEN -> {
                    view = LayoutInflater.from(this.context).inflate(R.layout.item_fixed_category_item_center, parent, false)
                }
                else -> {
                    view = LayoutInflater.from(this.context).inflate(R.layout.item_fixed_category_item_old, parent, false)
                }
            }
            return FixedCategoryViewHolder(view)
        }
        // Default mode: odd and even rows still inflate the same item layout, so the two modes
        // differ only in view type, not in appearance.
        when (viewType) {
            ObjMenuItem.MODE_TYPE -> {
                view = LayoutInflater.from(this.context).inflate(R.layout.item_fixed_category_cate, parent, false)
            }
            ObjMenuItem.MODE_ITEM_ODD -> {
                view = LayoutInflater.from(this.context).inflate(R.layout.item_fixed_category_item, parent, false)
            }
            ObjMenuItem.MODE_ITEM_EVEN -> {
                view = LayoutInflater.from(this.context).inflate(R.layout.item_fixed_category_item, parent, false)
            }
            else -> {
                view = LayoutInflater.from(this.context).inflate(R.layout.item_fixed_category_item_old, parent, false)
            }
        }
        return FixedCategoryViewHolder(view)
    }

    public override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val lHolder = holder as FixedCategoryViewHolder
        lHolder.nameView.text = items.get(position).name
        // Colouring applies only in the centered modes, only to non-category rows, and only when
        // the item carries a category; for example, a MODE_TYPE header always takes the else
        // branch.
        if ((this.layoutMode == LAYOUT_CENTER_ALT || this.layoutMode == LAYOUT_CENTER) && getItemViewType(position) != ObjMenuItem.MODE_TYPE && items.get(position).category != null) {
            val categoryPostable = items.get(position).category!!.postable
            if (categoryPostable) {
                // Only the exact theme string "light" selects the light title colour; any other
                // value gets the dark one.
                val theme = AppController.theme
                lHolder.nameView.setTextColor(this.context.getResources().getColorCompat(if (theme == "light") R.color.light_topicTitle else R.color.dark_topicTitle))
            } else {
                lHolder.nameView.setTextColor(this.context.getResources().getColorCompat(R.color.dark_topicHint))
            }
        } else {
            // The reset is needed because holders are recycled: without it, a holder last bound to
            // a coloured row would keep that colour.
            lHolder.nameView.setTextColor(lHolder.defaultTextColors)
        }
        // The lambdas capture the position at bind time, and this is the position reported to the
        // listener.
        lHolder.itemView.setOnClickListener { view -> listener!!.onItemClick(view, position) }
        lHolder.itemView.setOnLongClickListener { view ->
            listener!!.onItemLongClick(view, position)
            true
        }
    }

    class FixedCategoryViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        public final val nameView: TextView

        init {
            nameView = v.findViewById(R.id.name)
        }

        /**
         * Declared after the init block so nameView is already assigned; it is read once at
         * creation, before any setTextColor call, so it keeps the layout's own colours for the
         * reset in onBindViewHolder.
         */
        public final val defaultTextColors: ColorStateList = nameView.textColors
    }

    /**
     * Private, so callers outside the adapter cannot name these modes; the constructor defaults to
     * LAYOUT_DEFAULT.
     */
    companion object {
        private final val LAYOUT_DEFAULT = 1
        private final val LAYOUT_CENTER = 2
        private final val LAYOUT_CENTER_ALT = 3
    }
}
