/*
 * Shows a switch for each postable category and keeps the caller's list of selected ids in step
 * with the switches. The postable subset is taken once at construction, so later changes to
 * mChannelList do not show here. mSelected is edited in place, and getSelectedIds returns that
 * same list, not a copy.
 */
package com.galteren.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.R
import com.galteren.app.obj.Category
import com.galteren.pip_player.Utils

class CustomCategoryAdapter(private val mContext: Context, private val mSelected: ArrayList<Int>, private val mChannelList: ArrayList<Category>) : RecyclerView.Adapter<CustomCategoryAdapter.CustomCategoryViewHolder>() {

    class CustomCategoryViewHolder (v: View) : RecyclerView.ViewHolder(v) {
        private val utils = Utils
        private val container = v.findViewById<LinearLayout>(R.id.listitem)
        private val title = v.findViewById<TextView>(R.id.itemTitle)
        private val checkBox = v.findViewById<SwitchCompat>(R.id.itemChecked)

        fun getCheckBox(): SwitchCompat {
            return checkBox
        }

        fun getTitle(): TextView {
            return title
        }

        fun getContainer(): LinearLayout {
            return container
        }
    }

    private val postableChannels: ArrayList<Category> = arrayListOf()

    init {
        // Non-postable categories are left out, so positions index postableChannels, not
        // mChannelList.
        for (ch in this.mChannelList) if (ch.postable) this.postableChannels.add(ch)
    }

    override fun getItemCount(): Int {
        return this.postableChannels.size;
    }

    override fun onBindViewHolder(viewHolder: CustomCategoryViewHolder, p: Int) {
        val channel: Category = this.postableChannels[p]
        viewHolder.getTitle().text = channel.name
        // A tap anywhere on the row flips the switch, which runs the checked listener below and so
        // updates mSelected.
        viewHolder.getContainer().setOnClickListener {
            viewHolder.getCheckBox().isChecked = !viewHolder.getCheckBox().isChecked
        }
        // The old listener is cleared before the state is set, or a recycled holder would add or
        // remove the previous channel's id.
        viewHolder.getCheckBox().setOnCheckedChangeListener(null)
        viewHolder.getCheckBox().isChecked = this.mSelected.contains(channel.cat_id)
        viewHolder.getCheckBox().setOnCheckedChangeListener { chkBox: CompoundButton, chk: Boolean ->
            if (chk) {
                // The contains checks keep each id in the list at most once.
                if (!this.mSelected.contains(channel.cat_id)) this.mSelected.add(channel.cat_id)
            } else {
                if (this.mSelected.contains(channel.cat_id)) this.mSelected.remove(channel.cat_id)
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CustomCategoryViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_customcate, viewGroup, false)
        return CustomCategoryViewHolder(v)
    }

    fun getSelectedIds(): ArrayList<Int> {
        return this.mSelected;
    }

}
