/*
 * Feeds a RecyclerView grid of media pickers built from data-binding items. It also supplies date
 * text for the fast-scroll popup. Callers add pages with appendItems and reset with clear. Each
 * bind marks the picker as selected or not from the latest id list, runs its binding, and wires
 * item clicks to the picker. The constructor publishes the item width through a shared companion
 * field that MediaGridItemBinder reads to size thumbnails.
 */
package com.galteren.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.obj.model.VMMediaGridPicker
import com.galteren.app.utils.DataBindingRecyclerItem
import me.zhanghai.android.fastscroll.PopupTextProvider

class MediaGridAdapter(private val itemWidth: Int) :
    RecyclerView.Adapter<MediaGridAdapter.MediaGridViewHolder>(), PopupTextProvider {

    private var items: ArrayList<DataBindingRecyclerItem>? = null
    private var selectedIds: List<String>? = null

    class MediaGridViewHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)

    companion object {
        /**
         * This value is shared by every instance, so the most recently built adapter decides the
         * size that MediaGridItemBinder uses.
         */
        var columnWidth: Int = 0
            private set
    }

    init {
        columnWidth = itemWidth
    }

    /**
     * Shows the picker's date-added value as dd.MM.yyyy, or an empty string when there is no date;
     * the unchecked cast assumes every item holds a VMMediaGridPicker.
     */
    override fun getPopupText(position: Int): CharSequence {
        val picker = items!![position].data as VMMediaGridPicker
        return picker.img.imgDateAdded?.let {
            Utils.getSimpleDateString("dd.MM.yyyy", it)
        } ?: ""
    }

    /**
     * Swaps in a fresh empty list and redraws everything, so getItemCount drops to 0.
     */
    fun clear() {
        items?.clear()
        items = null
        items = ArrayList()
        notifyDataSetChanged()
    }

    /**
     * New items go after the existing ones, and only the inserted range is reported; for example,
     * 30 items plus 10 new gives notifyItemRangeInserted(30, 10). The id list replaces the
     * previous one and only affects rows bound from now on.
     */
    fun appendItems(data: MutableList<DataBindingRecyclerItem>, selectedIds: MutableList<String>) {
        if (items == null) items = ArrayList()
        val count = items!!.size
        items?.addAll(data)
        notifyItemRangeInserted(count, data.size)
        this.selectedIds = selectedIds
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    /**
     * Returns the live list, not a copy, so changes made through it bypass the adapter's notify
     * calls.
     */
    fun getItems(): ArrayList<DataBindingRecyclerItem>? {
        return items
    }

    fun bindItem(viewHolder: MediaGridViewHolder, position: Int) {
        val items = this.items ?: return
        val picker = items[position].data as VMMediaGridPicker
        val selectedIds = this.selectedIds

        // Without a selection list every item counts as selected
        picker.selected = selectedIds == null || selectedIds.indexOf(picker.img.imgId) != -1
        items[position].bind(viewHolder.binding, position)
        // The recycled view's old thumbnail is cleared before executePendingBindings applies the
        // new bindings.
        viewHolder.itemView.findViewById<ImageView>(R.id.thumbnailImage).setImageDrawable(null)
        viewHolder.itemView.setOnClickListener { picker.onClick(it, position) }

        viewHolder.binding.executePendingBindings()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MediaGridViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val itemBinding = DataBindingUtil.inflate<ViewDataBinding>(inflater, R.layout.item_grid_picker_v2, viewGroup, false)
        return MediaGridViewHolder(itemBinding)
    }

    override fun onBindViewHolder(holder: MediaGridViewHolder, position: Int) {
        bindItem(holder, position)
    }
}
