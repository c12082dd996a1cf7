/*
 * A full-size overlay, hidden until triggered, that gives seek feedback: three arrow icons light
 * up one after another and a hint text fades in and out, then the view hides itself. Every
 * constructor sets the view to GONE with match-parent params and builds its children in
 * structElement. triggerLeft and triggerRight each reset alpha, rotate the arrows for their
 * direction, make the view visible and start the animations. The arrows are read lazily from the
 * container and cached in arrowList, so getArrows must first run after structElement has added
 * them.
 */
package com.galteren.pip_player.View

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.galteren.app.R
import com.galteren.pip_player.Utils

class DoubleTapEffectView : RelativeLayout {
    constructor(context: Context): super(context) {
        this.visibility = View.GONE
        this.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        structElement()
    }

    constructor(context: Context, attributeSet: AttributeSet): super(context, attributeSet) {
        this.visibility = View.GONE
        this.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        structElement()
    }

    constructor(context: Context, attributeSet: AttributeSet, int: Int): super(context, attributeSet,  int) {
        this.visibility = View.GONE
        this.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        structElement()
    }

    private var arrowContainer: RelativeLayout? = null
    private var hintsText: TextView? = null
    private var arrowList: ArrayList<ImageView>? = null

    /**
     * The list is built only on the first call and then reused, so whatever the container holds at
     * that moment stays the arrow set for the life of the view.
     */
    private fun getArrows(): List<ImageView> {
        if (arrowList != null) {
            return arrowList!!
        }
        arrowList = arrayListOf()

        arrowContainer?.let {
            // Collect the arrow images from the container
            for (i in 0 until it.childCount) {
                val child = it.getChildAt(i)
                // Only ImageView children are taken; structElement puts exactly the three arrow
                // images into the container.
                if (child is ImageView) {
                    arrowList!!.add(child)
                }
            }
        }

        return arrowList!!
    }

    private fun resetAlpha() {
        /*
         Reset alpha to hidden
         */
        hintsText?.alpha = 0f
        // Starting every animation from zero alpha lets a repeated tap replay the effect from
        // hidden instead of from a half-faded state.
        getArrows().forEach { it.alpha = 0f }
    }

    private fun setForLeft() {
        // The play icon points right by default; turning it 180 degrees makes it point left for
        // the rewind side.
        getArrows().forEach { it.rotation = 180f }
    }

    private fun setForRight() {
        getArrows().forEach { it.rotation = 0f }
    }

    private fun structElement() {
        /*
         Init component
         */
        val arrowContainerVal = RelativeLayout(context)
        arrowContainer = arrowContainerVal

        val hintsTextVal = TextView(context)
        hintsText = hintsTextVal

        this.addView(arrowContainerVal)
        this.addView(hintsTextVal)

        // Each arrow is 24dp square with a left margin of 16 times its index, so they sit at 0, 16
        // and 32dp and overlap by 8dp in a row.
        for(index in 0 until 3) {
            val arrow = ImageView(context)
            arrow.setImageResource(R.drawable.ic_play)

            val layoutLp = RelativeLayout.LayoutParams(Utils.dip(arrow.context, 24), Utils.dip(arrow.context,  24))
            layoutLp.setMargins(Utils.dip(arrow.context, 16 * index), 0, 0, 0)
            arrow.layoutParams = layoutLp
            arrowContainerVal.addView(arrow)
        }

        // The cast works because addView gave the container RelativeLayout params; -1 is the value
        // RelativeLayout treats as true for a rule, and the 36dp top padding drops the arrows
        // below the centred text.
        var lp = arrowContainerVal.layoutParams as RelativeLayout.LayoutParams
        lp.addRule(CENTER_IN_PARENT, -1)
        arrowContainerVal.setPadding(0, Utils.dip(context, 36), 0, 0)
        arrowContainerVal.layoutParams = lp

        lp = hintsTextVal.layoutParams as RelativeLayout.LayoutParams
        lp.addRule(CENTER_IN_PARENT, -1)
        hintsTextVal.layoutParams = lp
    }

    fun triggerLeft() {
        /*
         Show left effect
         */
        hintsText?.text = "回帶 10 秒"
        resetAlpha()
        setForLeft()

        // The view must be visible before the animators run, or none of the fades would be seen.
        this.visibility = View.VISIBLE

        getArrows()?.let {
            // Reversed order lights the rightmost arrow first, with delays of 0, 50 and 100ms, so
            // the sweep runs leftward; each arrow fades in over 250ms and out over 250ms, so the
            // last one is dark by 600ms.
            for ((index, view) in it.reversed().withIndex()) {
                view.animate()
                    .alpha(1f)
                    .setDuration(250)
                    .setStartDelay((index * 50).toLong())
                    .withEndAction {
                        view.animate()
                            .alpha(0f)
                            .setDuration(250)
                            .setStartDelay(0)
                            .start()
                    }
            }
        }

        // The text fades in over 250ms, waits 150ms and fades out over 250ms, ending at 650ms,
        // after every arrow is dark; only then is the view set back to GONE.
        hintsText!!.animate()
            .alpha(1f)
            .setDuration(250)
            .withEndAction {
                hintsText!!.animate()
                    .alpha(0f)
                    .setDuration(250)
                    .setStartDelay(150)
                    .withEndAction {
                        this.visibility = View.GONE
                    }
            }
        }

    fun triggerRight() {
        /*
         Show Right effect
         */
        hintsText?.text = "快進 10 秒"
        resetAlpha()
        setForRight()

        this.visibility = View.VISIBLE

        getArrows()?.let {
            // Forward order gives the first arrow no delay, so the sweep runs rightward, matching
            // the unrotated icons.
            for ((index, view) in it.withIndex()) {
                view.animate()
                    .alpha(1f)
                    .setDuration(250)
                    .setStartDelay((index * 50).toLong())
                    .withEndAction {
                        view.animate()
                            .alpha(0f)
                            .setDuration(250)
                            .setStartDelay(0)
                            .start()
                    }
            }
        }

        hintsText!!.animate()
            .alpha(1f)
            .setDuration(250)
            .withEndAction {
                hintsText!!.animate()
                    .alpha(0f)
                    .setDuration(250)
                    .setStartDelay(150)
                    .withEndAction {
                        this.visibility = View.GONE
                    }
            }
    }
}
