/*
 * Describes a settings row with an icon, a title and a badge, and builds that row's layout in a
 * view holder. The holder styles child views it finds by tag once, during construction. bind then
 * stores the position and listener and attaches a click handler that reports SettingsItem.clickId.
 * The holder never reads title or iconRes, so the caller fills the icon and title views.
 */
package settings

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.R
import com.galteren.app.floatDpToPx
import com.galteren.app.intDpToPx

class IconBadgeItem(
    id: Int,
    val title: String,
    val iconRes: Int,
    listener: ItemListener? = null,
    val showBadge: Boolean = false
) : SettingsItem(id, listener) {
    
    class IconBadgeViewHolder(itemView: LinearLayout) : RecyclerView.ViewHolder(itemView) {
        private val container = itemView
        private var listener: ItemListener? = null
        /**
         * Stays -1 until bind is first called.
         */
        private var position: Int = -1
        
        /**
         * The container must already hold children tagged ICON, TITLE and BADGE; init dereferences
         * each lookup, so a missing tag fails when the holder is built.
         */
        val iconView = itemView.findViewWithTag<ImageView>("ICON")
        val titleView = itemView.findViewWithTag<TextView>("TITLE")
        val badgeView = itemView.findViewWithTag<TextView>("BADGE")
        
        init {
            container.orientation = LinearLayout.HORIZONTAL
            
            // Set background
            val backgroundAttr = TypedValue()
            itemView.context.theme.resolveAttribute(
                R.attr.selectableItemBackground,
                backgroundAttr,
                true
            )
            // A resourceId of 0 means the theme attribute gave no resource, so the container keeps
            // whatever background it already had.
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
            
            // Configure icon view
            val iconSize = iconView.context.intDpToPx(24)
            iconView.layoutParams = LinearLayout.LayoutParams(
                iconSize,
                iconSize
            ).apply {
                gravity = Gravity.CENTER
                setMargins(iconView.context.intDpToPx(16), 0, 0, 0)
            }
            
            // Configure title view
            titleView.apply {
                textSize = 18f
                setTextColor(Color.parseColor("#FFFFFF"))
                setPadding(
                    context.floatDpToPx(16f),
                    context.floatDpToPx(16f),
                    context.floatDpToPx(8f),
                    context.floatDpToPx(16f)
                )
                // Zero width with weight 1 gives the title all the space left after the icon and
                // badge, which keeps the badge at the row's end.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    weight = 1f
                }
            }
            
            // Configure badge view
            val badgeBackground = ContextCompat.getDrawable(badgeView.context, R.drawable.bg_preference_with_icon_badge)
            badgeView.apply {
                // The badge text and colors are fixed here and are the same for every row built
                // with this holder.
                text = "NEW"
                textSize = 12f
                setTextColor(Color.parseColor("#000000"))
                setPadding(
                    context.floatDpToPx(6f),
                    context.floatDpToPx(2f),
                    context.floatDpToPx(6f),
                    context.floatDpToPx(2f)
                )
                background = badgeBackground
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, badgeView.context.floatDpToPx(16f), 0)
                    gravity = Gravity.CENTER
                }
            }
        }
        
        fun bind(position: Int, listener: ItemListener) {
            this.position = position
            this.listener = listener
            
            // Set click listener
            container.setOnClickListener {
                // The lambda reports the position passed to this bind call, and rebinding replaces
                // the handler with the new position. The listener is read from the field at click
                // time.
                this.listener?.onItemClick(position, SettingsItem.clickId, it)
            }
        }
    }
}
