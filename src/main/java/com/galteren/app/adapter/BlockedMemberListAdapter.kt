/*
 * Binds a list of User records into one of two row layouts and sends row clicks to one registered
 * OnMemberActionListener. The mode picks the view type for every row, so one adapter shows only
 * blocked-user rows or only member rows. onCreateViewHolder inflates the layout for that type, and
 * onBindViewHolder fills the holder and wires click handlers that pass the view and position to
 * the listener, which must be set before any row is clicked.
 */
package com.galteren.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.activity.UserListFragment
import com.galteren.app.floatDpToPx
import com.galteren.app.obj.User

/**
 * dataSet is read by position; context is used only to turn dp padding into pixels.
 */
class BlockedMemberListAdapter(private val context: Context, private val dataSet: ArrayList<User>, private val mode: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Stays null until setOnMemberActionListener runs; each later call replaces the previous
     * listener, and the click methods dereference it with !!.
     */
    private var listener: OnMemberActionListener? = null

    override fun getItemCount(): Int {
        return this.dataSet.size
    }

    // view type 0 is the blocked-user row, anything else the plain member row
    override fun getItemViewType(position: Int): Int {
        // The position is ignored, so every row gets the same type for a given mode.
        return if (this.mode == UserListFragment.getBlockedMode()) 0 else 15
    }

    fun setOnMemberActionListener(onCardClickListener: OnMemberActionListener) {
        this.listener = onCardClickListener
    }

    /**
     * Card clicks from both row kinds go to onCardClick, and both unblock and remove go to
     * onActionClick, with only the view and position.
     */
    private fun onMemberCardClick(i: Int, view: View) {
        this.listener!!.onCardClick(view, i)
    }

    private fun onBlockedCardClick(i: Int, view: View) {
        this.listener!!.onCardClick(view, i)
    }

    private fun onUnblockClick(i: Int, view: View) {
        this.listener!!.onActionClick(view, i)
    }

    /**
     * The listener runs first, then RecyclerView is told the row at i was removed.
     */
    private fun onRemoveClick(i: Int, view: View) {
        this.listener!!.onActionClick(view, i)
        notifyItemRemoved(i)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        // Here i is the view type from getItemViewType, not a position.
        return if (i == 0) {
            BlockedUserViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_blocked_memberlist, viewGroup, false))
        } else {
            MemberViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_memberlist, viewGroup, false))
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        val user = this.dataSet[i]
        if (viewHolder is MemberViewHolder) {
            viewHolder.usernameView.text = user.nickname
            viewHolder.actionView.visibility = View.GONE
            // The position is read when the click happens, so it reflects later shifts, and clicks
            // on a detached holder (NO_POSITION) are dropped.
            viewHolder.removeButton.setOnClickListener { view ->
                val pos = viewHolder.adapterPosition
                if (pos != RecyclerView.NO_POSITION) onRemoveClick(pos, view)
            }
            viewHolder.itemView.setOnClickListener { view ->
                val pos = viewHolder.adapterPosition
                if (pos != RecyclerView.NO_POSITION) onMemberCardClick(pos, view)
            }
        } else if (viewHolder is BlockedUserViewHolder) {
            viewHolder.usernameView.text = user.nickname
            // Holders are recycled, so each bind hides the remark views and restores the 8dp top
            // and bottom padding before the remark decides what to show.
            viewHolder.oldUsernameView.visibility = View.GONE
            viewHolder.blockReasonView.visibility = View.GONE
            viewHolder.metaContainer.visibility = View.GONE
            viewHolder.usernameView.setPadding(0, this.context.floatDpToPx(8.0f), 0, this.context.floatDpToPx(8.0f))
            val block_remark = user.block_remark
            if (block_remark != null) {
                // Example: current name B, remark name A, empty reason: the padding drops to zero,
                // and the meta container and the old-name line appear, while the reason line stays
                // hidden.
                if (block_remark.nickname.isNotEmpty() && user.nickname != block_remark.nickname) {
                    viewHolder.usernameView.setPadding(0, 0, 0, 0)
                    viewHolder.metaContainer.visibility = View.VISIBLE
                    viewHolder.oldUsernameView.visibility = View.VISIBLE
                    viewHolder.oldUsernameView.text = "封鎖時用戶名：${block_remark.nickname}"
                }
                if (block_remark.reason.isNotEmpty()) {
                    viewHolder.usernameView.setPadding(0, 0, 0, 0)
                    viewHolder.metaContainer.visibility = View.VISIBLE
                    viewHolder.blockReasonView.visibility = View.VISIBLE
                    viewHolder.blockReasonView.text = "原因：${block_remark.reason}"
                }
            }
            if (user.is_disappear) {
                viewHolder.actionView.text = "解除完全封鎖"
            } else {
                viewHolder.actionView.text = "解除封鎖"
            }
            viewHolder.actionView.setOnClickListener { view -> onUnblockClick(i, view) }
            viewHolder.itemView.setOnClickListener { view -> onBlockedCardClick(i, view) }
            viewHolder.blockTimeView.text = Utils.calTime(user.blocked_time, true)
            // The icon shows only at level 5; any other level hides it, which also clears it on
            // recycled holders.
            viewHolder.newbieIcon.visibility = if (user.level == 5) View.VISIBLE else View.GONE
        }
    }

    interface OnMemberActionListener {
        fun onActionClick(view: View, i: Int)

        fun onCardClick(view: View, i: Int)
    }

    class MemberViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val actionView: AppCompatTextView = view.findViewById(R.id.txtAction) as AppCompatTextView
        val removeButton: ImageView = view.findViewById(R.id.btn_remove) as ImageView
        val usernameView: AppCompatTextView = view.findViewById(R.id.txtUsername) as AppCompatTextView

    }

    class BlockedUserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val actionView: AppCompatTextView = view.findViewById(R.id.blockedUserAction) as AppCompatTextView
        val blockReasonView: TextView = view.findViewById(R.id.blockedUserBlockReason) as TextView
        val blockTimeView: TextView = view.findViewById(R.id.blockedUserBlockTime) as TextView
        val metaContainer: LinearLayout = view.findViewById(R.id.blockedUserMetaContainer) as LinearLayout
        val newbieIcon: ImageView = view.findViewById(R.id.blockedUserNewbie) as ImageView
        val oldUsernameView: TextView = view.findViewById(R.id.blockedUserOldUsername) as TextView
        val usernameView: TextView = view.findViewById(R.id.blockedUserUsername) as TextView

    }
}
