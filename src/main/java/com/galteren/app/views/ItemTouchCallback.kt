/*
 * Lets users reorder the items of three adapter types by long-press dragging, dispatching on the
 * adapter's runtime type. Each step of a drag passes through onMove, which forwards the dragged
 * and target positions to the adapter's moveItem or swapItems. Moves between rows of different
 * view types are refused. onSelectedChanged and clearView bracket a drag: the first marks a
 * ChannelSortViewHolder as selected, and the second clears that mark and restores full opacity.
 */
package com.galteren.app.views

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.adapter.CategoryFilterAdapter
import com.galteren.app.adapter.ChannelSortAdapter
import com.galteren.app.adapter.SortAdapter

class ItemTouchCallback(private val adapter: RecyclerView.Adapter<*>) :
    ItemTouchHelper.Callback() {
    /**
     * Returning false stops touch gestures from starting a swipe, so the horizontal swipe flags
     * below do not lead to swipes from the user's touch.
     */
    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun isLongPressDragEnabled(): Boolean = true

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Vertical drag flags match a vertical list; drags are started by a long press because
        // isLongPressDragEnabled returns true.
        val dragFlags: Int = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        val swipeFlags: Int = ItemTouchHelper.START or ItemTouchHelper.END
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // A swipe sends the item to the last position, e.g. in a list of 5, swiping position 1
        // moves it to position 4. Adapters other than these three are left unchanged.
        when (adapter) {
            is SortAdapter -> {
                (adapter as SortAdapter).moveItem(
                    viewHolder.adapterPosition,
                    (adapter as SortAdapter).itemCount - 1
                )
            }
            is ChannelSortAdapter -> {
                (adapter as ChannelSortAdapter).moveItem(
                    viewHolder.adapterPosition,
                    (adapter as ChannelSortAdapter).itemCount - 1
                )
            }
            is CategoryFilterAdapter -> {
                (adapter as CategoryFilterAdapter).swapItems(
                    viewHolder.adapterPosition,
                    (adapter as CategoryFilterAdapter).itemCount - 1
                )
            }
        }
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Blocks drops onto a row of another view type. Returning false leaves both rows where
        // they are.
        if (viewHolder.itemViewType != target.itemViewType) {
            return false
        }
        when (adapter) {
            is SortAdapter -> {
                (adapter as SortAdapter).moveItem(
                    viewHolder.adapterPosition,
                    target.adapterPosition
                )
            }
            is ChannelSortAdapter -> {
                (adapter as ChannelSortAdapter).moveItem(
                    viewHolder.adapterPosition,
                    target.adapterPosition
                )
            }
            is CategoryFilterAdapter -> {
                (adapter as CategoryFilterAdapter).swapItems(
                    viewHolder.adapterPosition,
                    target.adapterPosition
                )
            }
        }
        // Returns true even when the adapter matched none of the three types and no move was made.
        return true
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // Any non-idle state, such as the start of a drag, marks the held row.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            (viewHolder as? ChannelSortAdapter.ChannelSortViewHolder)?.let { it.markSelected() }
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Resets the row to full opacity once the drag or swipe ends.
        viewHolder.itemView.alpha = DRAG_ALPHA
        (viewHolder as? ChannelSortAdapter.ChannelSortViewHolder)?.let { it.clearSelected() }
    }

    companion object {
        private val DRAG_ALPHA = 1.0f
    }
}
