/*
 * Describes a settings row with a title and an optional summary, and builds its layout in a view
 * holder. The holder styles children tagged TITLE and SUMMARY once, at construction. bind stores
 * the position and listener and routes taps and long presses to onItemClick with
 * SettingsItem.clickId or longClickId. The holder never sets the text, so the caller fills both
 * views.
 */
package settings

import android.graphics.Color
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.R
import com.galteren.app.floatDpToPx

class TitleSummaryItem(
    id: Int,
    val title: String,
    val summary: String? = null,
    listener: ItemListener? = null
) : SettingsItem(id, listener) {
    
    class TitleSummaryViewHolder(itemView: LinearLayout) : RecyclerView.ViewHolder(itemView) {
        private val container = itemView
        private var listener: ItemListener? = null
        private var position: Int = -1
        
        /**
         * Both lookups are dereferenced in init, so the container needs children tagged TITLE and
         * SUMMARY before the holder is created.
         */
        val titleView = itemView.findViewWithTag<TextView>("TITLE")
        val summaryView = itemView.findViewWithTag<TextView>("SUMMARY")
        
        init {
            container.orientation = LinearLayout.VERTICAL
            
            // Set background
            val backgroundAttr = TypedValue()
            itemView.context.theme.resolveAttribute(
                R.attr.selectableItemBackground,
                backgroundAttr,
                true
            )
            // A zero resourceId means the attribute gave no drawable resource, so the container's
            // background is left as it is.
            if (backgroundAttr.resourceId != 0) {
                container.background = ContextCompat.getDrawable(itemView.context, backgroundAttr.resourceId)
            }
            
            // Make the row clickable and focusable
            container.isClickable = true
            container.isFocusable = true
            
            // Set layout params
            container.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            
            // Configure title view
            titleView.apply {
                textSize = 18f
                setTextColor(Color.parseColor("#FFFFFF"))
                // The title keeps 16dp of padding below it while the summary has none above, so
                // the gap between the two lines comes from the title.
                setPadding(
                    context.floatDpToPx(16f),
                    context.floatDpToPx(16f),
                    context.floatDpToPx(8f),
                    context.floatDpToPx(16f)
                )
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            
            // Configure summary view
            summaryView.apply {
                textSize = 16f
                setTextColor(Color.parseColor("#DDDDDD"))
                setPadding(
                    context.floatDpToPx(16f),
                    0,
                    context.floatDpToPx(8f),
                    context.floatDpToPx(16f)
                )
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
        }
        
        fun bind(position: Int, listener: ItemListener) {
            this.position = position
            this.listener = listener
            
            // Set click listener
            container.setOnClickListener {
                // A tap reports clickId with the position given to this bind; rebinding replaces
                // both handlers.
                this.listener?.onItemClick(position, SettingsItem.clickId, it)
            }
            
            // Set long click listener
            container.setOnLongClickListener {
                this.listener?.onItemClick(position, SettingsItem.longClickId, it)
                // Returning true marks the long press as consumed, so Android does not also
                // deliver a normal click for the same touch.
                true
            }
        }
    }
}
