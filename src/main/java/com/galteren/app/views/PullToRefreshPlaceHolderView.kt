/*
 * Placeholder shown in the pull-to-refresh area: a centred vertical LinearLayout holding an image,
 * plus a hint text in the topic modes. Setting pullMode clears that layout and rebuilds it.
 * Original mode loads an animated GIF picked from the environment config, falling back to a
 * bundled asset. The topic modes show an up or down arrow with the text above or below it. Each
 * loader stores the image's base size, which scaleLayout multiplies by the caller's ratio while
 * dragging, and showText and hideText toggle the hint with a short pop-in animation.
 */
package com.galteren.app.views

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.Glide
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.floatDpToPx
import com.galteren.app.intDpToPx
import com.galteren.app.runOnUiThread2
import com.galteren.app.obj.json.EnvironmentConfigJson
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class PullToRefreshPlaceHolderView : FrameLayout {

    private var textView: TextView? = null
    private var imageView: ImageView? = null
    private var container: LinearLayout? = null
    /**
     * Kept so scaleLayout can resize the image by changing this same LayoutParams object, which is
     * the one assigned to imageView.
     */
    private var textParams: LinearLayout.LayoutParams? = null
    private var imageParams: LinearLayout.LayoutParams? = null
    /**
     * Guards showText so the pop-in animation runs once until hideText resets it.
     */
    private var textShown = false
    /**
     * Unscaled image size in pixels, set by whichever mode loaded last; scaleLayout multiplies it.
     */
    private var baseHeight = 0.0
    private var baseWidth = 0.0
    var pullMode = PULL_MODE_ORIGINAL
        set(value) {
            // Assigning the current mode again does nothing, so the image is not re-picked or
            // reloaded.
            if (value == field) return
            field = value
            updateForPullMode()
        }

    /**
     * Only the container is attached to this view. The image and text are added to the container
     * by the mode loaders, and the first load happens here in original mode.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER
        }.also {
            imageView = ImageView(context)
            textView = TextView(context)
            container = LinearLayout(context)
            addView(container)
            container!!.apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = it
            }

            imageParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            imageView!!.layoutParams = imageParams

            textParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }

            textView!!.setPadding(
                context.floatDpToPx(8f),
                context.floatDpToPx(8f),
                context.floatDpToPx(8f),
                context.floatDpToPx(8f)
            )
            textView!!.layoutParams = textParams

            loadPlaceholderImage()
        }
    }

    /**
     * Same setup as the two-argument constructor, for inflation with a default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet, i: Int) : super(
        context,
        attrs,
        i
    ) {
        FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER
        }.also {
            imageView = ImageView(context)
            textView = TextView(context)
            container = LinearLayout(context)
            addView(container)
            container!!.apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = it
            }

            imageParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            imageView!!.layoutParams = imageParams

            textParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }

            textView!!.setPadding(
                context.floatDpToPx(8f),
                context.floatDpToPx(8f),
                context.floatDpToPx(8f),
                context.floatDpToPx(8f)
            )
            textView!!.layoutParams = textParams

            loadPlaceholderImage()
        }
    }

    /**
     * Copies the bundled asset into the data directory with a 1 KB buffer; the finally block
     * closes both streams even when copying throws.
     */
    private fun copyLoadingGif() {
        val stream = context.assets.open("loading.gif")
        val output = FileOutputStream(File(AppController.dataFilesDir, "loading.gif"))
        try {
            stream.copyTo(output, 1024)
        } finally {
            stream.close()
            output.flush()
            output.close()
        }
    }

    private fun pickImageFile(): File {
        // If no config is cached, it is loaded once and read again; a config that is still null
        // falls back to the bundled GIF.
        val config: EnvironmentConfigJson = AppController.environmentConfig ?: run {
            AppController.loadEnvironmentConfig()
            AppController.environmentConfig
        } ?: return getDefaultImageFile()

        val check = config.post_loading ?: return getDefaultImageFile()
        val default = check.default
        if (default.isNullOrEmpty()) return getDefaultImageFile()
        val size = default.size

        // A random default path is chosen first and kept unless a special entry is active now.
        var pickedPath = default[Utils.getRandom(0, size)]
        val special = check.special
        if (!special.isNullOrEmpty()) {
            val specialSize = special.size
            for (i in 0 until specialSize) {
                val check2 = special[i]
                val on = check2.show_on
                // Scanning stops at the first entry with no show_on or start_time, so later
                // entries are not checked.
                if (on?.start_time == null) break
                // Both bounds are exclusive: an entry with start 1000 and end 2000 applies only
                // while the clock is strictly between them, and the first active entry wins.
                if (on.start_time!! < System.currentTimeMillis() && System.currentTimeMillis() < on.end_time!!) {
                    val collection = check2.collection!!
                    pickedPath = collection[Utils.getRandom(0, collection.size)]
                    break
                }
            }
        }
        // Paths are relative to the data directory and are not checked for existence here; a
        // missing file makes the read in loadPlaceholderImage throw, and the error is caught
        // there.
        return File(AppController.dataFilesDir, pickedPath)
    }

    private fun getDefaultImageFile(): File {
        return File(AppController.dataFilesDir, "loading.gif").apply {
            // The asset is copied only on first use; later calls reuse the copy.
            if (!exists()) copyLoadingGif()
        }
    }

    private fun updateForPullMode() {
        // Clearing first lets each mode add the image and text in its own order. Dropping the tint
        // keeps a GIF from being drawn in the arrow colour. A value other than the three constants
        // leaves the container empty.
        container?.removeAllViews()
        imageView?.setColorFilter(null)
        when (pullMode) {
            PULL_MODE_ORIGINAL -> loadPlaceholderImage()
            PULL_MODE_PREV_TOPIC -> showPreviousTopicHint()
            PULL_MODE_NEXT_TOPIC -> showNextTopicHint()
        }
    }

    private fun showNextTopicHint() {
        // Image above text, the reverse of the previous-topic order.
        container?.addView(imageView)
        container?.addView(textView)

        // INVISIBLE rather than GONE, so the text's space is already reserved and showText only
        // has to reveal it.
        textView?.visibility = View.INVISIBLE
        textView?.text = "放手進入延續主題"

        // Arrows use a fixed 36 dp base size instead of a decoded one.
        baseWidth = context.intDpToPx(36).toDouble()
        baseHeight = context.intDpToPx(36).toDouble()
        val drawable = ResourcesCompat.getDrawable(
            context.resources, R.drawable.ic_scroll_to_point_down, null
        )
        Glide.with(context)
            .load(drawable).override(baseWidth.toInt(), baseHeight.toInt()).into(imageView!!)
        // theme 42 uses the light hint colour
        imageView?.setColorFilter(
            if (Utils.usingTheme == 42)
                ContextCompat.getColor(context, R.color.light_topicIconHint)
            else
                ContextCompat.getColor(context, R.color.dark_topicIconHint),
            PorterDuff.Mode.SRC_IN
        )
    }

    private fun showPreviousTopicHint() {
        // Text above the arrow, so the hint sits on the side the list is pulled from.
        container?.addView(textView)
        container?.addView(imageView)

        textView?.visibility = View.INVISIBLE
        textView?.text = "放手進入上一個主題"

        baseWidth = context.intDpToPx(36).toDouble()
        baseHeight = context.intDpToPx(36).toDouble()
        val drawable =
            ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.ic_scroll_to_point_up, null
            )
        Glide.with(context)
            .load(drawable).override(baseWidth.toInt(), baseHeight.toInt()).into(imageView!!)
        // theme 42 uses the light hint colour
        imageView?.setColorFilter(
            if (Utils.usingTheme == 42) ContextCompat.getColor(
                context,
                R.color.light_topicIconHint
            ) else ContextCompat.getColor(context, R.color.dark_topicIconHint),
            PorterDuff.Mode.SRC_IN
        )
    }

    private fun loadPlaceholderImage() {
        // Only the image is added in this mode, so showText has no visible effect until a topic
        // mode attaches the text.
        container?.addView(imageView)

        val file = pickImageFile()
        val gifInputStream: FileInputStream
        try {
            // inJustDecodeBounds reads only the dimensions, without allocating pixels.
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            gifInputStream = FileInputStream(file)
            BitmapFactory.decodeStream(gifInputStream, null, options)
            gifInputStream.close()
            // The decoded pixel size goes through intDpToPx before it becomes both the base size
            // and the Glide override.
            baseHeight = context.intDpToPx(options.outHeight).toDouble()
            baseWidth = context.intDpToPx(options.outWidth).toDouble()
            Glide.with(context).asGif().load(file).override(
                baseWidth.toInt(),
                baseHeight.toInt()
            ).into(imageView!!)
        } catch (e: Exception) {
            // Any failure is reported and then swallowed; if the file cannot be read, the image
            // stays empty and the base size keeps its previous value.
            AppController.crashlytics?.recordException(e)
            e.printStackTrace()
        }
    }

    fun scaleLayout(ratio: Double) {
        // Example: an 80×120 base with ratio 0.5 gives 40×60; toInt truncates, so 0.3 × 80 = 24
        // but 0.33 × 80 = 26.4 becomes 26.
        val newHeight = (baseHeight * ratio).toInt()
        val newWidth = (baseWidth * ratio).toInt()
        // Sizes are computed on the calling thread, and only the layout change runs inside
        // runOnUiThread2. requestLayout is needed because editing LayoutParams alone does not
        // trigger a new measure.
        context?.runOnUiThread2 {
            imageParams?.height = newHeight
            imageParams?.width = newWidth
            imageView?.requestLayout()
        }
    }

    fun showText(text: String? = null) {
        // Repeated calls while the text is shown return early, so a continuing drag does not
        // restart the animation.
        if (textShown) return
        textView?.apply {
            visibility = View.VISIBLE
            // Starts at zero scale and 16 dp lower, then grows and slides into place over 100 ms.
            scaleX = 0f
            scaleY = 0f
            translationY = context.floatDpToPx(16f).toFloat()
            animate()
                .scaleX(1f)
                .scaleY(1f)
                .translationY(0f)
                .setDuration(100)
                .start()
            // A null text keeps the hint already set by the current mode.
            if (text != null) setText(text)
            textShown = true
        }
    }

    fun hideText() {
        textView?.visibility = View.INVISIBLE
        // Resetting the flag lets the next showText animate again.
        textShown = false
    }

    companion object {
        /**
         * Values matched by updateForPullMode.
         */
        const val PULL_MODE_ORIGINAL = 0
        const val PULL_MODE_PREV_TOPIC = 1
        const val PULL_MODE_NEXT_TOPIC = 2
    }
}
