/*
 * Models a section header row for the settings list, holding an id and its title text, with a view
 * holder that styles a plain TextView for it. The holder applies padding, full-width layout params
 * and a background color once, when it is created; it never sets the text itself.
 */
package settings

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.Utils
import com.galteren.app.floatDpToPx

class HeaderItem(
    id: Int,
    name: String
) : SettingsItem(id) {
    val title = name
    
    class HeaderViewHolder(itemView: TextView) : RecyclerView.ViewHolder(itemView) {
        val headerView = itemView
        
        init {
            // Padding is 16dp at the start and 8dp on the other three sides. The color comes from
            // Utils.usingTheme, which is read only here, so holders created earlier keep their
            // color after a theme change.
            headerView.apply {
                setPadding(
                    headerView.context.floatDpToPx(16f),
                    headerView.context.floatDpToPx(8f),
                    headerView.context.floatDpToPx(8f),
                    headerView.context.floatDpToPx(8f)
                )
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                
                // Set background based on theme
                if (Utils.usingTheme == 43) {
                    setBackgroundColor(Color.parseColor("#191919"))
                } else {
                    setBackgroundColor(Color.parseColor("#E0E0E0"))
                }
            }
        }
    }
}
