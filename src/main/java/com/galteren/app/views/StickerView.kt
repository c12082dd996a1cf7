/*
 * A draggable image sticker whose constructor flags decide whether pinch scaling, two-finger
 * rotation and a focus ring with a rotate handle are set up. Each touch on the sticker goes first
 * to the scale and rotation detectors, then to the drag logic, which moves the view to follow the
 * finger and reports down, drag and up to the callback. A pinch sets isPinchDragging so moves in
 * that gesture resize instead of drag, until the final finger lifts. setMeta restores a saved
 * transform and size, and setSticker loads the image.
 */
package com.galteren.app.views

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.Glide
import com.galteren.app.R
import com.galteren.app.Utils
import com.galteren.app.intDpToPx
import com.galteren.app.utils.RotationGestureHandler
import kotlin.math.atan2
import kotlin.math.pow
import kotlin.math.sqrt

@SuppressLint("ClickableViewAccessibility")
open class StickerView(context: Context, val callback: StickerCallback, var stickerMargin: Int = -1,
                  val canScale: Boolean = true,
                  val canRotate: Boolean = true,
                  val canShowFocusRing: Boolean = true,
                  var heightDragScaleFactor: Float = 1f,
                  private var tag: String = "")
    : FrameLayout(context) {
    interface StickerCallback {
        fun onTouchDown(sticker: StickerView)
        fun onDrag(sticker: StickerView)
        fun onTouchUp(sticker: StickerView)
    }

    /**
     * focusRing and rotatePoint are only initialized when canShowFocusRing is true, so reading
     * them otherwise throws; showControls checks that flag first.
     */
    protected lateinit var focusRing: View
    protected lateinit var imageView: ImageView
    protected lateinit var rotatePoint: RotatePoint
    /**
     * Only the width follows the pinch; the height is the new width times heightDragScaleFactor,
     * and both are clamped to at least 48 px. Example: width 200, factor 1.1 and
     * heightDragScaleFactor 1 give 220x220, while width 40 and factor 0.9 give 36, which is raised
     * to 48.
     */
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val scaleFactor: Float = detector.scaleFactor

            val calW: Float = width * scaleFactor
            val calH: Float = calW * heightDragScaleFactor

            val w: Int = if (calW >= 48f) calW.toInt() else 48
            val h: Int = if (calH >= 48f) calH.toInt() else 48
            layoutParams.width = w
            layoutParams.height = h
            requestLayout()

            // Set during the same event the drag branch later checks, so this move is not also
            // treated as a drag.
            isPinchDragging = true
            return true
        }
    })
    private val rotationDetector = RotationGestureHandler(this, object : RotationGestureHandler.RotationListener {
        override fun onRotate(deg: Float) {
            rotation = deg
        }
    })

    protected var defaultWidth: Int = 0
    protected var defaultHeight: Int = 0
    /**
     * Offset from the finger's raw screen position to the view position at touch down, so a drag
     * keeps the point where the sticker was grabbed.
     */
    protected var dx = 0f
    protected var dy = 0f
    protected var originX = 0f
    protected var originY = 0f
    protected var lastTouchMs = 0L
    protected var isPinchDragging = false
    var isVibrated = false
    /**
     * The margin on every side leaves room around the image for the ring and the handle, and
     * FIT_START pins the image to the top left of that area.
     */
    private fun initImageView() {
        imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_START
        imageView.adjustViewBounds = true
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        params.setMargins(stickerMargin, stickerMargin, stickerMargin, stickerMargin)
        imageView.layoutParams = params
        addView(imageView)
    }

    /**
     * Added before the image view, so the ring is drawn underneath it.
     */
    private fun initFocusRing() {
        focusRing = View(context)
        focusRing.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        focusRing.background = ResourcesCompat.getDrawable(focusRing.resources, R.drawable.bg_draggable_sticker, null)
        this.addView(focusRing)
    }

    /**
     * The cast works because RotatePoint sets FrameLayout params in its own init; the gravity puts
     * the handle at the right edge, vertically centered, and adding it last draws it above the
     * image.
     */
    private fun initRotatePoint() {
        rotatePoint = RotatePoint(context)
        (rotatePoint.layoutParams as LayoutParams).gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
        this.addView(rotatePoint)

        Utils.log("w->${defaultWidth.toFloat()},${defaultHeight.toFloat()}")
    }

    /**
     * A 24 dp handle whose listener measures the angle from the sticker's center to the touch
     * point.
     */
    inner class RotatePoint(context: Context) : View(context) {
        private var centerX = 0f
        private var centerY = 0f
        private var touchOffsetX = 0f
        private var touchOffsetY = 0f
        private var angleOffset = 0.0

        init {
            val size = context.intDpToPx(24)
            layoutParams = LayoutParams(size, size)
            background = ResourcesCompat.getDrawable(resources, R.drawable.bg_draggable_sticker_rotate_point, null)
            setOnTouchListener { view, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        Utils.log("Rotate Point DOWN")
                        touchOffsetX = view.x - event.rawX
                        touchOffsetY = view.y - event.rawY
                        // Center of the sticker in its parent's coordinates, using integer halves
                        // of width and height.
                        centerX = this@StickerView.x + this@StickerView.width / 2
                        centerY = this@StickerView.y + this@StickerView.height / 2
                        val p1x = centerX
                        val p1y = centerY
                        val p2x = event.x
                        val p2y = event.y
                        Utils.log("p1x->$p1x,$p1y | p2x->$p2x,$p2y")
                        // With y growing downward, atan2 gives angles that increase clockwise, the
                        // same direction as View.rotation.
                        val rad = atan2((p2y - p1y).toDouble(), (p2x - p1x).toDouble())
                        val deg = Math.toDegrees(rad)
                        // Storing the touch angle minus the current rotation lets later angles be
                        // made relative to it. Example: a touch at 30° on a sticker rotated 10°
                        // stores 20°, so a later touch at 75° maps to 55°.
                        angleOffset = deg - this@StickerView.rotation
                        Utils.log("offset->$angleOffset")
                    }
                    MotionEvent.ACTION_UP -> {
                        Utils.log("Rotate Point UP")
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val p1x = centerX
                        val p1y = centerY
                        val p2x = event.x
                        val p2y = event.y
                        val p1p2 = sqrt((p2x - p1x).toDouble().pow(2) + (p2y - p1y).toDouble().pow(2))
                        val inset = p1p2 - this@StickerView.width / 2f
                        val w: Int = if ((this@StickerView.width + inset).toInt() < context.intDpToPx(64)) context.intDpToPx(64) else 0

                        if (canRotate) {
                            val rad = atan2((p2y - p1y).toDouble(), (p2x - p1x).toDouble())
                            val deg = Math.toDegrees(rad) - angleOffset
                            Utils.log("deg->$deg")
                        }

                        this@StickerView.requestLayout()
                    }
                }
                // Returning true claims the whole gesture for the handle, so the sticker's own
                // drag listener does not get touches that start on it.
                true
            }
        }
    }

    private fun initTouchListener() {
        setOnTouchListener { view, event ->
            val action = event.action
            // Both detectors see every event before the action branches, so a pinch has already
            // set isPinchDragging when the move branch checks it.
            if (canScale) {
                scaleDetector.onTouchEvent(event)
            }
            if (canRotate) {
                rotationDetector.onTouchEvent(event)
            }
            // event.action is compared without masking, so pointer down and up events of a second
            // finger match none of these branches.
            if (action == MotionEvent.ACTION_DOWN) {
                // Example: view.x 100 and rawX 150 store dx = -50; when the finger reaches 180, x
                // becomes 130, keeping the same grab offset.
                dx = view.x - event.rawX
                dy = view.y - event.rawY
                originX = this@StickerView.x
                originY = this@StickerView.y
                lastTouchMs = System.currentTimeMillis()
                callback.onTouchDown(this@StickerView)
                showControls()
            } else if (action == MotionEvent.ACTION_UP) {
                // Cleared only when the last finger lifts, so after a pinch the sticker does not
                // drag again until a new touch starts.
                isPinchDragging = false
                callback.onTouchUp(this@StickerView)
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (!isPinchDragging) {
                    val x = this@StickerView.x
                    val y = this@StickerView.y
                    val moveX: Float = event.rawX + dx
                    val moveY: Float = event.rawY + dy
                    this@StickerView.x = moveX
                    this@StickerView.y = moveY
                    callback.onDrag(this@StickerView)
                }
            }
            return@setOnTouchListener true
        }
    }

    /**
     * Becomes true at the end of init, and showControls does nothing before then.
     */
    var stickerReady = false

    init {
        // -1 means no margin was given and is replaced by 24 dp before initImageView reads the
        // margin.
        if (stickerMargin == -1) {
            stickerMargin = context.intDpToPx(24)
        }
        // Starts at 512x512 pixels, and setMeta or a pinch may change this later.
        layoutParams = LayoutParams(512, 512)
        // Stores the string as the View tag; the setTag(String) overload below changes only the
        // private field, not this View tag.
        super.setTag(tag)
        if (canShowFocusRing) {
            initFocusRing()
        }
        initImageView()
        if (canShowFocusRing) {
            // Children are added in the order ring, image, handle, which sets the order they are
            // drawn in.
            initRotatePoint()
        }
        initTouchListener()
        stickerReady = true
    }

    fun getStickerTag(): String {
        return tag
    }

    /**
     * An overload of View.setTag(Object), not an override, so getTag() still returns the value set
     * in init.
     */
    fun setTag(tag: String) {
        this.tag = tag
    }

    fun showControls() {
        if (stickerReady) {
            if (canShowFocusRing) {
                rotatePoint.visibility = View.VISIBLE
                focusRing.visibility = View.VISIBLE
            }
        }
    }

    fun setMeta(meta: StickerMeta) {
        // A zero width or height means no size was saved, and then the whole meta is ignored,
        // including translation and rotation.
        if (meta.width != 0 && meta.height != 0) {
            // Restores the offset through translation, leaving x and y as they are.
            translationX = meta.translationX
            translationY = meta.translationY
            rotation = meta.rotation
            val params = layoutParams as? ViewGroup.LayoutParams
                    ?: throw java.lang.NullPointerException("null cannot be cast to non-null type android.view.ViewGroup.LayoutParams")
            params.width = meta.width
            params.height = meta.height
            layoutParams = params
        }
    }

    /**
     * A sticker's source, tag and transform; width and height of 0 mean unset, which setMeta
     * treats as nothing to restore.
     */
    data class StickerMeta(
            val originUrl: Uri,
            val tag: String,
            var translationX: Float = 0f, var translationY: Float = 0f,
            var width: Int = 0, var height: Int = 0,
            var rotation: Float = 0f,
            var centerX: Int = 0, var centerY: Int = 0
    )

    fun setSticker(uri: Uri) {
        /**
         * Glide decodes the bitmap asynchronously and places it in the image view; a null context
         * throws here.
         */
        Glide.with(context!!).asBitmap().load(uri).into(imageView)
    }
}
