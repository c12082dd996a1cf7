/*
 * Presents a settings row for choosing one key of AppConfig.baseUrls, written to preferences under
 * preferenceKey. getValue on the item reads that key and returns the baseUrls entry for it, or
 * null if nothing is stored. The holder lays out a vertical LinearLayout with TextViews tagged
 * TITLE and SUMMARY. bind shows the entry for the stored key as the summary and lists every
 * baseUrls key in a single-choice dialog that a tap opens. Selecting a row saves its key, updates
 * the summary, calls onValueChanged with the key and dismisses the dialog.
 */
package settings

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.AppConfig
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.floatDpToPx
import com.galteren.app.utils.AppSettings

class MapChoiceItem: SettingsItem {

    val title: String
    val subtitle: String?
    val preferenceKey: String

    constructor(id: Int, title: String, preferenceKey: String, subtitle: String? = null, listener: ItemListener? = null): super(id, listener) {
        this.title = title
        this.subtitle = subtitle
        this.preferenceKey = preferenceKey
    }

    /** What the stored key maps to, or null when no key is stored. */
    fun getValue(): String? = AppSettings.getPrefs().getString(preferenceKey, null)?.let { AppConfig.baseUrls!![it] }

    class MapChoiceHolder(itemView: LinearLayout): RecyclerView.ViewHolder(itemView) {

        val titleView: TextView = itemView.findViewWithTag("TITLE")
        /**
         * Both tagged children must exist in itemView because these fields are declared non-null.
         */
        val summaryView: TextView = itemView.findViewWithTag("SUMMARY")
        private var position = -1
        private var callback: ItemListener? = null

        init {
            itemView.orientation = LinearLayout.VERTICAL

            val tv = TypedValue()
            itemView.context.theme.resolveAttribute(R.attr.selectableItemBackground, tv, true)
            // Only a resolved resource id is applied; otherwise the layout keeps its existing
            // background.
            if (tv.resourceId != 0) {
                itemView.background = ContextCompat.getDrawable(itemView.context, tv.resourceId)
            }

            itemView.isClickable = true
            itemView.isFocusable = true
            itemView.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

            titleView.textSize = 18f
            titleView.setTextColor(Color.parseColor("#FFFFFF"))
            titleView.setPadding(titleView.context.floatDpToPx(16f), titleView.context.floatDpToPx(16f), titleView.context.floatDpToPx(8f), 0)
            titleView.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

            summaryView.textSize = 14f
            summaryView.setTextColor(Color.parseColor("#DDDDDD"))
            summaryView.setPadding(summaryView.context.floatDpToPx(16f), 0, summaryView.context.floatDpToPx(8f), summaryView.context.floatDpToPx(16f))
            summaryView.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }

        fun bind(position: Int, context: Context, title: String, preferenceKey: String, callback: ItemListener) {
            this.position = position
            this.callback = callback

            // The empty default means no key is stored, which keeps row 0 preselected below.
            val location = AppSettings.getPrefs().getString(preferenceKey, "")!!
            summaryView?.text = AppConfig.baseUrls!![location]

            val map: Map<String, String> = AppConfig.baseUrls!!

            val itemArray: Array<String> = map.keys.toTypedArray()
            var selectedIdx = 0
            // indexOf walks the same key set that fills itemArray, so it yields the displayed row:
            // "y" stored among keys [x, y] gives 1, while a key no longer in baseUrls gives -1 and
            // no row starts checked.
            if (location.isNotEmpty()) {
                selectedIdx = map.keys.indexOf(location)
            }
            val builder = AlertDialog.Builder(context, AppController.dialogStyle)
            builder.setTitle(title)
            builder.setSingleChoiceItems(itemArray, selectedIdx
            ) { dialog, idx ->
                AppSettings.edit2().putString(preferenceKey, itemArray[idx]).apply()
                summaryView?.text = AppConfig.baseUrls!![itemArray[idx]]
                // The listener gets the chosen key and the position saved by the latest bind, read
                // when the row is picked.
                this.callback?.onValueChanged(this.position, itemArray[idx])
                dialog.dismiss()
            }
            // Each bind builds a new dialog and replaces the click listener, so the preselection
            // comes from the value stored at bind time.
            val dlg = builder.create()

            itemView.setOnClickListener {
                // Unlike the category row, a tap here reports nothing to the listener; only a
                // selection does.
                dlg.show()
            }
        }
    }
}
