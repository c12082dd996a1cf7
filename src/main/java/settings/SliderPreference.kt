package settings

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galteren.app.Utils
import com.galteren.app.floatDpToPx
import com.galteren.app.utils.AppSettings

/**
 * Settings row with a slider for a whole number from min to max, stored as an int under
 * preferenceKey; value is used while nothing is stored. The number beside the slider shows the
 * current value.
 */
class SliderPreference(
    id: Int,
    name: String,
    key: String,
    value: Int,
    min: Int,
    max: Int,
    listener: ItemListener? = null
) : SettingsItem(id, listener) {
    val preferenceKey = key
    val defaultValue = value
    val minValue = min
    val maxValue = max

    /**
     * Expects a TextView tagged INDICATOR and a SeekBar tagged SLIDER inside the item view.
     */
    class SliderViewHolder(itemView: LinearLayout) : RecyclerView.ViewHolder(itemView) {
        private val indicatorView: TextView = itemView.findViewWithTag("INDICATOR")
        private val sliderView: SeekBar = itemView.findViewWithTag("SLIDER")
        private var position = -1
        private var preferenceKey = ""
        private var minValue = 0
        private var callback: ItemListener? = null

        init {
            itemView.orientation = LinearLayout.HORIZONTAL
            itemView.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

            indicatorView.textSize = 18f
            indicatorView.setTextColor(if (Utils.usingTheme == 43) Color.WHITE else Color.BLACK)
            indicatorView.setPadding(itemView.context.floatDpToPx(16f), itemView.context.floatDpToPx(16f), itemView.context.floatDpToPx(8f), itemView.context.floatDpToPx(16f))

            // The slider takes the width the indicator leaves.
            sliderView.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT).apply {
                weight = 1f
                gravity = Gravity.CENTER_VERTICAL
            }
            sliderView.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    indicatorView.text = (progress + minValue).toString()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                // The value is stored once the finger is lifted, not on every step.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    val value = seekBar.progress + minValue
                    AppSettings.PrefsAccessor.editor.putInt(preferenceKey, value).apply()
                    callback?.onValueChanged(position, value)
                }
            })
        }

        fun bind(position: Int, preferenceKey: String, callback: ItemListener?, defaultValue: Int, minValue: Int, maxValue: Int) {
            this.position = position
            this.preferenceKey = preferenceKey
            this.callback = callback
            this.minValue = minValue
            // SeekBar counts from 0, so its range is shifted down by minValue.
            sliderView.max = maxValue - minValue
            val value = AppSettings.PrefsAccessor.prefs.getInt(preferenceKey, defaultValue)
            sliderView.progress = value - minValue
            indicatorView.text = value.toString()
        }
    }
}
