/*
 * A tappable text label that acts as an on/off switch. Its single TextView shows titleOn in the
 * enabled color or titleOff in the disabled color. A click flips the state through setState, which
 * repaints the label and gives a short vibration. setToggled changes the state without repainting
 * or vibrating, so updateAppearance must follow for the label to match. The label text stays empty
 * until updateAppearance first runs, because init only sets the color.
 */
package com.galteren.app.views

import android.content.Context
import android.os.Vibrator
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.floatDpToPx
import com.galteren.app.vibrateShort

class MiniSwitchView(context: Context, attributeSet: AttributeSet, i: Int) :
    LinearLayout(context, attributeSet, i) {

    /**
     * State of switch. False if off, true if on.
     */
    private var state = false

    /**
     * Title text to display depending on switched on/off state.
     */
    var titleOn: String = ""
    var titleOff: String = ""

    /**
     * Switch colors
     */
    var disabledTintColor: Int
    var enabledTintColor: Int


    /**
     * Switch item title text view.
     */
    private var titleView: TextView?

    /**
     * Initialize the view.
     */
    init {
        orientation = HORIZONTAL

        // The dark resource is used when Utils.usingTheme equals 43, and the light one otherwise.
        // The color is read only once here, so a later theme change does not update it.
        disabledTintColor = ContextCompat.getColor(
            context,
            if (Utils.usingTheme == 43)
                R.color.dark_topicIconHint
            else
                R.color.light_topicIconHint
        )

        enabledTintColor = ContextCompat.getColor(context, R.color.theme_yellow)


        titleView = TextView(context)
        titleView?.apply {
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT
            )
            gravity = Gravity.CENTER
            // Starts in the disabled color to match the initial state of false.
            setTextColor(disabledTintColor)
            setPadding(
                context.floatDpToPx(4f), 0,
                context.floatDpToPx(4f), 0
            )
            textSize = 16f
        }
        addView(titleView)

        setOnClickListener {
            onSwitchClicked(this, it)
        }
    }

    /**
     * Toggles the switch when clicked.
     */
    private fun onSwitchClicked(target: MiniSwitchView, view: View) {
        target.setState(!target.state)
    }

    /**
     * Update appearance of view based on switched on/off state.
     */
    fun updateAppearance() {
        if (state) {
            titleView?.setTextColor(enabledTintColor)
            titleView?.text = titleOn
        } else {
            titleView?.setTextColor(disabledTintColor)
            titleView?.text = titleOff
        }
    }

    /**
     * Set switch on/off state to <state>.
     */
    fun setState(state: Boolean) {
        // Every call vibrates, even when the new state equals the old one.
        this.state = state
        updateAppearance()
        (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrateShort()
    }

    /**
     * Sets the state only, with no repaint and no vibration.
     */
    fun setToggled(state: Boolean) {
        this.state = state
    }

}
