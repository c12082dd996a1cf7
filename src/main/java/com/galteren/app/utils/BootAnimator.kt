/*
 * Plays a one-shot boot animation. start picks one of eight animal images at random and, on the UI
 * thread, shrinks and shifts the animal view while fading in the overlay. Each show function
 * supplies only a drawable and a dp offset to animateAnimal, which does the shared work. The
 * callback fires when the overlay fade ends.
 */
package com.galteren.app.utils

import android.content.Context
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import com.galteren.app.R
import com.galteren.app.intDpToPx
import com.galteren.app.runOnUiThread

class BootAnimator(private val context: Context,
                   private val animalView: View?,
                   private val backdropView: ImageView?,
                   private val overlayView: View?,
                   private val animalImage: ImageView?,
                   private val callback: AnimationCallback) {
    
    /**
     * Negative x offsets move the animal left and negative y offsets move it up, relative to where
     * it stands.
     */
    private fun showCat() {
        val x = -context.intDpToPx(65).toFloat()
        val y = context.intDpToPx(15).toFloat()
        animateAnimal(R.mipmap.boot_cat, 0.27f, 0.27f, x, y)
    }
    
    private fun showCow() {
        val x = context.intDpToPx(61).toFloat()
        val y = context.intDpToPx(17).toFloat()
        animateAnimal(R.mipmap.boot_cow, 0.27f, 0.27f, x, y)
    }
    
    private fun showDog() {
        val x = -context.intDpToPx(42).toFloat()
        val y = context.intDpToPx(22).toFloat()
        animateAnimal(R.mipmap.boot_dog, 0.27f, 0.27f, x, y)
    }
    
    private fun showDragon() {
        val x = context.intDpToPx(53).toFloat()
        val y = context.intDpToPx(18).toFloat()
        animateAnimal(R.mipmap.boot_dragon, 0.27f, 0.27f, x, y)
    }
    
    private fun showMouse() {
        val x = -context.intDpToPx(56).toFloat()
        val y = context.intDpToPx(10).toFloat()
        animateAnimal(R.mipmap.boot_mouse, 0.27f, 0.27f, x, y)
    }
    
    private fun showPig() {
        val x = context.intDpToPx(72).toFloat()
        val y = -context.intDpToPx(4).toFloat()
        animateAnimal(R.mipmap.boot_pig, 0.27f, 0.27f, x, y)
    }
    
    private fun showRabbit() {
        val x = context.intDpToPx(40).toFloat()
        val y = context.intDpToPx(14).toFloat()
        animateAnimal(R.mipmap.boot_rabbit, 0.27f, 0.27f, x, y)
    }
    
    private fun showTiger() {
        val x = context.intDpToPx(66).toFloat()
        val y = context.intDpToPx(20).toFloat()
        animateAnimal(R.mipmap.boot_tiger, 0.27f, 0.27f, x, y)
    }
    
    private fun animateAnimal(imageRes: Int,
                              scaleX: Float,
                              scaleY: Float,
                              x: Float,
                              y: Float) {
        // Bails out when either view is missing or not attached to a window; then neither
        // animation starts and the callback is never called.
        if (backdropView == null || !backdropView.isAttachedToWindow) return
        if (animalView == null || !animalView.isAttachedToWindow) return
        animalImage?.setImageResource(imageRes)
        // Scale is absolute (0.27 of full size), but translation is added to the current offset
        // over 500 ms.
        animalView.animate()
            .scaleX(scaleX)
            .scaleY(scaleY)
            .translationXBy(x)
            .translationYBy(y)
            .setDuration(500)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
        // The fade starts 400 ms in and lasts 250 ms, ending around 650 ms, after the 500 ms move;
        // a null overlay means the callback never runs.
        overlayView?.animate()
            ?.alpha(1f)
            ?.setDuration(250)
            ?.setStartDelay(400)
            ?.setInterpolator(AccelerateDecelerateInterpolator())
            ?.withEndAction { callback.onAnimationFinished() }
            ?.start()
    }
    
    fun start() {
        // random() is in [0, 1), so ceil of it times 8 is 1 to 8, or 0 only for an exact zero; for
        // example, 0.3 gives 2.4, rounded up to 3, which shows the cat. Both 0 and 1 fall to the
        // dog branch.
        val animType = Math.ceil(Math.random() * 8).toInt()
        // View animations must be started on the UI thread.
        context.runOnUiThread {
            when (animType) {
                2 -> showPig()
                3 -> showCat()
                4 -> showMouse()
                5 -> showTiger()
                6 -> showCow()
                7 -> showRabbit()
                8 -> showDragon()
                else -> showDog()
            }
        }
    }
    
    
    interface AnimationCallback {
        fun onAnimationFinished()
    }
    
    companion object
}
