/*
 * Lets the user pick a sticker and turns it into a seamless repeating pattern with a matching
 * background colour. A chosen sticker is decoded from the image cache, its palette becomes a row
 * of colour swatches, and the first sorted colour becomes the background. Every render redraws the
 * tile from the shared sticker, background and tile fields, then paints a thick tile-filled stroke
 * over a drawable resource for the preview. Tapping a swatch changes the background, animates the
 * swatch and renders again.
 */
package com.galteren.app.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.palette.graphics.Palette
import com.galteren.app.R
import com.galteren.app.intDpToPx
import com.galteren.app.Utils
import com.galteren.app.utils.ImageCache
import com.galteren.app.views.StickerDrawerView
import com.galteren.app.views.ToolbarFragment
import app.databinding.PatternFactoryBinding
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class StickerPaletteFragment : ToolbarFragment(), View.OnClickListener {

    /**
     * Assigned in onCreateView. renderPreview, populatePalette and onClick all read it, so they
     * need the view to exist.
     */
    private lateinit var binding: PatternFactoryBinding

    private lateinit var lruBitmapCache: ImageCache

    /**
     * Stays null until a sticker loads, and while it is null buildTiledSticker produces a tile of
     * background colour only.
     */
    private var sourceBitmap: Bitmap? = null
    /**
     * Zero is fully transparent, and buildTiledSticker then skips the fill. Set from the first
     * sorted palette entry or from a tapped swatch.
     */
    private var backgroundColor: Int = 0
    /**
     * Rebuilt on every render as the centre 512×512 cell of the larger working canvas.
     */
    private var tileBitmap: Bitmap? = null

    /**
     * Rebuilds the tile first, so each call reflects the current sticker and background colour. It
     * then strokes a zigzag path filled with that tile onto a copy of a drawable resource.
     */
    private fun renderPreview() {
        if (activity == null) {
            return
        }
        buildTiledSticker()
        tileBitmap?.apply {
            // This return leaves renderPreview entirely, not just the apply block.
            if (isRecycled) {
                return
            }
            // The copy is mutable because a Canvas can only draw into a mutable bitmap.
            val previewPattern = BitmapFactory.decodeResource(requireContext().resources, R.drawable.momo)
                .copy(Bitmap.Config.ARGB_8888, true)
            val displayMatrix = Canvas(previewPattern)
            val clipPath = Path()
            val clipPaint = Paint()
            // REPEAT on both axes makes the 512 px tile fill a stroke of any length.
            clipPaint.shader =
                BitmapShader(tileBitmap!!, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            clipPaint.isAntiAlias = true
            // The path starts at (125, 200) and zigzags between the left and right sides, down
            // toward y 472.
            clipPath.moveTo(225 - 100.0f, 200.0f)
            clipPath.lineTo(512.0f, 64.0f)
            clipPaint.strokeWidth = 64.0f
            clipPath.lineTo(512.0f, 100.0f)

            clipPath.lineTo(60.0f, 300.0f)

            clipPath.lineTo(480.0f, 200.0f)

            clipPath.lineTo(480.0f, 232.0f)

            clipPath.lineTo(80.0f, 440.0f)
            clipPath.lineTo(80.0f, 472.0f)
            clipPath.lineTo(480.0f, 320.0f)

            clipPath.lineTo(300.0f, 472.0f)
            clipPath.lineTo(480.0f, 400.0f)
            // STROKE paints a 64 px band along the path rather than filling the area it encloses.
            // Round joins and caps soften the zigzag corners.
            clipPaint.style = Paint.Style.STROKE
            clipPaint.strokeJoin = Paint.Join.ROUND
            clipPaint.strokeCap = Paint.Cap.ROUND

            displayMatrix.drawPath(clipPath, clipPaint)
            binding.previewImageView.setImageBitmap(previewPattern)
            binding.previewPatternImageView.setImageBitmap(tileBitmap)
        }
    }

    /**
     * Requests a 128×128 decode from the cache and also passes 128 by 128 to Utils.scaleBitmap. If
     * the cache returns null, no fields change.
     */
    private fun loadSticker(lruCacheKey: String, originURL: Uri) {
        lruBitmapCache.decodeBitmap(lruCacheKey, 128, 128)?.let {
            val sourceImage = Utils.scaleBitmap(
                it,
                128,
                128
            )
            sourceBitmap = sourceImage

            val interleavedColorArray = generatePalette(sourceImage)
            // After sorting, the first entry becomes the default background.
            backgroundColor = interleavedColorArray.first()

            populatePalette(interleavedColorArray)
        }
        // Runs whether or not the decode succeeded, so a failed load re-renders the previous
        // state.
        renderPreview()
    }

    /**
     * Builds twelve colours: six swatches, each paired with its inverse. A missing swatch yields
     * the default -1 (opaque white), whose inverse is opaque black. Each invertColor call reads
     * processingResult as set by the apply just before it, which depends on Kotlin evaluating list
     * arguments left to right.
     */
    private fun generatePalette(sourceImage: Bitmap): List<Int> {
        val postProcessingResult =
            Palette.from(sourceImage).generate()
        var processingResult = 0
        // Each palette color is followed by its inverse
        val interleavedColorArray = mutableListOf<Int>(
            postProcessingResult.getDominantColor(-1).apply {
                processingResult = this
            },
            invertColor(processingResult),
            postProcessingResult.getVibrantColor(-1).apply {
                processingResult = this
            },
            invertColor(processingResult),
            postProcessingResult.getDarkVibrantColor(-1).apply {
                processingResult = this
            },
            invertColor(processingResult),
            postProcessingResult.getLightVibrantColor(-1).apply {
                processingResult = this
            },
            invertColor(processingResult),
            postProcessingResult.getMutedColor(-1).apply {
                processingResult = this
            },
            invertColor(processingResult),
            postProcessingResult.getDarkMutedColor(-1).apply {
                processingResult = this
            },
            invertColor(processingResult),
        ).sortedWith(
            LuminanceComparator()
        )
        return interleavedColorArray
    }

    /**
     * Reads only the low 24 bits, so alpha is ignored. For each colour it averages the largest and
     * smallest channel in Int arithmetic and orders ascending. A null argument throws, but
     * generatePalette never passes one.
     */
    private class LuminanceComparator : Comparator<Int> {
        override fun compare(p0: Int?, p1: Int?): Int {
            val ta = p0!!
            val red0 = ((ta shr 16) and 0xff) / 255
            val green0 = ((ta shr 8) and 0xff) / 255
            val blue0 = (ta and 0xff) / 255
            val luminance0 = (max(red0, max(green0, blue0)) + min(red0, min(green0, blue0))) / 2
            val tb = p1!!
            val red1 = ((tb shr 16) and 0xff) / 255
            val green1 = ((tb shr 8) and 0xff) / 255
            val blue1 = ((tb) and 0xff) / 255
            val luminance1 = (max(red1, max(green1, blue1)) + min(red1, min(green1, blue1))) / 2
            val result = compareValues(luminance0, luminance1)
            return result
        }
    }

    /**
     * Flips each 8-bit channel with xor 0xff, and Color.rgb forces alpha to 255. For example,
     * 0xFF336699 becomes 0xFFCC9966.
     */
    @ColorInt
    private fun invertColor(@ColorInt originalColor: Int): Int {
        val red = ((originalColor shr 16) and 0xff).let {
            it xor 0xff
        }
        val green = ((originalColor shr 8) and 0xff).let {
            it xor 0xff
        }
        val blue = ((originalColor) and 0xff).let {
            it xor 0xff
        }
        return Color.rgb(red, green, blue)
    }

    /**
     * Draws on a 1536×1536 canvas, a 3×3 grid of 512 px cells. It places up to eight rotated
     * stickers with centres in the middle cell, and repeats each one in all nine cells. Cropping
     * the middle cell then yields a tile whose edges line up when repeated.
     */
    private fun buildTiledSticker() {
        val sourceImage = Bitmap.createBitmap(1536, 1536, Bitmap.Config.ARGB_8888)
        val gridSize = 512

        Canvas(sourceImage).apply {
            if (backgroundColor != 0) {
                drawColor(backgroundColor)
            }

            // return@apply exits only the drawing block, so the crop below still runs.
            val stickerBitmap = sourceBitmap ?: return@apply

            val cx = stickerBitmap.width / 2.0f

            val cy = stickerBitmap.height / 2.0f

            var n = 0
            var placed = 0
            var baseRotation = 0.0f
            val minPx = (cx + cy) / 4.0f
            // For a 128×128 sticker: cx = cy = 64 and minPx = 32. That gives r = 128 + 32 = 160,
            // so centres must be at least 160 px apart.
            val r = (stickerBitmap.width + stickerBitmap.height).toDouble() / 2.0 + minPx
            val maxCount = 8
            val maxTries = 50
            val occupied = mutableListOf<Array<Double>>()
            // Stops after eight placements or fifty rejected positions, whichever comes first.
            while (placed < maxCount && n < maxTries) {
                // Math.random() is in [0, 1), so after floor tx and ty fall in 513..1024, inside
                // the middle cell.
                val tx = floor(gridSize + Math.random() * gridSize + 1).toFloat()

                val ty = floor(gridSize + Math.random() * gridSize + 1).toFloat()
                // Comparing squared distances with r² avoids a square root. For r = 160, sep is
                // 25600.
                val sep = r.pow(2)
                // Reject positions too close to an earlier one, also across the tile's wrap-around edges
                var bad = false
                for (other in occupied) {
                    val ox = other[0]
                    val oy = other[1]
                    if ((tx - ox).pow(2) + (ty - oy).pow(2) < sep) {
                        bad = true
                        break
                    }
                    if ((tx + gridSize - ox).pow(2) + (ty - oy).pow(2) < sep) {
                        bad = true
                        break
                    }
                    if ((tx - ox).pow(2) + (ty + gridSize - oy).pow(2) < sep) {
                        bad = true
                        break
                    }
                    if ((tx - gridSize - ox).pow(2) + (ty - oy).pow(2) < sep) {
                        bad = true
                        break
                    }
                    if ((tx - ox).pow(2) + (ty - gridSize - oy).pow(2) < sep) {
                        bad = true
                        break
                    }
                    // The diagonal shifts are tested as well, for copies across the tile corners.
                    if ((tx + gridSize - ox).pow(2) + (ty + gridSize - oy).pow(2) < sep) {
                        bad = true
                        break
                    }
                    if ((tx + gridSize - ox).pow(2) + (ty - gridSize - oy).pow(2) < sep) {
                        bad = true
                        break
                    }
                    if ((tx - gridSize - ox).pow(2) + (ty + gridSize - oy).pow(2) < sep) {
                        bad = true
                        break
                    }
                    if ((tx - gridSize - ox).pow(2) + (ty - gridSize - oy).pow(2) < sep) {
                        bad = true
                        break
                    }
                }

                // Only rejections advance n, so accepted placements do not use up the fifty tries.
                if (bad) {
                    n++
                    continue
                }

                // The rotation accumulates, adding a whole number of degrees from 0 to 44 on each
                // placement, so successive stickers turn progressively.
                baseRotation += floor(Math.random() * 45).toFloat()
                val rotationPoint = Matrix().apply {
                    postRotate(baseRotation, cx, cy)
                }
                // Filtering is enabled so the rotated pixels are smoothed.
                val rotatedImage = Bitmap.createBitmap(
                    stickerBitmap,
                    0,
                    0,
                    stickerBitmap.width,
                    stickerBitmap.height,
                    rotationPoint,
                    true
                )

                // The bitmap's top-left corner is placed at (tx − cx, ty − cy), using the
                // unrotated half-size.
                val scrollX = tx - cx
                val scrollY = ty - cy
                val paint = Paint()
                // Draw the sticker in all nine neighbouring cells so the cropped centre tile repeats seamlessly
                drawBitmap(rotatedImage, scrollX - 512.0f, scrollY - 512.0f, paint)
                drawBitmap(rotatedImage, scrollX, scrollY - 512.0f, paint)
                drawBitmap(rotatedImage, scrollX + 512.0f, scrollY - 512.0f, paint)
                drawBitmap(rotatedImage, scrollX - 512.0f, scrollY, paint)
                drawBitmap(rotatedImage, scrollX, scrollY, paint)
                drawBitmap(rotatedImage, scrollX + 512.0f, scrollY, paint)
                drawBitmap(rotatedImage, scrollX - 512.0f, scrollY + 512.0f, paint)
                drawBitmap(rotatedImage, scrollX, scrollY + 512.0f, paint)
                drawBitmap(rotatedImage, scrollX + 512.0f, scrollY + 512.0f, paint)

                // Only centres of accepted stickers are recorded, and later candidates are tested
                // against them.
                occupied.add(arrayOf(tx.toDouble(), ty.toDouble()))
                placed++
            }
        }
        val previewSizing = 512
        // Crops the middle cell (512..1024 on both axes), where the nine-way copies make opposite
        // edges match.
        tileBitmap =
            Bitmap.createBitmap(sourceImage, previewSizing, previewSizing, previewSizing, previewSizing)
        // Recycled right after the crop, once the tile has been cut from it.
        sourceImage.recycle()
    }

    /**
     * Opens the sticker picker with the shared cache. An editor sticker selection goes straight to
     * loadSticker.
     */
    private fun showStickerDialog() {
        StickerDrawerView.create(
            lruBitmapCache,
            object : StickerDrawerView.StickerSelectListener {
                override fun onEditorStickerSelected(lruCacheKey: String, originURL: Uri) {
                    loadSticker(lruCacheKey, originURL)
                }

                override fun onCustomStickerSelected(id: String) {
                    when (id) {
                        "WATERMARK" -> {
                        }
                    }
                }
            }).apply {
            // The dialog is shown on the parent fragment manager under the tag "STICKER_DIALOG".
            show(this@StickerPaletteFragment.parentFragmentManager, "STICKER_DIALOG")
        }
    }

    /**
     * Rebuilds the swatch row for a new palette, one tappable square per colour, in sorted order.
     */
    private fun populatePalette(interleavedColorArray: List<Int>) {
        // Clears old swatches first, so loading another sticker replaces the row rather than
        // appending to it.
        binding.backgroundColorPaletteContainer.removeAllViews()
        for ((index, colors) in interleavedColorArray.withIndex()) {
            val drawable = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(colors, colors)
            ).apply {
                setStroke(
                    2,
                    Color.parseColor("#7FFFFFFF")
                )
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 18.0f
            }
            ImageView(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    requireContext().intDpToPx(9 * 4), requireContext().intDpToPx(9 * 4)
                ).apply {
                    setMargins(
                        requireContext().intDpToPx(4),
                        requireContext().intDpToPx(4),
                        requireContext().intDpToPx(4),
                        requireContext().intDpToPx(4)
                    )
                }
                setImageDrawable(drawable)
                // The tag has the form "bgColorPalette@3#-16777216". onClick recognises a swatch
                // by the prefix and reads the colour after the "#".
                tag = "bgColorPalette@$index#$colors"
                setOnClickListener(this@StickerPaletteFragment)
                binding.backgroundColorPaletteContainer.addView(this)
            }
        }
    }

    /**
     * Second half of the swatch tap animation. It runs when the lift in onClick ends.
     */
    private fun bounceBack(pc: View) {
        (pc as ImageView).run {
            // Animates to an absolute 0 rather than by an offset, so repeated taps cannot leave
            // the swatch drifting upward.
            animate()
                .translationY(0.0f)
                .setDuration(100)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .withEndAction {
                    onBounceEnd()
                }.start()
        }
    }

    private fun onBounceEnd() {
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = PatternFactoryBinding.inflate(inflater)
        // The sticker picker opens from this view's click.
        binding.navAccEmail.setOnClickListener {
            showStickerDialog()
        }
        return binding.root
    }

    /**
     * Ignores nulls and any view that is not a swatch ImageView, matched by the tag prefix.
     */
    override fun onClick(p0: View?) {
        p0 ?: return
        when (p0) {
            is ImageView -> {
                val msg = p0.tag.toString()
                if (msg.contains("bgColorPalette")) {
                    // Lifts the swatch 14 dp relative to its current position, then bounceBack
                    // returns it to rest.
                    p0.animate().translationYBy(requireContext().intDpToPx(-14).toFloat())
                        .setDuration(180)
                        .setInterpolator(AnticipateOvershootInterpolator()).withEndAction {
                            bounceBack(pc = p0)
                        }.start()
                    // The tag ends with "#<color>"
                    val colors = msg.substring(msg.indexOf("#") + 1)
                    // The signed colour int is parsed back from the tag. For example, "-16777216"
                    // gives opaque black.
                    backgroundColor = colors.toInt()
                    renderPreview()
                }
            }
        }
    }

    override fun onViewCreated(
        view: View, savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        showToolbarTitle(false)
        // The cache is created here, and both the picker dialog and loadSticker read it.
        lruBitmapCache = ImageCache(requireContext())
        // The first render has no sticker and backgroundColor 0, so the tile is fully transparent.
        renderPreview()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    companion object {
        /**
         * Creates the fragment with an empty arguments Bundle.
         */
        fun newInstance() = StickerPaletteFragment().apply {
            arguments = Bundle()
        }
    }
}
