/*
 * Defines a plain text row for the settings list. The item keeps the string passed as name, the
 * holder styles a vertical LinearLayout around a TextView tagged TEXT, and bind records the
 * position and listener and forwards taps to onItemClick with SettingsItem.clickId.
 */
package settings

import android.graphics.Color
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.floatDpToPx

class TextItem: SettingsItem {

    val text: String

    constructor(id: Int, name: String, listener: ItemListener? = null): super(id, listener) {
        this.text = name
    }

    class TextItemHolder(itemView: LinearLayout): RecyclerView.ViewHolder(itemView) {

        val textView: TextView = itemView.findViewWithTag("TEXT")
        private var position = -1
        private var callback: ItemListener? = null

        init {
            itemView.orientation = LinearLayout.VERTICAL
            itemView.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

            textView.textSize = 12f
            textView.setTextColor(Color.parseColor("#FFFFFF"))
            // No top padding and 8dp below, with 16dp on both sides.
            textView.setPadding(textView.context.floatDpToPx(16f), textView.context.floatDpToPx(0f), textView.context.floatDpToPx(16f), textView.context.floatDpToPx(8f))
            textView.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }

        fun bind(position: Int, listener: ItemListener?) {
            this.position = position
            this.callback = listener

            // The callback field is read at tap time, so binding with a null listener leaves taps
            // doing nothing.
            this.itemView?.setOnClickListener {
                callback?.onItemClick(position, SettingsItem.clickId, it)
            }
        }
    }
}
