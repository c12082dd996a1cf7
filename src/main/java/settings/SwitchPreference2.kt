/*
 * A settings row whose Switch mirrors a boolean preference and can be turned off by other boolean
 * preferences it depends on. bind saves the key, callback, default, persistence flag and
 * dependency keys in the holder, then calls refreshState, which reads the preferences to set
 * whether the switch is enabled and whether it is checked. A checked change is handled only when
 * it comes from a press or from a row tap; onValueChanged then saves the value (unless skipPersist
 * is set), tells the callback the bound index, and calls refreshState again. Other checked
 * changes, such as those made inside refreshState, are ignored unless the switch is pressed or a
 * row tap has set userToggled.
 */
package settings

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.R
import com.galteren.app.floatDpToPx
import com.galteren.app.intDpToPx
import com.galteren.app.Utils
import com.galteren.app.utils.AppSettings

/**
 * defaultValue is nullable; a null default that reaches the holder's bind is treated as false.
 */
class SwitchPreference2(
    id: Int,
    name: String,
    key: String,
    val defaultValue: Boolean? = false,
    val defaultIndex: Int? = -1,
    listener: SettingsItem.ItemListener? = null,
    val forceNotify: Boolean = false,
    val dependencyKeys: Array<String>? = null
) : SettingsItem(id, listener) {
    val title = name
    val preferenceKey = key

    class SwitchPreferenceViewHolder(itemView: LinearLayout) : RecyclerView.ViewHolder(itemView) {
        /**
         * This is the same view as itemView, typed as LinearLayout so bind can attach the row-wide
         * click listener.
         */
        private val itemLayout = itemView as LinearLayout
        val iconView: ImageView = itemView.findViewWithTag<ImageView>("ICON")
        val titleView: TextView = itemView.findViewWithTag<TextView>("TITLE")
        private val switchView: Switch = itemView.findViewWithTag<Switch>("SWITCH")
        private var index = -1
        private var preferenceKey = ""
        private var defaultChecked = false
        private var callback: SettingsItem.ItemListener? = null
        /**
         * When true, a change only reaches the callback, and refreshState then rereads the stored
         * value, not the new one.
         */
        private var skipPersist = false
        private var dependencies: Array<String>? = null
        /**
         * Set by a row tap so that the switch.toggle() that follows counts as a user change even
         * though the switch itself is not pressed.
         */
        private var userToggled = false

        init {
            itemView.orientation = LinearLayout.HORIZONTAL
            val typedValue = TypedValue()
            itemView.context.theme.resolveAttribute(R.attr.selectableItemBackground, typedValue, true)
            if (typedValue.resourceId != 0) {
                itemView.background = ContextCompat.getDrawable(itemView.context, typedValue.resourceId)
            }
            itemView.isClickable = true
            itemView.isFocusable = true
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            itemView.layoutParams = layoutParams

            // Fixed 24dp square icon with a 16dp left margin, centred vertically in the horizontal
            // row.
            val iconWidth = iconView.context.intDpToPx(24)
            val iconHeight = iconView.context.intDpToPx(24)
            val iconLayoutParams = LinearLayout.LayoutParams(iconWidth, iconHeight)
            iconLayoutParams.gravity = Gravity.CENTER
            iconLayoutParams.setMargins(iconView.context.intDpToPx(16), 0, 0, 0)
            iconLayoutParams.weight = 0F
            iconView.layoutParams = iconLayoutParams

            titleView.setTextSize(18F)
            titleView.setTextColor(Color.parseColor("#FFFFFF"))
            titleView.setPadding(
                titleView.context.floatDpToPx(16F),
                titleView.context.floatDpToPx(16F),
                titleView.context.floatDpToPx(8F),
                titleView.context.floatDpToPx(16F)
            )

            val titleLayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Weight 1 with weight 0 on the icon and the switch lets the title take all the width
            // left between them.
            titleLayoutParams.weight = 1F
            titleView.layoutParams = titleLayoutParams

            val switchLayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            switchView.setPadding(0, 0, switchView.context.intDpToPx(16), 0)
            switchLayoutParams.weight = 0F

            // The listener is set once here and survives rebinding, because it reads the holder's
            // current fields rather than values captured at bind time.
            switchView.setOnCheckedChangeListener { _, isChecked ->
                if (switchView.isPressed || userToggled) {
                    // userToggled is cleared before handling the change, so the isChecked
                    // assignment in refreshState is not mistaken for another row tap.
                    userToggled = false
                    onValueChanged(isChecked)
                }
            }
        }

        fun bind(index: Int, preferenceKey: String, callback: SettingsItem.ItemListener?, defaultChecked: Boolean?, skipPersist: Boolean, dependencies: Array<String>?) {
            this.index = index
            this.preferenceKey = preferenceKey
            this.callback = callback
            // A null default becomes false, so refreshState always has a non-null fallback when
            // the key is missing.
            this.defaultChecked = defaultChecked ?: false
            this.skipPersist = skipPersist
            this.dependencies = dependencies
            refreshState()
            // A disabled switch ignores row taps, so an unmet dependency blocks changes from both
            // the row and the switch.
            itemLayout.setOnClickListener {
                if (switchView.isEnabled) {
                    userToggled = true
                    switchView.toggle()
                }
            }
        }

        /**
         * The value is saved before refreshState runs, so the reread sees the new value; the
         * callback runs in between and sees the value already saved.
         */
        private fun onValueChanged(newValue: Boolean) {
            if (!skipPersist) {
                // apply() updates the in-memory preferences at once, which is why the getBoolean
                // call in refreshState immediately returns newValue.
                AppSettings.PrefsAccessor.editor.putBoolean(preferenceKey, newValue).apply()
            }
            callback?.onValueChanged(index, newValue)
            refreshState()
        }

        private fun refreshState() {
            if (!dependencies.isNullOrEmpty()) {
                val deps = dependencies!!
                // The switch is usable only when every dependency preference is on
                val allEnabled = deps.map { depKey ->
                    if (AppSettings.PrefsAccessor.prefs.getBoolean(depKey, false)) 1 else 0
                }.reduce { acc, value -> acc + value }
                // Example: with dependency keys [a, b], a true and b false (or missing), the sum
                // is 1, which is less than 2, so the title turns gray and the switch is disabled.
                if (allEnabled == deps.size) {
                    // The title is white when Utils.usingTheme is 43 and black otherwise.
                    titleView.setTextColor(if (Utils.usingTheme == 43) Color.WHITE else Color.BLACK)
                    switchView.isEnabled = true
                } else {
                    titleView.setTextColor(Color.GRAY)
                    switchView.isEnabled = false
                }
            } else {
                titleView.setTextColor(if (Utils.usingTheme == 43) Color.WHITE else Color.BLACK)
                switchView.isEnabled = true
            }
            // defaultChecked is used only when preferenceKey has no stored value, and the checked
            // state is applied whether or not the switch is enabled.
            val currentChecked = AppSettings.PrefsAccessor.prefs.getBoolean(preferenceKey, defaultChecked)
            switchView.isChecked = currentChecked
        }
    }
}
