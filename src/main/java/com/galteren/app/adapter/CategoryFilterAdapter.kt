/*
 * Shows a list of SubCategory rows in a RecyclerView. Each row has a title, a drag handle when the
 * entry is orderable, and one of two icons when the entry is filterable. A touch on the handle
 * passes the row's holder to OnDragStartListener. swapItems reorders the same ArrayList the caller
 * passed in, so the caller sees the new order. Icon taps go to the optional
 * OnBookmarkClickListener set through setBookmarkListener, with the row's current position.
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
import com.galteren.app.obj.SubCategory

import java.util.Collections

class CategoryFilterAdapter(private val mContext: Context, private val mDataSet: ArrayList<SubCategory>, private val mDragStartListener: OnDragStartListener)
    : RecyclerView.Adapter<CategoryFilterAdapter.CategoryViewHolder>() {
    private var bookmarkListener: OnBookmarkClickListener? = null

    interface OnBookmarkClickListener {
        fun onItemClick(view: View, position: Int)
    }

    interface OnDragStartListener {
        fun onStartDrag(viewHolder: CategoryViewHolder)
    }

    class CategoryViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val titleView: TextView
        val dragHandle: ImageView
        val shownIcon: ImageView
        val hidingIcon: ImageView

        init {
            titleView = v.findViewById(R.id.itemTitle)
            dragHandle = v.findViewById(R.id.dragSort)
            shownIcon = v.findViewById(R.id.shownInMain)
            hidingIcon = v.findViewById(R.id.hidingInMain)
        }
    }

    override fun getItemCount(): Int {
        return mDataSet.size
    }

    override fun onBindViewHolder(viewHolder: CategoryViewHolder, position: Int) {
        val item = mDataSet[position]
        viewHolder.titleView.text = item.name

        // Each branch sets both icons because holders are recycled, and a visibility left over
        // from an earlier row would otherwise stay. A row that is not filterable shows neither
        // icon. A filtered row shows hidingIcon, and any other row shows shownIcon.
        if(!item.filterable) {
            viewHolder.hidingIcon.visibility = View.GONE
            viewHolder.shownIcon.visibility = View.GONE
        }

        else if (item.is_filter) {
            viewHolder.hidingIcon.visibility = View.VISIBLE
            viewHolder.shownIcon.visibility = View.GONE
        }

        else {
            viewHolder.hidingIcon.visibility = View.GONE
            viewHolder.shownIcon.visibility = View.VISIBLE
        }

        if(item.orderable) {
            viewHolder.dragHandle.visibility = View.VISIBLE
        } else  {
            viewHolder.dragHandle.visibility = View.GONE
        }

        viewHolder.dragHandle.isClickable = false

        // The drag starts as soon as the handle is pressed, with no long press. Returning false
        // leaves the touch event unconsumed.
        viewHolder.dragHandle.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                mDragStartListener.onStartDrag(viewHolder)
            }

            return@setOnTouchListener false
        }

        // Returning true marks every long click on the row as handled, so the row does nothing
        // further on a long press.
        viewHolder.itemView.setOnLongClickListener {
            return@setOnLongClickListener true
        }

        // Both icons call the same listener with the row's current position; the passed view
        // tells which icon was tapped.
        val onIconClick = View.OnClickListener {
            // The position is read when the click happens, not captured at bind time.
            // notifyItemMoved moves rows without rebinding them, so a captured position would go
            // stale after a drag. NO_POSITION means the holder is not currently placed, and the
            // click is dropped.
            val pos = viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) bookmarkListener?.onItemClick(it, pos)
        }
        viewHolder.hidingIcon.setOnClickListener(onIconClick)
        viewHolder.shownIcon.setOnClickListener(onIconClick)
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CategoryViewHolder {
        val layoutView = LayoutInflater.from(mContext).inflate(R.layout.item_category_filter, viewGroup, false)
        return CategoryViewHolder(layoutView)
    }


    /**
     * Swaps items in the data set
     * @param fromPosition current item position
     * @param toPosition   new item position
     */
    fun swapItems(fromPosition: Int, toPosition: Int) {
        // Both ends must be orderable, or nothing is swapped or notified. For example, moving an
        // orderable row onto a non-orderable row leaves the list unchanged. An index outside the
        // list throws here, before any change.
        if(!mDataSet[fromPosition].orderable || !mDataSet[toPosition].orderable)
            return

        Collections.swap(mDataSet, fromPosition, toPosition)

        // A move notification, rather than a full refresh, keeps the row animating while the drag
        // continues.
        notifyItemMoved(fromPosition, toPosition)
    }

    fun setBookmarkListener(onBookmarkClicked: OnBookmarkClickListener) {
        bookmarkListener = onBookmarkClicked
    }
}
