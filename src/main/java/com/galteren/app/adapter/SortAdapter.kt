/*
 * Backs a sortable menu list with three kinds of rows, chosen by each item's itemMode: plain
 * section titles, draggable top items, and other items that can be added to or removed from the
 * top. Top rows start a drag through OnStartDragListener when their handle is touched, and
 * moveItem swaps entries only between two top rows. Add and remove taps go through one
 * OnItemClickListener, which receives the tapped view and the row's current position. Only the
 * display depends on selectedIds; this adapter never changes it.
 */
package com.galteren.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.R
import com.galteren.app.obj.ObjMenuItem
import java.util.Collections

class SortAdapter(private val context: Context, private val items: ArrayList<ObjMenuItem>, private val selectedIds: ArrayList<Int>, private val dragStartListener: OnStartDragListener) : RecyclerView.Adapter<SortAdapter.SortViewHolder>() {

    private var itemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The view type is the item's itemMode, which also decides which layout onCreateViewHolder
     * inflates.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].itemMode
    }

    fun bindItem(viewHolder: SortViewHolder, position: Int) {
        viewHolder.titleView.text = items[position].name

        when (getItemViewType(position)) {
            // Section titles have no controls
            ObjMenuItem.MODE_TYPE -> return
            ObjMenuItem.MODE_ITEM_TOP -> {
                viewHolder.dragHandle?.visibility = View.VISIBLE
                val category = items[position].category!!
                // Top categories with cat_id 1, 2, 3 or 999 get no remove button.
                val showDelete = category.cat_id != 1
                        && category.cat_id != 999
                        && category.cat_id != 2
                        && category.cat_id != 3
                viewHolder.removeButton?.visibility = if (showDelete) View.VISIBLE else View.GONE
                viewHolder.addButton?.visibility = View.GONE
                viewHolder.dragHandle?.isClickable = false
                // A press on the handle starts the drag right away, and returning false leaves the
                // touch unconsumed.
                viewHolder.dragHandle?.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        dragStartListener.onStartDrag(viewHolder)
                    }
                    false
                }
            }
            else -> {
                viewHolder.dragHandle?.visibility = View.GONE
                val category = items[position].category!!

                // Categories 28 and 32 show neither add nor remove.
                if (category.cat_id == 28 || category.cat_id == 32) {
                    viewHolder.removeButton?.visibility = View.GONE
                    viewHolder.addButton?.visibility = View.GONE
                } else {
                    // Items already among selectedIds show remove, and the rest show add.
                    val showDelete = selectedIds.contains(category.cat_id)
                    viewHolder.removeButton?.visibility = if (showDelete) View.VISIBLE else View.GONE
                    viewHolder.addButton?.visibility = if (showDelete) View.GONE else View.VISIBLE
                }
            }
        }

        // Long presses on any non-title row are consumed and do nothing.
        viewHolder.itemView.setOnLongClickListener { true }
        // Both buttons share one callback with the row's current position, so the receiver tells
        // them apart by the view.
        val onButtonClick = View.OnClickListener {
            val current = viewHolder.adapterPosition
            if (current != RecyclerView.NO_POSITION) itemClickListener?.onItemClick(it, current)
        }
        viewHolder.removeButton?.setOnClickListener(onButtonClick)
        viewHolder.addButton?.setOnClickListener(onButtonClick)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SortViewHolder {
        val v: View = if (viewType == ObjMenuItem.MODE_TYPE) {
            LayoutInflater.from(context).inflate(R.layout.item_channelsort_title, viewGroup, false)
        } else {
            LayoutInflater.from(context).inflate(R.layout.item_channelsort, viewGroup, false)
        }
        return SortViewHolder(v, viewType)
    }

    /**
     * Moves are applied only when both rows are top items; moving onto a title or a lower item is
     * ignored. Each call swaps just the two positions, for example 2 and 3.
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        if (getItemViewType(fromPosition) == ObjMenuItem.MODE_ITEM_TOP) {
            if (getItemViewType(toPosition) == ObjMenuItem.MODE_ITEM_TOP) {
                Collections.swap(items, fromPosition, toPosition)
                notifyItemMoved(fromPosition, toPosition)
            }
        }
    }

    fun setItemClickListener(onBookmarkClicked: OnItemClickListener) {
        this.itemClickListener = onBookmarkClicked
    }

    interface OnStartDragListener {
        fun onStartDrag(viewHolder: SortViewHolder)
    }

    /**
     * Title rows find only titleView, so the three control fields stay null for them; this is why
     * bindItem uses safe calls.
     */
    class SortViewHolder(v: View, viewType: Int) : RecyclerView.ViewHolder(v) {
        var titleView: TextView = v.findViewById(R.id.itemTitle)
        var dragHandle: ImageView? = null
        var addButton: ImageView? = null
        var removeButton: ImageView? = null

        init {
            if (viewType != ObjMenuItem.MODE_TYPE) {
                dragHandle = v.findViewById(R.id.dragSort)
                addButton = v.findViewById(R.id.addToTop)
                removeButton = v.findViewById(R.id.removeFromTop)
            }
        }
    }

    override fun onBindViewHolder(holder: SortViewHolder, position: Int) {
        bindItem(holder, position)
    }
}
