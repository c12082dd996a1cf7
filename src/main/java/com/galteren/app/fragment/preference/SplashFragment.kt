/*
 * Plays a full-screen bouncing-logo animation. onCreateView wraps a BouncingLogoView in a
 * FrameLayout and starts it invisible. onViewCreated hides the toolbar, enters fullscreen, passes
 * the display refresh rate to the view and fades it in after 250 ms; onDestroyView leaves
 * fullscreen again. The view turns the logo's black pixels into a white mask, then scales and
 * rotates it. On each onDraw it moves the logo speed pixels per axis, reverses and picks a random
 * tint at an edge, and schedules its own next redraw.
 */
package com.galteren.app.fragment.preference

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.createBitmap
import androidx.core.graphics.drawable.toBitmap
import androidx.core.graphics.toColorInt
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.views.ToolbarFragment

class SplashFragment : ToolbarFragment() {

    private lateinit var rootView: FrameLayout

    private lateinit var canvas: BouncingLogoView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = FrameLayout(requireContext())
        canvas = BouncingLogoView(requireContext())
        // The two -1 values are MATCH_PARENT for width and height, so the view fills the frame.
        rootView.addView(canvas, -1, -1)
        // Starting at zero alpha gives fadeInCanvas something to fade from.
        canvas.alpha = 0.0f
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Utils.quitFullscreen(activity)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolbarVisible(false)
        Utils.proceedFullscreen(activity)
        val windowManager =
            requireActivity().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The refresh rate is given in frames per second, so 60.0 becomes 60.
        canvas.setFrameDelay(windowManager.defaultDisplay.refreshRate.toLong())
        Handler(Looper.getMainLooper()).postDelayed(
            { fadeInCanvas() },
            250L
        )
    }

    private fun fadeInCanvas() {
        canvas.animate().alpha(1.0f)
            .setDuration(250L).start()
    }


    private class BouncingLogoView(context: Context)
        : View(context) {

        private lateinit var trimmedBitmap: Bitmap
        private val paint: Paint = Paint()
        /**
         * x and y are the logo's top-left corner in pixels, and dx and dy hold the direction on
         * each axis as +1 or -1.
         */
        private var x: Float = 100f
        private var y: Float = 100f
        private var dy: Int = 1
        private var dx: Int = 1
        /**
         * The step in pixels per frame on each axis; each tap adds 0.1, so 2.0 becomes 2.1.
         */
        private var speed: Double = 2.0
        private var frameDelay: Long = 60L
        private val colors = listOf(
            0xfff44336.toInt(),
            0xffe91e63.toInt(),
            0xff9c27b0.toInt(),
            0xff673ab7.toInt(),
            0xff3f51b5.toInt(),
            0xff2196f3.toInt(),
            0xff03a9f4.toInt(),
            0xff00bcd4.toInt(),
            0xff009688.toInt(),
            0xff4caf50.toInt(),
            0xff8bc34a.toInt(),
            0xffcddc39.toInt(),
            0xffffeb3b.toInt(),
            0xffffc107.toInt(),
            0xffff9800.toInt(),
            0xffff5722.toInt()
        )

        init {
            val bitmap: Bitmap? = ResourcesCompat.getDrawable(
                context.resources,
                R.mipmap.ic_logo_right_corner_512,
                null
            )?.toBitmap()
            if (bitmap != null) {
                val width: Int = bitmap.width
                val height: Int = bitmap.height
                val array: IntArray = IntArray(width * height)
                bitmap.getPixels(array, 0, width, 0, 0, width, height)
                // Black pixels become opaque white, everything else transparent
                for (i in 0 until height) {
                    for (j in 0 until width) {
                        val index: Int = i * width + j
                        array[index] = if (array[index] != "#000000".toColorInt()) 0 else -1
                    }
                }
                val bitmap2: Bitmap = createBitmap(width, height)
                bitmap2.setPixels(array, 0, width, 0, 0, width, height)
                // This is the target logo size; for example, a 1080-pixel-wide screen gives 180.
                val floor: Int = AppController.screenWidth / 6
                val trimmed: Bitmap = Utils.trimTransparentInBitmap(bitmap2)!!
                val scaleBitmap: Bitmap =
                    Utils.scaleBitmap(trimmed, floor, floor)
                val matrix: Matrix = Matrix()
                // Rotating by 90 degrees swaps the scaled bitmap's width and height in
                // trimmedBitmap.
                matrix.postRotate(90.0f)
                trimmedBitmap = Bitmap.createBitmap(
                    scaleBitmap,
                    0,
                    0,
                    scaleBitmap.width,
                    scaleBitmap.height,
                    matrix,
                    true
                )
                paint.isAntiAlias = true
                paint.isFilterBitmap = true
                paint.isDither = true
                // Random start position, chosen from the screen less the logo size so it starts
                // within the screen.
                x = Math.floor((AppController.screenWidth - trimmedBitmap.width).times(Math.random()))
                    .coerceAtLeast(1.0).toFloat()
                y = Math.floor(
                    (AppController.screenHeight - trimmedBitmap.height)
                        .times(Math.random())
                ).coerceAtLeast(1.0).toFloat()
                setOnClickListener { accelerate(it) }
            }
        }

        private fun accelerate(v: View) {
            speed += 0.1
        }

        /**
         * The value received is a frame rate, and onDraw divides 1000 by it to get the redraw
         * interval in milliseconds.
         */
        fun setFrameDelay(l: Long) {
            this.frameDelay = l
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawColor(Color.BLACK)
            canvas.drawBitmap(trimmedBitmap, x, y, paint)
            // Worked example with width 1080 and logo 180: x = 901 gives 901 + 180 = 1081 > 1079,
            // so dx flips to -1 and x moves back to 899.
            val wallX: Boolean = (x <= 0) || (x + trimmedBitmap.width > width - 1)
            if (wallX) dx *= -1
            val wallY: Boolean = (y <= 0) || (y + trimmedBitmap.height > height - 1)
            if (wallY) dy *= -1
            // A tint is drawn only on frames that touch a wall, so the colour stays the same
            // between bounces.
            if (wallX || wallY) {
                // The random index is floor(16 × [0,1)), which is 0 to 15. SRC_IN paints the
                // chosen colour only where the white mask is opaque.
                paint.colorFilter = PorterDuffColorFilter(
                    colors[
                        Math.floor(colors.size * Math.random())
                            .toInt()],
                    PorterDuff.Mode.SRC_IN
                )
            }
            x += (dx * speed).toFloat()
            y += (dy * speed).toFloat()
            // At 60 frames per second this is 1000 / 60 = 16 ms in integer division, and each draw
            // schedules the next one.
            postInvalidateDelayed(1000 / frameDelay)
        }
    }
}
