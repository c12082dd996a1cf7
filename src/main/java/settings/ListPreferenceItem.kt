/*
 * Describes a settings row that picks one string from a resource-backed list and shows the chosen
 * entry as its summary. bind loads the entry and value arrays and builds a single-choice
 * AlertDialog. It then wires a row click to notify the listener and show that dialog. Choosing an
 * item writes the matching value to AppSettings under the preference key, updates the summary,
 * reports onValueChanged and closes the dialog. Entries and values are paired by index, so both
 * arrays must have the same length and order.
 */
package settings

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.floatDpToPx
import com.galteren.app.utils.AppSettings

class ListPreferenceItem(
    id: Int,
    val title: String,
    val preferenceKey: String,
    val entriesRes: Int,
    val valuesRes: Int,
    val defaultValue: String,
    val summary: String? = null,
    listener: ItemListener? = null
) : SettingsItem(id, listener) {
    
    class ListPreferenceViewHolder(itemView: LinearLayout) : RecyclerView.ViewHolder(itemView) {
        private val container = itemView
        private var listener: ItemListener? = null
        /**
         * Read by onValueSelected when it reports a change; -1 until bind runs.
         */
        private var position: Int = -1
        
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
            // A zero resourceId means the attribute gave no drawable resource, so the default
            // background is kept.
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
                // The title has no bottom padding and the summary has no top padding, so the two
                // lines sit together as one block.
                setPadding(
                    context.floatDpToPx(16f),
                    context.floatDpToPx(16f),
                    context.floatDpToPx(8f),
                    0
                )
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            
            // Configure summary view
            summaryView.apply {
                textSize = 14f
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
        
        fun bind(
            position: Int, 
            context: Context, 
            title: String, 
            preferenceKey: String, 
            entriesRes: Int, 
            valuesRes: Int, 
            defaultValue: String, 
            listener: ItemListener
        ) {
            this.position = position
            this.listener = listener
            
            // Get entries and values from resources
            val entries = context.resources.getStringArray(entriesRes)
            val values = context.resources.getStringArray(valuesRes)
            
            // Preselects the index of defaultValue in values, or 0 when it is absent. With values
            // a, b, c and defaultValue b the dialog starts on 1; with x it starts on 0.
            val currentValue = values.indexOf(defaultValue).takeIf { it != -1 } ?: 0
            
            // Set up dialog for selection
            val dialogBuilder = AlertDialog.Builder(context, AppController.dialogStyle)
            dialogBuilder.setTitle(title)
            dialogBuilder.setSingleChoiceItems(
                entries,
                currentValue
            ) { dialog, which ->
                onValueSelected(
                    preferenceKey, 
                    values, 
                    this@ListPreferenceViewHolder, 
                    entries, 
                    dialog, 
                    which
                )
            }
            
            // Only the click handler keeps this dialog, so every tap shows the same instance until
            // the next bind.
            val dialog = dialogBuilder.create()
            
            // Set click listener
            container.setOnClickListener {
                onItemClick(position, dialog, it)
            }
            
            // Show the entry of the current value as summary
            summaryView.text = entries[currentValue]
        }
        
        /**
         * Takes the holder explicitly and reads its listener and position fields when the choice
         * is made, so a later bind on this holder changes who is notified.
         */
        private fun onValueSelected(
            preferenceKey: String, 
            values: Array<String>, 
            viewHolder: ListPreferenceViewHolder, 
            entries: Array<String>, 
            dialog: DialogInterface, 
            which: Int
        ) {
            // Update preference
            AppSettings.edit().apply {
                // The stored value is the raw value, not the displayed entry, and which indexes
                // both arrays: which 2 stores values[2] and shows entries[2].
                putString(preferenceKey, values[which])
                apply()
            }
            
            // Update summary
            viewHolder.summaryView.text = entries[which]
            
            // Notify listener
            viewHolder.listener?.onValueChanged(viewHolder.position, values[which])
            
            // Dismiss dialog
            dialog.dismiss()
        }
        
        /**
         * Reports SettingsItem.clickId before showing the dialog; with a null listener only the
         * notification is skipped, and the dialog still opens.
         */
        private fun onItemClick(
            position: Int, 
            dialog: AlertDialog, 
            view: View
        ) {
            // Notify listener
            listener?.onItemClick(position, SettingsItem.clickId, view)
            
            // Show dialog
            dialog.show()
        }
    }
}
