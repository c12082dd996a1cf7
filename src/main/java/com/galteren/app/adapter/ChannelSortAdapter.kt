/*
 * Lists categories by name so they can be reordered by dragging. Pressing a row's handle, or
 * long-pressing anywhere on it, hands its holder to DragStartListener to begin the drag. moveItem
 * swaps entries in the list the caller passed in, so that list itself holds the new order.
 */
package com.galteren.app.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.R
import com.galteren.app.obj.Category
import java.util.Collections

class ChannelSortAdapter(private val mContext: Context,
                         private val mDataSet: ArrayList<Category>,
                         private val mDragStartListener: DragStartListener) : RecyclerView.Adapter<ChannelSortAdapter.ChannelSortViewHolder>() {

    class ChannelSortViewHolder (v: View) : RecyclerView.ViewHolder(v) {
        private val title = v.findViewById<TextView>(R.id.itemTitle)
        private val dragHandle = v.findViewById<ImageView>(R.id.dragSort)

        fun getDragHandle(): ImageView {
            return dragHandle
        }

        fun getTitle(): TextView {
            return title
        }

        fun clearSelected() {
            itemView.setBackgroundColor(Color.TRANSPARENT)
        }

        /**
         * A translucent grey (alpha 80 of 255) marks the dragged row; clearSelected removes it.
         */
        fun markSelected() {
            itemView.setBackgroundColor(Color.argb(80, 120, 120, 120))
        }

    }

    interface DragStartListener {
        fun onDragStart(viewHolder: ChannelSortViewHolder)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ChannelSortViewHolder {
        val v = LayoutInflater.from(this.mContext).inflate(R.layout.item_channelsort, viewGroup, false)
        return ChannelSortViewHolder(v)
    }

    override fun getItemCount(): Int {
        return this.mDataSet.size
    }

    fun moveItem(posF: Int = 0, posT: Int = 0) {
        // A swap matches notifyItemMoved only when the two positions are next to each other, e.g.
        // 2 and 3; the default 0, 0 changes nothing.
        Collections.swap(this.mDataSet, posF, posT)
        notifyItemMoved(posF, posT)
    }

    override fun onBindViewHolder(viewHolder: ChannelSortViewHolder, position: Int) {
        viewHolder.getTitle().text = this.mDataSet[position].name
        viewHolder.getDragHandle().isClickable = false
        // The drag starts on touch-down on the handle, with no wait for a long press.
        viewHolder.getDragHandle().setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                this.mDragStartListener.onDragStart(viewHolder)
            }
            // Returning false leaves the touch unconsumed.
            false
        }
        viewHolder.itemView.setOnLongClickListener {
            this.mDragStartListener.onDragStart(viewHolder)
            // Returning true consumes the long press.
            true
        }
    }

}
