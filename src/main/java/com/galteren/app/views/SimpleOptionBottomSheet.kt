/*
 * Shows a bottom sheet that lists options and reports the tapped option to a listener before
 * dismissing itself. The companion's create stores the items and the listener in static fields and
 * then constructs the sheet. The sheet captures the listener when it is constructed and reads the
 * items when its view is built. OptionAdapter binds each row and either shows an icon or indents
 * the title. On destroy the sheet clears the shared listener only if it is still the one this
 * sheet captured.
 */
package com.galteren.app.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galteren.app.R
import com.galteren.app.intDpToPx

class SimpleOptionBottomSheet : BottomSheetDialogFragment()
{
    private var rootLayout: RelativeLayout? = null

    private var recyclerView: RecyclerView? = null

    /**
     * Captured at construction, so create must store the listener before the sheet is
     * instantiated. A sheet built any other way captures whatever listener is stored at that
     * moment.
     */
    private val ownCallback = callback

    override fun onDestroy()
    {
        super.onDestroy()
        // The identity check keeps a newer sheet's listener. After create(a, A) and then create(b,
        // B), destroying the first sheet finds that B !== A and leaves B in place. The items are
        // never cleared.
        if (callback === ownCallback) callback = null
    }

    private fun setupRecyclerView()
    {
        val layoutManager = LinearLayoutManager(
                context
        )

        // Takes the companion's items as they stand when the view is created, not when create was
        // called.
        val adapter = OptionAdapter(
                items
        )

        // recyclerView is assigned in onCreateView just before this method runs, and the non-null
        // assertions depend on that order.
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.setHasFixedSize(true)
        recyclerView!!.adapter = adapter
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View?
    {
        rootLayout = inflater.inflate(
                R.layout.fragment_simple_option_bottom_sheet,
                container,
                false
        ) as RelativeLayout

        recyclerView = rootLayout?.findViewById(
                R.id.recyclerView
        )

        setupRecyclerView()

        return rootLayout
    }

    inner class OptionAdapter(private val items: ArrayList<ListItem>) :
            RecyclerView.Adapter<OptionViewHolder>()
    {
        override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
        ): OptionViewHolder
        {
            val rootView = LayoutInflater.from(
                    context
            ).inflate(
                    R.layout.item_simple_option_bottom_sheet,
                    parent,
                    false
            )

            return OptionViewHolder(
                    rootView
            )
        }

        override fun onBindViewHolder(
                holder: OptionViewHolder,
                position: Int
        )
        {
            holder.titleView.text = items[position].title

            // Null and -1 both mean no icon, and any other value is used as a drawable resource
            // id.
            if (items[position].icon != null && items[position].icon != -1)
            {
                holder.iconView.visibility = View.VISIBLE

                holder.iconView.setImageResource(
                        items[position].icon!!
                )

                // With an icon, the title gets no left inset. Its other three paddings keep their
                // layout values.
                holder.titleView.setPadding(
                        context!!.intDpToPx(
                                0
                        ),
                        holder.titleView.paddingTop,
                        holder.titleView.paddingRight,
                        holder.titleView.paddingBottom
                )
            }

            else
            {
                holder.iconView.visibility = View.GONE

                // Without an icon, the icon view is removed from the layout and the title gets a
                // 12dp left inset instead.
                holder.titleView.setPadding(
                        context!!.intDpToPx(
                                12
                        ),
                        holder.titleView.paddingTop,
                        holder.titleView.paddingRight,
                        holder.titleView.paddingBottom
                )
            }

            holder.container.setOnClickListener(
                    View.OnClickListener {

                        // Notifies the shared listener, if one is set, with the item at the bound
                        // position and then closes the sheet.
                        callback?.onOptionSelected(
                                items[position]
                        )

                        dismiss()
                    }
            )
        }

        override fun getItemCount(): Int
        {
            return items.size
        }
    }

    inner class OptionViewHolder(rootView: View) : RecyclerView.ViewHolder(
            rootView
    )
    {
        /**
         * Assumes the root of the row layout is a LinearLayout, and the cast throws if it is not.
         */
        val container: LinearLayout = itemView as LinearLayout
        val titleView: TextView = itemView.findViewById(
                R.id.option_title
        )
        val iconView: AppCompatImageView = itemView.findViewById(
                R.id.option_icon
        )
    }

    companion object Factory
    {
        // Shared with the instance created below
        private var items: ArrayList<ListItem> = arrayListOf()
        private var callback: OnOptionSelectedListener? = null

        // Overwrites the shared items and listener on every call, then returns a new sheet that
        // will use them.
        fun create(items: ArrayList<ListItem>, callback: OnOptionSelectedListener): SimpleOptionBottomSheet
        {
            this.items = items
            this.callback = callback

            return SimpleOptionBottomSheet()
        }
    }

    // An icon of -1 means the option has no icon
    data class ListItem(var id: Int, val icon: Int? = -1, val title: String)

    /**
     * Implemented by the caller of create. onOptionSelected runs when a row is tapped, before the
     * sheet is dismissed.
     */
    interface OnOptionSelectedListener
    {
        fun onOptionSelected(item: ListItem)
    }
}
