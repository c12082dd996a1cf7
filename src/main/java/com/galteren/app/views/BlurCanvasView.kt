/*
 * Lets the user paint over a photo so that strokes either add color or a pattern, or uncover a
 * blurred copy of the same photo. setupView supplies the size and callback, then
 * setBackgroundImage starts a load that fits the photo to that size, builds a heavily blurred copy
 * and allocates an offscreen buffer. Each frame draws the blurred copy onto the view, then redraws
 * the sharp photo and all recorded strokes into the buffer and lays the buffer on top. Finished
 * strokes are kept as DrawStep objects that undo, clearSteps and setSteps edit, and the callback
 * hears of each change.
 */
package com.galteren.app.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Shader
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.galteren.app.Utils
import com.galteren.app.launchIo
import com.galteren.app.obj.ExifHelper
import com.galteren.app.obj.json.PaintPatternJson
import com.galteren.app.utils.HashUtils
import editor.EditorCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileInputStream

class BlurCanvasView(context: Context, attributeSet: AttributeSet) : FrameLayout(context, attributeSet) {

    /**
     * Offscreen ARGB layer the size of the view; it holds the sharp photo with strokes on top and
     * is drawn over the blurred copy.
     */
    private var drawBuffer: Bitmap? = null
    private val penPaint: Paint = Paint()
    /**
     * Set by setBackgroundImage and parsed with toInt when the callback is told the canvas size,
     * so it must hold a number by then.
     */
    private var threadId: String? = null
    private var imageUri: Uri? = null
    private var viewWidth = 0
    private var viewHeight = 0
    private var callback: EditorCallback? = null
    /**
     * Picks the paint a finished stroke copies: 0 for colorPaint, 999 for clearPaint, and any
     * other value (a CRC32 of the pattern file name) for patternPaint.
     */
    private var shaderType = 0
    /**
     * After loading, this holds the sharp photo fitted to the view, which onDraw paints into the
     * buffer.
     */
    private var blurBitmap: Bitmap? = null
    /**
     * The blurred copy, sized to the view and drawn straight onto the view beneath the buffer.
     */
    private var scaledBitmap: Bitmap? = null
    /**
     * When false, touches go to FrameLayout's own handling and nothing is painted.
     */
    var shouldDraw = false
    private var steps = ArrayList<DrawStep>()
    private var currentPath = Path()
    private val colorPaint = Paint()
    private val clearPaint: Paint = Paint()
    private val patternPaint: Paint = Paint()
    private var bufferCanvas = Canvas()
    private var activePaint: Paint = colorPaint

    init {
        penPaint.apply {
            isAntiAlias = true
            strokeWidth = 32f
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            color = Color.WHITE
        }

        colorPaint.apply {
            isAntiAlias = true
            strokeWidth = 16f
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            color = Color.WHITE
        }

        // Erases the sharp image on the buffer so the blurred layer below shows through
        clearPaint.apply {
            alpha = 0
            isAntiAlias = true
            strokeWidth = 32f
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }

        patternPaint.apply {
            isAntiAlias = true
            strokeWidth = 32f
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }

        // A ViewGroup skips onDraw by default; this turns it back on so the canvas gets painted.
        setWillNotDraw(false)
    }

    /**
     * Returns the photo's EXIF rotation in degrees (0, 90, 180 or 270). Any other orientation
     * value, a null stream, or an API level below N gives 0. imageUri must be set, or the !!
     * throws.
     */
    private fun getEXIFOrientation(): Int {
        val stream = context.contentResolver.openInputStream(imageUri!!) ?: return 0
        val exif = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ExifHelper.openExif(stream)
        } else {
            null
        }

        var result = 0
        if (exif != null && imageUri != null) {
            when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_180 -> result = 180
                ExifInterface.ORIENTATION_ROTATE_90 -> result = 90
                ExifInterface.ORIENTATION_ROTATE_270 -> result = 270
            }
        }
        stream.close()
        return result
    }

    fun hasSteps(): Boolean {
        return steps.isNotEmpty()
    }

    /**
     * Runs inside launchIo, and Glide's submit().get() blocks that thread until the bitmap is
     * ready. setupView must come first: viewWidth and viewHeight size every bitmap here, and a
     * zero size makes Bitmap.createBitmap throw.
     */
    private fun loadBlurredBackground() {
        launchIo {
            Utils.omfg(imageUri.toString())
            if (imageUri == null) {
                return@launchIo
            }

            var blurredBg = Glide.with(context)
                .asBitmap()
                .load(imageUri)
                .override(viewWidth, viewHeight)
                .submit()
                .get()

            blurBitmap = blurredBg
            blurredBg = Utils.scaleBitmap(blurredBg, viewWidth, viewHeight)

            if (blurredBg == null) {
                return@launchIo
            }

            blurBitmap = blurredBg
            // Layout changes are posted to the main thread. The view takes the bitmap's size and
            // is centred in a RelativeLayout parent; -1 is RelativeLayout's TRUE value.
            CoroutineScope(Dispatchers.Main).launch {
                val params = RelativeLayout.LayoutParams(
                    blurredBg.width,
                    blurredBg.height
                ).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT, -1)
                }
                layoutParams = params
            }

            // The blur works on a half-size copy. For example, a 1080x1920 bitmap becomes 540x960,
            // and the result is later scaled back up to the view size.
            val highRes = Utils.scaleBitmap(blurredBg, blurredBg.width / 2, blurredBg.height / 2)
            var current: Bitmap? = Utils.renderscriptBlur(highRes, 25f)
            highRes!!.recycle()

            // 0..10 is inclusive, so 11 more passes follow the first, 12 in all. Each pass
            // replaces current with the newly blurred bitmap.
            for (j in 0..10) {
                current = Utils.renderscriptBlur(current!!, 25f)
            }
            scaledBitmap = Utils.scaleBitmap(current!!, viewWidth, viewHeight)
            current.recycle()

            drawBuffer = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)

            callback?.loadImageState()
            // Reports the fitted bitmap size; threadId!!.toInt() throws if the id is unset or not
            // numeric.
            callback?.onCanvasSizeChanged(threadId!!.toInt(), blurredBg.width, blurredBg.height)
            // invalidate is posted to the main thread because this code runs in the launchIo
            // block.
            CoroutineScope(Dispatchers.Main).launch {
                invalidate()
            }
        }
    }

    fun clearSteps() {
        steps.clear()
        invalidate()
    }

    fun isStepsEmpty(): Boolean {
        return steps.isEmpty()
    }

    /**
     * Each bitmap is nulled right after it is recycled. onDraw's blurBitmap check then skips all
     * drawing until a new image loads.
     */
    fun releaseBitmaps() {
        if (blurBitmap != null) {
            blurBitmap!!.recycle()
        }
        if (scaledBitmap != null) {
            scaledBitmap!!.recycle()
        }
        if (currentPath != null) {
            currentPath.reset()
        }
        if (drawBuffer != null) {
            drawBuffer!!.recycle()
        }
        blurBitmap = null
        scaledBitmap = null
        currentPath = Path()
        drawBuffer = null
    }

    /**
     * Order matters: the blurred copy goes onto the view first, then the buffer on top (sharp
     * photo, saved steps, then the live path). Strokes made with clearPaint erase pixels only in
     * the buffer, never in the blurred copy beneath it.
     */
    override fun onDraw(canvas: android.graphics.Canvas) {
        if (imageUri != null && blurBitmap != null) {
            bufferCanvas.setBitmap(drawBuffer)
            bufferCanvas.drawColor(0)
            bufferCanvas.drawBitmap(blurBitmap!!, 0.0f, 0.0f, null as Paint?)
            if (scaledBitmap != null) {
                canvas.drawBitmap(scaledBitmap!!, 0.0f, 0.0f, penPaint)
            }
            // Every saved step is replayed each frame, so undo takes effect just by dropping a
            // step from the list.
            for (str in steps) {
                str.draw(bufferCanvas)
            }
            if (currentPath != null) {
                bufferCanvas.drawPath(currentPath, activePaint)
            }
            if (drawBuffer != null) {
                canvas.drawBitmap(drawBuffer!!, 0.0f, 0.0f, penPaint)
            }
        }
    }

    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        val x = motionEvent.x
        val y = motionEvent.y

        if (!shouldDraw) {
            return super.onTouchEvent(motionEvent)
        }

        // ACTION_DOWN also reaches the final return true, which keeps the rest of the gesture
        // coming to this view.
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                currentPath.moveTo(x, y)
                callback?.onPaintDismissed()
            }
            MotionEvent.ACTION_MOVE -> {
                currentPath.lineTo(x, y)
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // 0 is the plain color brush, 999 the blur brush, anything else a pattern
                val bs = when (shaderType) {
                    0 -> colorPaint
                    999 -> clearPaint
                    else -> patternPaint
                }
                // Path and Paint are copied, so resetting currentPath and later brush changes
                // leave the saved step as drawn. For example, a blur stroke saved at width 30
                // stays 30 after setBrushSize(5).
                steps.add(DrawStep(Path(currentPath), Paint(bs), shaderType))
                currentPath.reset()
                callback?.onPaintModeShown()
                callback?.onPaintStepsChanged(steps)
            }
        }
        invalidate()
        return true
    }

    /**
     * Copies the list, so later changes to the caller's list don't reach the canvas.
     */
    fun setSteps(list: ArrayList<DrawStep>) {
        steps.clear()
        steps = ArrayList(list)
        invalidate()
    }

    fun setBackgroundImage(imId: String, imageUri: Uri) {
        threadId = imId
        this.imageUri = imageUri
        loadBlurredBackground()
    }

    /**
     * Must run before setBackgroundImage, since the load reads the size and callback set here.
     */
    fun setupView(width: Int, height: Int, callback: EditorCallback) {
        viewWidth = width
        viewHeight = height
        this.callback = callback
        invalidate()
    }

    /**
     * Drops the newest step and reports the shorter list. With no steps, nothing changes and the
     * callback is not called.
     */
    fun undo() {
        if (!hasSteps()) {
            return
        }
        if (steps.isNotEmpty()) {
            steps.removeAt(steps.size - 1)
        }
        callback?.onPaintStepsChanged(steps)
        invalidate()
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as one
     * missing the leading #.
     */
    fun setPaintColor(str: String) {
        colorPaint.color = Color.parseColor(str)
        activePaint = colorPaint
        shaderType = 0
    }

    /**
     * The BLUR logo selects the erasing brush (999). Any other pattern is loaded from the app's
     * files and tiled in both directions; if that bitmap fails to decode, patternPaint keeps its
     * previous shader.
     */
    fun setShaderType(paintPatternJson: PaintPatternJson) {
        if (paintPatternJson.logo != "BLUR") {
            shaderType = HashUtils.crc32Checksum(paintPatternJson.pattern)
            val loadPatternBitmap = loadPatternBitmap(paintPatternJson)
            if (loadPatternBitmap != null) {
                patternPaint.shader = BitmapShader(loadPatternBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            }
        } else {
            shaderType = 999
        }
        activePaint = if (paintPatternJson.logo == "BLUR") clearPaint else patternPaint
    }

    /**
     * Blur and pattern brushes are three times the width of the color brush: size 10 gives
     * 30-pixel blur and pattern strokes and a 10-pixel color stroke.
     */
    fun setBrushSize(i: Int) {
        clearPaint.strokeWidth = i * 3f
        patternPaint.strokeWidth = i * 3f
        colorPaint.strokeWidth = i.toFloat()
    }

    /**
     * Reads the pattern image from an assets folder under the app's internal files directory.
     * FileInputStream throws if the file is missing, and a null return means the data could not be
     * decoded.
     */
    private fun loadPatternBitmap(paintPatternJson: PaintPatternJson): Bitmap? {
        val file = File(File(context?.filesDir, "assets"), paintPatternJson.pattern)
        val fileInputStream = FileInputStream(file)
        val decodeStream = BitmapFactory.decodeStream(fileInputStream, null as Rect?, null as BitmapFactory.Options?)
        fileInputStream.close()
        return decodeStream
    }

    /**
     * One finished stroke: its path, a private copy of the paint it used, and the shaderType value
     * at that time.
     */
    inner class DrawStep(val path: Path, val paint: Paint, val mode: Int) {

        fun draw(canvas: android.graphics.Canvas) {
            if (clearPaint != null) {
                canvas.drawPath(path, paint)
            }
        }
    }

    companion object
}
