/*
 * A settings row that lets the user pick one app from the list returned by queryCustomTabPackages
 * and stores that app's package name as a string under preferenceKey. Each bind builds a list of
 * app labels and a list of package names, shows the label of the stored choice (or of the first
 * candidate) as the summary, and prepares a single-choice dialog that opens when the row is
 * tapped. Picking an entry saves its package name and updates the summary. The init block only
 * sets the row's layout, background and text styling.
 */
package settings

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.floatDpToPx
import com.galteren.app.queryCustomTabPackages
import com.galteren.app.showToastSafely
import com.galteren.app.utils.AppSettings

/**
 * defaultValue is used only by getValue; the view holder reads the same key with an empty-string
 * default instead.
 */
class BrowserPreference(uniqueIDInput: Int, val title: String, val preferenceKey: String, val defaultValue: String? = null, listenerInput: SettingsItem.ItemListener? = null) : SettingsItem(uniqueIDInput, listenerInput) {
    /** The stored package name, or defaultValue when none is stored. */
    fun getValue(): String? = AppSettings.getPrefs().getString(preferenceKey, defaultValue)

    /**
     * The row must already contain TextViews tagged TITLE and SUMMARY, because they are looked up
     * by tag when the holder is constructed.
     */
    class BrowserPreferenceViewHolder(itemView: LinearLayout) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewWithTag<TextView>("TITLE")
        val summaryView: TextView = itemView.findViewWithTag<TextView>("SUMMARY")
        private var position = -1
        private var listener: SettingsItem.ItemListener? = null

        // The candidate apps are queried again on every bind, so the dialog lists the apps present
        // at bind time, not at tap time.
        fun bind(position: Int, context: Context, title: String, preferenceKey: String, listener: SettingsItem.ItemListener) {
            this.position = position
            this.listener = listener
            val info = context.queryCustomTabPackages()
            val pref = AppSettings.PrefsAccessor.prefs
            // The empty default makes a missing key read as "", which the isEmpty checks below
            // treat as "nothing chosen".
            val value = pref.getString(preferenceKey, "")!!
            val desc: MutableList<CharSequence> = ArrayList()
            val packages: MutableList<String> = ArrayList()
            var prefIndex = 0
            // desc and packages are filled in the same order as info, so index i in either list,
            // and in the dialog, refers to info[i].
            info.forEachIndexed { index, str ->
                val pm = context.packageManager
                val label = pm.getApplicationLabel(str.activityInfo.applicationInfo)
                desc.add(label)
                if (str.activityInfo.packageName == value) summaryView.setText(label)
                packages.add(str.activityInfo.packageName)
            }
            if (value.isEmpty() || value !in packages) {
                // With nothing stored, or a stored package no longer listed, the first candidate
                // is shown, which matches the item checked by default (prefIndex 0).
                if (desc.isNotEmpty()) summaryView.setText(desc[0])
                else {
                    summaryView.text = "未設定"
                }
            }
            var fallbackPackage: CharSequence = ""
            if (info.isNotEmpty()) fallbackPackage = info[0].activityInfo.packageName
            // Example: with value "b" and packages [a, b], defaultPackage is b; if "b" is no
            // longer listed, it falls back to info[0]'s package, or to "" when nothing was found.
            val defaultPackage =  if (value.isNotEmpty() && packages.indexOf(value) >= 0) value else fallbackPackage
            val dialogBuilder = AlertDialog.Builder(context, AppController.dialogStyle)
            // A stored value that is no longer listed resolves to the first package, so indexOf
            // gives 0 and the dialog checks the first entry, matching the summary chosen above.
            if (value.isNotEmpty()) prefIndex =  packages.indexOf(defaultPackage)
            dialogBuilder.setTitle(title)
            // The click position indexes info directly; this works only because desc was built
            // from info in the same order.
            dialogBuilder.setSingleChoiceItems(desc.toTypedArray(), prefIndex) { dialog, position ->
                val editor = AppSettings.PrefsAccessor.editor
                // apply() saves in the background, so the new summary is set without waiting for
                // the write.
                editor.putString(preferenceKey, info[position].activityInfo.packageName).apply()
                summaryView.text = desc[position]
                dialog.dismiss()
            }
            // The dialog is created once per bind, and every tap on the row shows that same
            // instance.
            val dialog = dialogBuilder.create()
            itemView.setOnClickListener {
                // With no candidate apps, no dialog is shown and a toast is displayed instead.
                if (info.isNotEmpty()) {
                    dialog.show()
                } else {
                    context.showToastSafely("未找到任何合適的應用程式")
                }
            }
        }

        init {
            itemView.orientation = LinearLayout.VERTICAL
            val typedValue = TypedValue()
            itemView.context.theme.resolveAttribute(R.attr.selectableItemBackground, typedValue, true)
            // A resourceId of 0 means the theme attribute did not resolve to a resource, so the
            // default background is kept.
            if (typedValue.resourceId != 0) {
                itemView.background = ContextCompat.getDrawable(itemView.context, typedValue.resourceId)
            }
            itemView.isClickable = true
            itemView.isFocusable = true
            val layoutparams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            itemView.layoutParams = layoutparams
            titleView.setTextSize(18F)
            titleView.setTextColor(Color.parseColor("#FFFFFF"))
            // The title has no bottom padding and the summary no top padding, so the two lines sit
            // together inside the row's 16dp outer padding.
            titleView.setPadding(
                titleView.context.floatDpToPx(16F),
                titleView.context.floatDpToPx(16F),
                titleView.context.floatDpToPx(8F),
                0
            )
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            titleView.layoutParams = layoutParams
            summaryView.setTextSize(14F)
            summaryView.setTextColor(Color.parseColor("#DDDDDD"))
            summaryView.setPadding(
                summaryView.context.floatDpToPx(16F),
                0,
                summaryView.context.floatDpToPx(8F),
                summaryView.context.floatDpToPx(16F)
            )
            val layoutParams2 = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            summaryView.layoutParams = layoutParams2
        }
    }
}
