/*
 * Turns a CardView into a floating video window that holds a player view, a thin progress bar and
 * an inflated control overlay, and moves between a small size, an enlarged size and full screen.
 * One touch listener drives it in two modes chosen by isFullScreen. In windowed mode it drags,
 * pinch-resizes, fades near the top or bottom edge, dismisses when released past them, and
 * otherwise snaps to one of eight dock codes kept in lastStayPos. In full-screen mode a vertical
 * drag shrinks the card, and the release leaves full screen, dismisses, or counts as a tap for
 * showing controls and double-tap seeking. frameWidth and frameHeight hold the resting size that
 * every docking calculation reads, and the overlay controls do nothing until attachPlayer has run.
 */
package com.galteren.pip_player

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import com.galteren.app.R

import com.galteren.pip_player.View.DoubleTapEffectView
import com.galteren.pip_player.View.PipPlayerCallback
import com.galteren.pip_player.View.PipPlayerView

import kotlin.math.sqrt

/**
 * iWidth and iHeight are the small resting size and the lower pinch limit. iScreenWidth and
 * iScreenHeight replace the built-in 1080x1920 defaults only when both are nonzero. watermark and
 * sourceUrl feed the overlay's logo button. A sourceUrl containing "/shorts" switches the card to
 * portrait proportions.
 */
@SuppressLint("ClickableViewAccessibility")
class PipContainer(

    val activity: Activity,
    val iWidth: Int,
    val iHeight: Int,
    val iScreenWidth: Int,
    val iScreenHeight: Int,
    val callback: PipContainerCallback,
    val watermark: Uri? = null,
    val sourceUrl: String? = null

) : CardView(activity) {

    /**
     * Dock and direction codes that are only compared for equality. The four *_HIDDEN codes park
     * the card mostly off-screen so that a hiddenEdgePadding-wide strip stays visible. TOP and
     * DOWN record the vertical fling direction in full screen. UNDEFINED means that no direction
     * was picked.
     */
    companion object {
        const val REQUEST_FULLSCREEN_PIP: Int = 90
        val UNDEFINED = 170
        val TOP_LEFT = 90
        val TOP_RIGHT = 91
        val BOTTOM_LEFT = 92
        val BOTTOM_RIGHT = 93
        val TOP_LEFT_HIDDEN = 106
        val TOP_RIGHT_HIDDEN = 107
        val BOTTOM_LEFT_HIDDEN = 108
        val BOTTOM_RIGHT_HIDDEN = 109
        val TOP = 122
        val DOWN = 123
    }

    // Dismiss callback
    interface PipContainerCallback {
        /**
         * The only caller is dismiss(), which does nothing else. Removing the view from its parent
         * and calling destroy() are left to the implementer.
         */
        fun onDismiss(container: PipContainer)
    }

    // Player Settings
    var isPaused: Boolean = false
    /**
     * Selects which half of the touch listener runs, and whether resetFullscreenPos and
     * onPlayerTap treat the card as full screen.
     */
    var isFullScreen: Boolean = false
    /**
     * Set by enlarge() and by leaving full screen, cleared by reduce(). A pinch only enlarges when
     * this is false and only reduces when it is true.
     */
    var isLargeMode: Boolean = false
    var isMuted: Boolean = false

    // Controls
    private var totalDuration: Int = 0
    private var playerProgressBar: ProgressBar? = null
    private var bottomControlFadeoutTimer: CountDownTimer? = null
    private var centerControlFadeoutTimer: CountDownTimer? = null
    private var isPinchDragging = false
    private var fullscreenSeekBar: SeekBar? = null
    private var currentTimeStamp: TextView? = null
    private var totalTimeStamp: TextView? = null
    /**
     * The percentage (0-100) last chosen by the user's finger. onStopTrackingTouch converts it
     * into a seek target.
     */
    private var lastSeekbarProgress: Int = 0
    /**
     * While true, setPlayProgress leaves the seek bar thumb alone, so playback updates don't pull
     * it away from under the finger.
     */
    internal var isSeekbarDragging: Boolean = false

    // Player variables
    private var playerContentView: PipPlayerView? = null
    /**
     * Time of the previous tap in milliseconds. onPlayerTap compares against it to detect a second
     * tap within 300 ms.
     */
    private var lastTapTrigger: Long = 0

    // Useful variables
    private var toolbarHeight: Int = 0
    private var bottomBarHeight: Int = 0
    /**
     * dx and dy are the offset from the finger's raw position to the view's top-left at
     * ACTION_DOWN. Adding them back on each move keeps the card under the same grab point.
     */
    private var dx = 0f
    private var dy = 0f
    private var lastY = 0f
    private var lastX = 0f
    /**
     * originX and originY record the card position at ACTION_DOWN, so ACTION_UP can measure how
     * far and how fast the card moved.
     */
    private var originX = 0f
    private var originY = 0f
    private var lastTouchMs: Long = 0
    /**
     * Direction of the latest move step, as a corner code. When it equals lastStayPos at release,
     * the snap falls back to quadrant logic.
     */
    private var lastDragDirection = UNDEFINED
    /**
     * Current dock code. smoothSlideTo sets it as soon as the slide starts, not when the slide
     * ends.
     */
    var lastStayPos = TOP_RIGHT
    private var lastFlingDirection = UNDEFINED
    private var originEventX: Float = 0f
    private var originEventY: Float = 0f
    private var initFrameHeight: Int = 0
    private var initFrameWidth: Int = 0
    /**
     * Resting size that smoothSlideTo uses to compute corner coordinates. enlarge, reduce and
     * toggleFullscreen set it right away, while the real layout size is still animating toward it.
     */
    private var frameWidth: Int = iWidth
    private var frameHeight: Int = iHeight
    /**
     * Fallback screen size, used only when the constructor gets a zero for either dimension.
     */
    private var screenHeight: Int = 1920; // init 1920
    private var screenWidth: Int = 1080; // init 1080
    private var lastXDiff = 0f
    private var lastYDiff = 0f
    /**
     * Gap between a docked card and the screen edges, bars included. hiddenEdgePadding is how much
     * of a hidden card stays on screen. Both can be changed through updatePadding.
     */
    private var edgePadding: Int = Utils.dip(context, 8)
    private var hiddenEdgePadding: Int = Utils.dip(context, 48)
    /**
     * Set by a downward fling in full screen. The width animation in toggleFullscreen checks it
     * when it ends and dismisses if it is set.
     */
    private var flagShouldDissmiss: Boolean = false
    private val SWIPE_MIN_DISTANCE = 0
    /**
     * With SWIPE_MIN_DISTANCE at 0, the distance test in the full-screen ACTION_UP always passes,
     * so speed alone decides. 200 / 100 is integer division and gives a threshold of 2 px per
     * millisecond.
     */
    private val SWIPE_THRESHOLD_VELOCITY = 200
    /**
     * Scale factor of the last pinch event only, not a running total. ACTION_UP reads it as the
     * pinch direction: above 1 means the fingers were spreading.
     */
    private var lastPinchScaleFactor: Float = 0f

    /**
     * Inflated overlay. It stays null until attachPlayer runs, so every show/hide helper before
     * then is a no-op.
     */
    internal var coverRootView: RelativeLayout? = null

    private var doubleTapEffectView: DoubleTapEffectView? = null

    // Pinch
    private val scaleDetector: ScaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Scales the current width and height by the same per-event factor, so the aspect ratio
        // holds. The resize applies only while the new width stays between iWidth and 75% of the
        // screen width. For example, with a width of 540 on a 1080 screen the limit is 810, and a
        // factor of 1.1 gives 594, which is applied. The ACTION_UP handler later replaces this
        // size with frameWidth/frameHeight or an enlarge/reduce animation.
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val scaleFactor = detector.scaleFactor
            val maxWidth = screenWidth * 0.75f
            val minWidth = iWidth
            val newWidth = width * scaleFactor
            val newHeight = height * scaleFactor
            if (newWidth <= maxWidth && newWidth >= minWidth) {
                layoutParams.width = newWidth.toInt()
                layoutParams.height = newHeight.toInt()
                requestLayout()
            }
            lastPinchScaleFactor = scaleFactor
            // Marks the gesture as a pinch so ACTION_MOVE stops dragging and ACTION_UP treats the
            // release as a resize, not a fling. It is cleared at the end of the windowed ACTION_UP
            // snap branch.
            isPinchDragging = true
            return true
        }
    })

    private var isShortVideo = false
    private var enlargeWidth = 0f
    private var enlargeHeight = 0f

    init {
        // default settings
        radius = 8f
        // Elevation and z lift the card above sibling views. The call is guarded because these
        // properties start at API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Set elevation, cover over the webview
            elevation = Utils.dip(context, 4).toFloat()
            z = Utils.dip(context, 4).toFloat()
        }

        // A null sourceUrl counts as a normal landscape video.
        isShortVideo = sourceUrl != null && sourceUrl.contains("/shorts")
        // Portrait videos swap the two sizes, so the card starts iHeight wide and iWidth tall.
        layoutParams = if (isShortVideo) {
            FrameLayout.LayoutParams(frameHeight, frameWidth)
        } else {
            FrameLayout.LayoutParams(frameWidth, frameHeight)
        }

        if (iScreenWidth != 0 && iScreenHeight != 0) {
            screenWidth = iScreenWidth
            screenHeight = iScreenHeight
        }
        // The enlarged width is 75% of the screen width, and the height follows from 16:9, or 9:16
        // for shorts. For example, a 1080 screen gives 810 wide and 810 / (16/9) = 455.6, so 455
        // tall after toInt. A short gets 810 / (9/16) = 1440 tall.
        enlargeWidth = screenWidth * 0.75f
        enlargeHeight = enlargeWidth / (if (isShortVideo) 9f / 16 else 16f / 9)

        setCardBackgroundColor(Color.BLACK)
        // Try setting up touch
        setOnTouchListener { view, event ->
            when (!isFullScreen) {
                // Windowed mode. Every event goes to the pinch detector first, so pinch state is
                // current before the drag logic reads isPinchDragging.
                true -> {
                    scaleDetector.onTouchEvent(event)
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            // Records the grab offset, the start position and the start time that
                            // ACTION_MOVE and ACTION_UP measure against.
                            Utils.Log("ACTION DOWN")
                            // Capture for motion event
                            dx = view.x - event.rawX
                            dy = view.y - event.rawY
                            // Capture for fling listener
                            originX = x
                            originY = y
                            lastX = x
                            lastY = y
                            lastTouchMs = System.currentTimeMillis()
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // While a pinch is in progress the card is not moved. Only the scale
                            // listener changes it.
                            if (!isPinchDragging) {
                                var newX: Float
                                var newY: Float
                                // Record origin (e.g Snapped to)
                                val oX = this.x
                                val oY = this.y

                                // Current
                                val x = event.rawX
                                newX = x + dx
                                newY = event.rawY + dy
                                // Check where is it going
                                lastXDiff = newX - oX
                                lastYDiff = newY - oY
                                // A step counts as a diagonal only when both axes moved more than
                                // 10 px. For example, (-15, -12) gives TOP_LEFT, while (-15, 4)
                                // falls through and reuses lastStayPos.
                                if (lastXDiff < -10 && lastYDiff < -10) {
                                    lastDragDirection = TOP_LEFT
                                } else if (lastXDiff > 10 && lastYDiff < -10) {
                                    lastDragDirection = TOP_RIGHT
                                } else if (lastXDiff < -10 && lastYDiff > 10) {
                                    lastDragDirection = BOTTOM_LEFT
                                } else if (lastXDiff > 10 && lastYDiff > 10){
                                    lastDragDirection = BOTTOM_RIGHT
                                } else {
                                    lastDragDirection = lastStayPos
                                }

                                // Control edge constraints
                                val padding = Utils.dip(context, 8)
                                val xBound = screenWidth.toFloat()
                                // Left Right Constrain
                                if (newX > (0f - frameWidth - padding) && newX < (xBound - padding)) {
                                    this.x = newX
                                }
                                // Top Bottom Constrain (Add transparency based on padding)
                                val btDiff = newY + frameHeight
                                if (newY < 0) {
                                    val topDiffPercentage = Math.abs(1f - (Math.abs(newY) / frameHeight))
                                    this.alpha = topDiffPercentage
                                } else if (btDiff > screenHeight){
                                    val bottomDiffPercentage = (screenHeight - newY) / frameHeight
                                    Utils.Log("btDiff -> bottomDiffPercentage")
                                    this.alpha = bottomDiffPercentage
                                }
                                this.y = newY
                                // Listen to fling
                                lastX = this.x
                                lastY = this.y
                            }
                        }

                        MotionEvent.ACTION_UP -> {
                            // Calculate Fling (If got)
                            val fVX = (x - originX).toDouble()
                            val fVY = (y - originY).toDouble()
                            val velocity = sqrt(fVX * fVX + fVY * fVY)
                            val eventTime = System.currentTimeMillis()
                            val finalVelocity = velocity / (eventTime - lastTouchMs)
                            Utils.Log("$x, $y, $fVX, $fVY, $originX, $originY = $velocity, $finalVelocity")

                            // The pinch resize was only a preview. The size goes back to
                            // frameWidth/frameHeight before enlarge() or reduce() animates to the
                            // real target.
                            if (isPinchDragging) {
                                // Set the view width back to the enlarged version
                                layoutParams.width = frameWidth
                                layoutParams.height = frameHeight
                                requestLayout()
                            }

                            Utils.Log("ACTION UP")

                            // pinch
                            if (isPinchDragging) {
                                // A shrinking pinch reduces only from large mode, and a spreading
                                // pinch enlarges only from small mode. A pinch in the same
                                // direction as the current mode just restores the previous size.
                                if (lastPinchScaleFactor < 1f && isLargeMode) {
                                    reduce()
                                } else if (lastPinchScaleFactor > 1f && !isLargeMode){
                                    enlarge()
                                }
                            }

                            // A release counts as a tap when it comes within 300 ms, either axis's
                            // last step is under 10 px, and the average speed is at most 1 px/ms.
                            // A tap also makes the snap below return to lastStayPos instead of a
                            // new corner.
                            var isTap = false
                            Utils.Log("xDiff -> ${Math.abs(lastXDiff)}, yDiff -> ${Math.abs(lastYDiff)}")

                            // Check if tapped (rough)
                            // Tap detection
                            if (eventTime - lastTouchMs < 300) {
                                // not a tap if move too much
                                if (Math.abs(lastXDiff) < 10 || Math.abs(lastYDiff) < 10) {
                                    if (finalVelocity <= 1) {
                                        isTap = true
                                        onPlayerTap()
                                    }
                                }
                            }

                            // Slide out check
                            if (!isPinchDragging && (lastY < 0) && (Math.abs(lastY) > (frameHeight * 0.0))) {
                                // With the threshold at frameHeight * 0.0, any release with the
                                // top edge above the screen slides the card a further 48-dip
                                // margin past the top, and dismisses it when the animation ends.
                                this@PipContainer.animate().y(0 - frameHeight.toFloat() - Utils.dip(context, 48)).setDuration(300).setInterpolator(AccelerateDecelerateInterpolator()).setListener(object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        dismiss()
                                    }
                                }).start()
                            } else if (!isPinchDragging && (lastY + frameHeight) > (screenHeight + (frameHeight * 0.0))) {
                                // Mirror of the top case: if the bottom edge is below
                                // screenHeight, the card slides past the bottom and is dismissed.
                                this@PipContainer.animate().y(screenHeight + frameHeight.toFloat() + Utils.dip(context, 48)).setDuration(300).setInterpolator(AccelerateDecelerateInterpolator()).setListener(object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        dismiss()
                                    }
                                }).start()
                            } else { // SNAPBACK to default pos
                                // The card stays, so any edge fade from dragging is undone before
                                // it snaps.
                                this@PipContainer.alpha = 1f
                                // check if left or right threshold reached
                                val leftStay = ((lastX < 0) && (Math.abs(lastX) > (frameWidth * 0.33333333333f)))
                                val rightStay = ((lastX + frameWidth) > (screenWidth + (frameWidth * 0.33333333333f)))
                                // check if need to stay hidden or not
                                var tempPos: Int

                                // We use dragDirection to trigger snap because it gives better results
                                if (lastDragDirection != lastStayPos) {
                                    // If the last step had a clear diagonal, the card follows that
                                    // diagonal rather than its current quadrant, so a short flick
                                    // toward a corner still lands there.
                                    tempPos = when (lastDragDirection) {
                                        TOP_LEFT -> if (leftStay || rightStay) TOP_LEFT_HIDDEN else TOP_LEFT
                                        TOP_RIGHT -> if (leftStay || rightStay) TOP_RIGHT_HIDDEN else TOP_RIGHT
                                        BOTTOM_LEFT -> if (leftStay || rightStay) BOTTOM_LEFT_HIDDEN else BOTTOM_LEFT
                                        BOTTOM_RIGHT -> if (leftStay || rightStay) BOTTOM_RIGHT_HIDDEN else BOTTOM_RIGHT
                                        else -> TOP_RIGHT
                                    }
                                } else {
                                    // Calculate and decide snap direction
                                    val cX = this.x + frameWidth/2
                                    // Picks the dock from the screen quadrant that holds the
                                    // card's centre. A centre exactly on a half line matches no
                                    // branch and falls to TOP_RIGHT.
                                    val cY = this.y + frameHeight/2
                                    val halfX = screenWidth/2
                                    val halfY = screenHeight/2
                                    // 1 - 4 quadrant logic
                                    tempPos = when {
                                        cX < halfX && cY < halfY -> if (leftStay || rightStay) TOP_LEFT_HIDDEN else TOP_LEFT
                                        cX > halfX && cY < halfY -> if (leftStay || rightStay) TOP_RIGHT_HIDDEN else TOP_RIGHT
                                        cX < halfX && cY > halfY -> if (leftStay || rightStay) BOTTOM_LEFT_HIDDEN else BOTTOM_LEFT
                                        cX > halfX && cY > halfY -> if (leftStay || rightStay) BOTTOM_RIGHT_HIDDEN else BOTTOM_RIGHT
                                        else -> TOP_RIGHT
                                    }
                                }
                                // another check, is pinch dragging?
                                // if true we snap back to original position
                                tempPos = if (isPinchDragging) lastStayPos else tempPos
                                // Reset pinch state, this is the end of touch event
                                isPinchDragging = false

                                // A tap keeps the current dock. smoothSlideTo still runs so the
                                // card settles back exactly onto it.
                                smoothSlideTo(if (isTap) lastStayPos else tempPos)

                            }
                        }
                    }
                }

                // Full-screen mode. A drag shrinks the card, and the release decides whether to
                // leave full screen, dismiss, or handle a tap.
                false -> {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            // Capture for motion event
                            dx = view.x - event.rawX
                            dy = view.y - event.rawY
                            // Capture for fling listener
                            originX = x
                            originY = y
                            originEventX = event.x
                            originEventY = event.y
                            lastTouchMs = System.currentTimeMillis()
                            // The screen size at the start of the gesture is the reference for how
                            // far the drag has progressed and where the shrinking card is
                            // anchored.
                            initFrameHeight = screenHeight
                            initFrameWidth = screenWidth
                        }
                        MotionEvent.ACTION_MOVE -> {

                            // diffY is where the card's top would be after following the finger.
                            // Its share of the screen height drives the shrink.
                            val diffX = event.rawX + dx
                            val diffY = event.rawY + dy

                            // Enlarge
                            val adjuster = Math.abs(diffY) / initFrameHeight

                            // Enlarge if reach threshold
                            // if decrease enough then RESIZE
                            val newFrameHeight = (frameWidth - (frameWidth * adjuster.toDouble())).toInt()
                            val newWidth = (frameHeight - (frameHeight * (adjuster.toDouble() * 1.5))).toInt()
                            if (newFrameHeight >= enlargeWidth) layoutParams.width = newFrameHeight
                            if (newWidth >= enlargeHeight) layoutParams.height = newWidth

                            Utils.Log("fWidth->$frameWidth, fHeight->$frameHeight, iFWidth->$initFrameWidth, iFHeight->$initFrameHeight, nW->$newFrameHeight, nH->$newWidth")

                            // Any positive offset counts as downward. Zero or upward counts as
                            // TOP, which only leaves full screen on a fling.
                            lastFlingDirection = if (diffY > 0) DOWN else TOP
                            // Snap to coordinate (x axis)
                            val diff = initFrameWidth - layoutParams.width
                            // diff and ydiff are how much narrower and shorter the card is than
                            // the screen. x = diff puts the card's right edge on the screen's
                            // right edge, and yMargin centres it vertically.
                            val ydiff = initFrameHeight - layoutParams.height
                            val xMargin: Float = diff.toFloat() // set so the frame to be on the left side
                            val yMargin: Float = ydiff / 2f +0
                            // Restrict for top
                            val toolbarHeight = edgePadding + this.toolbarHeight
                            // Restrict for bottom
                            val bottomBarHeight = edgePadding + this.bottomBarHeight

                            // Keeps the shrinking card anchored toward the corner it will dock at.
                            // Top docks cap y at edgePadding + toolbarHeight, and bottom docks
                            // lift the card by edgePadding + bottomBarHeight. A hidden dock code
                            // matches no branch, so the position is left unchanged.
                            when (lastStayPos) {
                                TOP_RIGHT -> {
                                    if (diff - Utils.dip(context, 8) > 0) this.x = xMargin - Utils.dip(context, 8)
                                    if (yMargin <= toolbarHeight.toFloat()) this.y = yMargin
                                    else this.y = toolbarHeight.toFloat()
                                }

                                TOP_LEFT -> {
                                    if (diff < Utils.dip(context, 8)) this.x = xMargin
                                    else this.x = Utils.dip(context, 8).toFloat()
                                    if (yMargin <= toolbarHeight.toFloat()) this.y = yMargin
                                    else this.y = toolbarHeight.toFloat()
                                }

                                BOTTOM_RIGHT -> {
                                    if (diff - Utils.dip(context, 8) > 0) this.x = xMargin - Utils.dip(context, 8)
                                    if (ydiff - bottomBarHeight > 0) this.y = ydiff.toFloat() - bottomBarHeight
                                }

                                BOTTOM_LEFT -> {
                                    if (diff < Utils.dip(context, 8)) this.x = xMargin
                                    else this.x = Utils.dip(context, 8).toFloat()
                                    if (ydiff - bottomBarHeight > 0) this.y = ydiff.toFloat() - bottomBarHeight
                                }
                            }
                            requestLayout()
                            Utils.Log("yMargin -> $yMargin, context.dip48->${Utils.dip(context, 48)}")
                        }
                        // Speed is measured from the card's movement since ACTION_DOWN. During the
                        // shrink the card moves only through the x/y values set above, not by
                        // following the finger.
                        MotionEvent.ACTION_UP -> {
                            // Calculate Fling (If got)
                            val fVX = (x - originX).toDouble()
                            val fVY = (y - originY).toDouble()
                            val velocity = sqrt(fVX * fVX + fVY * fVY)
                            val eventTime = System.currentTimeMillis()
                            val finalVelocity = velocity / (eventTime - lastTouchMs)
                            val distance = Math.abs(fVY)

                            if (distance >= SWIPE_MIN_DISTANCE && finalVelocity >= SWIPE_THRESHOLD_VELOCITY / 100) {
                                // Respect swipe direction
                                if (lastFlingDirection == DOWN) {
                                    toggleFullscreen()
                                    flagShouldDissmiss = true
                                } else {
                                    toggleFullscreen()
                                }
                            } else {
                                // Trigger it as a tap if direction not correct
                                if (eventTime - lastTouchMs < 300 && (Math.abs(lastXDiff) < 10 || Math.abs(lastYDiff) < 10)) {
                                    // The left or right half of the screen picks the seek
                                    // direction, passed as TOP_LEFT or TOP_RIGHT, which
                                    // onPlayerTap uses for double-tap seeking.
                                    onPlayerTap(if ((event.rawX >= (screenWidth/2)) ) TOP_RIGHT else TOP_LEFT)
                                } else if (height <= (initFrameHeight * (2 / 3f))) {
                                    // Respect the ratio if too small
                                    toggleFullscreen()
                                }
                                // Still full screen after a tap or a short drag: animates back to
                                // full size at the margin origin. It does nothing after the toggle
                                // above, because isFullScreen is false by then.
                                resetFullscreenPos()
                            }
                        }
                    }
                }
            }
            true
        }
        enlarge()
    }

    /**
     * Animates from the current size to the enlarged size over 150 ms. Only the width updates call
     * requestLayout, and the height updates ride on those passes. When the width animation ends,
     * the card re-docks at lastStayPos using the new frame size.
     */
    private fun enlarge() {
        // enlarge videowrapper
        // change the width of viewcontainer
        val enlargeSize = ValueAnimator.ofInt(width, enlargeWidth.toInt())
        val enlargeSize2 = ValueAnimator.ofInt(height, enlargeHeight.toInt())
        enlargeSize.interpolator = AccelerateDecelerateInterpolator()
        enlargeSize.duration = 150
        enlargeSize.addUpdateListener {
            val newLayoutSize = it.animatedValue as Int
            layoutParams.width = newLayoutSize
            requestLayout()
        }
        enlargeSize.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                // locate pos
                smoothSlideTo(lastStayPos)
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {}
        })
        enlargeSize2.interpolator = AccelerateDecelerateInterpolator()
        enlargeSize2.duration = 150
        enlargeSize2.addUpdateListener {
            val newLayoutSize = it.animatedValue as Int
            layoutParams.height = newLayoutSize
        }
        enlargeSize.start()
        enlargeSize2.start()
        // Set before the animators have progressed, so a smoothSlideTo in the meantime already
        // targets the enlarged size.
        frameWidth = enlargeWidth.toInt()
        frameHeight = enlargeHeight.toInt()
        isLargeMode = true
    }

    /**
     * Like enlarge but back to iWidth x iHeight. No duration is set, so both animators use
     * ValueAnimator's default. Both update listeners request layout.
     */
    private fun reduce() {
        // reduce videowrapper
        // change the width of viewcontainer
        val reduceSize = ValueAnimator.ofInt(width, iWidth)
        val reduceSize2 = ValueAnimator.ofInt(height, iHeight)
        reduceSize.interpolator = AccelerateDecelerateInterpolator()
        reduceSize.addUpdateListener {
            val newLayoutSize = it.animatedValue as Int
            layoutParams.width = newLayoutSize
            requestLayout()
        }
        reduceSize.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                // locate pos
                smoothSlideTo(lastStayPos)
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {}
        })
        reduceSize2.interpolator = AccelerateDecelerateInterpolator()
        reduceSize2.addUpdateListener {
            val newLayoutSize = it.animatedValue as Int
            layoutParams.height = newLayoutSize
            requestLayout()
        }
        reduceSize.start()
        reduceSize2.start()
        frameWidth = iWidth
        frameHeight = iHeight
        isLargeMode = false
    }

    private fun injectControlOverlay() {
        val inflater = LayoutInflater.from(context)
        // Inflated without a parent and added last in attachPlayer, so it draws over the player
        // and the progress bar.
        coverRootView = inflater.inflate(R.layout.item_pip_control, null) as RelativeLayout
        // The icon shows the action the next press will take: the pause icon while playing, the
        // play icon while paused.
        coverRootView?.findViewById<ImageView>(R.id.center_pause)?.setOnClickListener {
            if (isPaused) {
                isPaused = false
                playerContentView?.play()
                coverRootView?.findViewById<ImageView>(R.id.center_pause)?.setImageResource(R.drawable.ic_pause)
            } else {
                isPaused = true
                playerContentView?.pause()
                coverRootView?.findViewById<ImageView>(R.id.center_pause)?.setImageResource(R.drawable.ic_play)
            }
        }
        // The right-side button is shown for left-hidden docks (see smoothSlideTo). It brings the
        // card back to the matching visible left corner, with any dock other than TOP_LEFT_HIDDEN
        // treated as bottom.
        coverRootView?.findViewById<ImageView>(R.id.right_pause)?.setOnClickListener {
            smoothSlideTo(if (lastStayPos == TOP_LEFT_HIDDEN) TOP_LEFT else BOTTOM_LEFT)
        }

        // Mirror for right-hidden docks: it returns to TOP_RIGHT or BOTTOM_RIGHT.
        coverRootView?.findViewById<ImageView>(R.id.left_pause)?.setOnClickListener {
            smoothSlideTo(if (lastStayPos == TOP_RIGHT_HIDDEN) TOP_RIGHT else BOTTOM_RIGHT)
        }

        coverRootView?.findViewById<ImageView>(R.id.center_fullscreen)?.setOnClickListener {
            toggleFullscreen()
        }

        coverRootView?.findViewById<ImageView>(R.id.center_close)?.setOnClickListener {
            dismiss()
        }

        coverRootView?.findViewById<ImageView>(R.id.center_mute)?.setOnClickListener {
            toggleMute()
        }

        // The logo is shown and clickable only when a watermark was given. The click does nothing
        // when sourceUrl is null or empty.
        if (watermark != null) {
            val watermarkView = coverRootView?.findViewById<ImageView>(R.id.watermark)
            watermarkView?.setImageURI(watermark)
            watermarkView?.setOnClickListener {
                sourceUrl?.let {
                    if (it.isNotEmpty()) {
                        try {
                            // First tries a direct VIEW intent. If starting it throws, for example
                            // because no activity can handle it, it retries through a system
                            // chooser with its own title.
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(it)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(browserIntent)
                        } catch (e: Exception) {
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                            val chooserIntent = Intent.createChooser(browserIntent, "開啟於").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(chooserIntent)
                        }
                    }
                }
            }
        }

        currentTimeStamp = coverRootView?.findViewById(R.id.currentTimeStamp)
        totalTimeStamp = coverRootView?.findViewById(R.id.totalTimeStamp)
        fullscreenSeekBar = coverRootView?.findViewById(R.id.seekBar)

        fullscreenSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags are recorded. Programmatic updates from setPlayProgress must not
                // become a seek target.
                if (fromUser) lastSeekbarProgress = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isSeekbarDragging = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isSeekbarDragging = false
                delayHideBottomControl()
                // Converts the percentage into a position in the duration's units. For example,
                // totalDuration 200 and progress 25 seek to 50. It also restarts the 3 s
                // bottom-control hide timer.
                playerContentView?.seek((totalDuration * (lastSeekbarProgress.toFloat() / 100)).toInt())
            }
        })

        doubleTapEffectView = coverRootView?.findViewById(R.id.doubleTapEffectView)

        addView(coverRootView)
    }

    private fun injectProgressBar() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated and added after the player content, so it sits above the video.
        playerProgressBar = inflater.inflate(R.layout.player_progress_bar, null) as ProgressBar
        addView(playerProgressBar)
        val padding = Utils.dip(context, 4)
        val parms = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            padding
        )
        // Moved down by half of its 4-dip height, so it hugs the card's bottom edge.
        playerProgressBar!!.translationY =
            Utils.dip(context, 2).toFloat()
        parms.gravity = Gravity.BOTTOM
        playerProgressBar!!.layoutParams = parms
    }

    // Player INTAKE LINK
    fun attachPlayer(playerView: PipPlayerView) {
        // The order matters. Player content goes in first, then the progress bar, then the
        // overlay, so each later child draws above the earlier ones. The overlay exists only after
        // this call, and the center control starts hidden.
        playerContentView = playerView
        playerContentView!!.attachListener(object : PipPlayerCallback {
            override fun onProgress(percentage: Int, current: Int, duration: Int) {
                // Playback progress goes through setPlayProgress, which sends the view updates
                // through Utils.runOnUiThread.
                setPlayProgress(percentage, current, duration)
            }

            override fun onComplete() {
                Utils.runOnUiThread(context) {
                    showCenterControl()
                }
            }
        })
        addView(playerContentView!!.contentView)
        injectProgressBar()
        // attach progress bar
        injectControlOverlay()

        // initialize control
        hideCenterControl()
    }

    /**
     * progress is a percentage for both bars. current and duration go through Utils.translateTime
     * for the labels, and duration is stored so a seek bar release can turn a percentage back into
     * a position.
     */
    fun setPlayProgress(progress: Int, current: Int, duration: Int) {
        totalDuration = duration
        Utils.runOnUiThread(context) {
            playerProgressBar?.progress = progress
            currentTimeStamp?.text = Utils.translateTime(current, false)
            totalTimeStamp?.text = Utils.translateTime(duration, false)
            if (!isSeekbarDragging) {
                fullscreenSeekBar?.progress = progress
            }
        }
    }

    /**
     * x and y become the top-left position that resetFullscreenPos animates the card to in full
     * screen.
     */
    fun setContainerMargin(x: Int, y: Int, letScreenwidth: Int, letScreenHeight: Int) {
        // load intial settings to view stuff
        xMargin = x
        yMargin = y
    }

    private var xMargin: Int = 0
    private var yMargin: Int = 0

    /**
     * Defaults keep the current values, so callers can pass only what changed. The new values
     * apply at the next smoothSlideTo or full-screen drag.
     */
    fun updatePadding(newEdgePadding: Int = edgePadding, newHiddenEdgePadding: Int = hiddenEdgePadding, newToolbarHeight: Int = toolbarHeight, newBottomBarHeight: Int = bottomBarHeight) {
        edgePadding = newEdgePadding
        hiddenEdgePadding = newHiddenEdgePadding
        // Get toolbar height
        toolbarHeight = newToolbarHeight
        bottomBarHeight = newBottomBarHeight
    }

    /**
     * These delegate to the attached player and do nothing when none is attached or after
     * destroy().
     */
    fun pause() {
        playerContentView?.pause()
    }

    fun play() {
        playerContentView?.play()
    }

    fun seek(secs: Int) {
        playerContentView?.seek(secs)
    }

    /**
     * Only notifies the callback. The card stays in the hierarchy until the receiver removes it.
     */
    fun dismiss() {
        callback.onDismiss(this)
    }

    /**
     * Releases the player and drops the reference, so later pause, play, seek and tap seeks become
     * no-ops.
     */
    fun destroy() {
        playerContentView?.destroy()
        playerContentView = null
    }

    /**
     * Computes the dock's top-left from the screen size, frameWidth/frameHeight, edgePadding and
     * the bar heights, then animates there over 150 ms. For example, TOP_RIGHT on a 1080 screen
     * with frameWidth 810 and edgePadding 24 lands at x 246. A code outside the eight docks leaves
     * x and y at 0. Visible docks hide the side buttons, and hidden docks show the button on the
     * side still on screen.
     */
    fun smoothSlideTo(newStayPos: Int) {
        var x = 0f
        var y = 0f
        if (newStayPos == TOP_LEFT) {
            x = 0f + edgePadding
            y = 0f + edgePadding + toolbarHeight
            hideSideControl()
        } else if (newStayPos == TOP_RIGHT) {
            x = screenWidth.toFloat()-frameWidth - edgePadding
            y = 0f + edgePadding + toolbarHeight
            hideSideControl()
        } else if (newStayPos == BOTTOM_LEFT) {
            x = 0f + edgePadding
            y = screenHeight.toFloat()-frameHeight - edgePadding - bottomBarHeight
            hideSideControl()
        } else if (newStayPos == BOTTOM_RIGHT) {
            x = screenWidth.toFloat()-frameWidth - edgePadding
            y = screenHeight.toFloat()-frameHeight - edgePadding - bottomBarHeight
            hideSideControl()
        } else if (newStayPos == TOP_LEFT_HIDDEN) {
            // Left-hidden docks push all but hiddenEdgePadding px off the left edge. Right-hidden
            // docks start hiddenEdgePadding px before the right edge.
            x = 0 - frameWidth.toFloat() + hiddenEdgePadding
            y = 0 + edgePadding.toFloat() + toolbarHeight
            showRightControl()
        } else if (newStayPos == TOP_RIGHT_HIDDEN) {
            x = screenWidth.toFloat() - hiddenEdgePadding
            y = 0 + edgePadding.toFloat() + toolbarHeight
            showLeftControl()
        } else if (newStayPos == BOTTOM_LEFT_HIDDEN) {
            x = 0 - frameWidth.toFloat() + hiddenEdgePadding
            y = screenHeight.toFloat() - frameHeight.toFloat() - edgePadding.toFloat() - bottomBarHeight
            showRightControl()
        } else if (newStayPos == BOTTOM_RIGHT_HIDDEN) {
            x = screenWidth.toFloat() - hiddenEdgePadding
            y = screenHeight.toFloat() - frameHeight.toFloat() - edgePadding.toFloat() - bottomBarHeight
            showLeftControl()
        }
        this@PipContainer.animate().x(x).y(y).setInterpolator(AccelerateDecelerateInterpolator()).setDuration(150).start()
        // Clearing the step deltas means the next release starts from zero deltas in the tap and
        // drag-direction checks.
        lastStayPos = newStayPos
        lastXDiff = 0f
        lastYDiff = 0f
    }

    /**
     * Leaving full screen returns to the enlarged size, forces large mode, hides the bottom bar
     * and re-docks. Entering full screen targets the screen size, moves to the margin origin, and
     * shows the bottom bar with a 3 s auto-hide. Either way, the width animation's end triggers a
     * dismiss when the downward-fling flag is set.
     */
    fun toggleFullscreen() {
        val resizeWidth: ValueAnimator
        val resizeHeight: ValueAnimator
        if (isFullScreen) {
            isFullScreen = false
            resizeWidth = ValueAnimator.ofInt(width, enlargeWidth.toInt())
            resizeHeight = ValueAnimator.ofInt(height, enlargeHeight.toInt())
            frameWidth = enlargeWidth.toInt()
            frameHeight = enlargeHeight.toInt()
            isLargeMode = true
            coverRootView?.findViewById<ImageView>(R.id.center_fullscreen)?.setImageResource(R.drawable.ic_fullscreen_pip)
            coverRootView?.findViewById<View>(R.id.bottomShadow)?.visibility = View.GONE
            coverRootView?.findViewById<LinearLayout>(R.id.bottomControl)?.visibility = View.GONE
            smoothSlideTo(lastStayPos)
        } else {
            isFullScreen = true
            resizeWidth = ValueAnimator.ofInt(width, screenWidth)
            resizeHeight = ValueAnimator.ofInt(height, screenHeight)
            Utils.Log("fullscreen-> w->$screenWidth,h->$screenHeight")
            frameWidth = screenWidth
            frameHeight = screenHeight
            coverRootView?.findViewById<ImageView>(R.id.center_fullscreen)?.setImageResource(R.drawable.ic_exit_fullscreen_pip)
            resetFullscreenPos()
            showBottomControl()
            delayHideBottomControl()
        }
        resizeWidth.interpolator = AccelerateDecelerateInterpolator()
        resizeWidth.duration = 150
        resizeWidth.addUpdateListener {
            val newLayoutSize = it.animatedValue as Int
            layoutParams.width = newLayoutSize
            requestLayout()
        }
        resizeWidth.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                if (flagShouldDissmiss) dismiss()
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {}
        })
        resizeHeight.interpolator = AccelerateDecelerateInterpolator()
        resizeHeight.duration = 150
        resizeHeight.addUpdateListener {
            val newLayoutSize = it.animatedValue as Int
            layoutParams.height = newLayoutSize
        }
        resizeWidth.start()
        resizeHeight.start()
    }

    /**
     * Only acts in full screen. It animates to the (xMargin, yMargin) origin and to the full
     * screen size over 300 ms, which undoes a partial shrink from dragging.
     */
    private fun resetFullscreenPos() {
        if (isFullScreen) {
            // Snap the view based on init
            this@PipContainer.animate().x(xMargin.toFloat()).y(yMargin.toFloat()).setInterpolator(AccelerateDecelerateInterpolator()).setDuration(300).start()
            val resizeWidth = ValueAnimator.ofInt(width, screenWidth)
            resizeWidth.interpolator = AccelerateDecelerateInterpolator()
            resizeWidth.duration = 300
            resizeWidth.addUpdateListener {
                val newLayoutSize = it.animatedValue as Int
                layoutParams.width = newLayoutSize
                requestLayout()
            }
            resizeWidth.start()
            val resizeHeight = ValueAnimator.ofInt(height, screenHeight)
            resizeHeight.interpolator = AccelerateDecelerateInterpolator()
            resizeHeight.duration = 300
            resizeHeight.addUpdateListener {
                val newLayoutSize = it.animatedValue as Int
                layoutParams.height = newLayoutSize
                requestLayout()
            }
            resizeHeight.start()
        }
    }

    /**
     * In full screen the card is resized to the new screen at once. Otherwise it re-docks at
     * lastStayPos using the new bounds.
     */
    fun updateScreenSize(width: Int, height: Int) {
        screenHeight = height
        screenWidth = width
        if (isFullScreen) {
            layoutParams.height = screenHeight
            layoutParams.width = screenWidth
            requestLayout()
        } else {
            // Just snap back to position
            smoothSlideTo(lastStayPos)
        }

    }

    /**
     * The button icon is changed before the flag flips, so isMuted still describes the old state
     * while the branch runs.
     */
    private fun toggleMute() {
        if (isMuted) {
            coverRootView?.findViewById<ImageView>(R.id.center_mute)?.setImageResource(R.drawable.ic_mute)
            playerContentView?.unmute()
        } else {
            coverRootView?.findViewById<ImageView>(R.id.center_mute)?.setImageResource(R.drawable.ic_unmute)
            playerContentView?.mute()
        }
        isMuted = !isMuted
    }

    /**
     * Cancelling the previous timer means only the latest request counts: the bottom control hides
     * 3 s after the last call. The 1 s tick does nothing.
     */
    private fun delayHideBottomControl() {
        // prevent any empty timer
        if (bottomControlFadeoutTimer != null) {
            bottomControlFadeoutTimer?.cancel()
            bottomControlFadeoutTimer = null
        }
        bottomControlFadeoutTimer = object : CountDownTimer(3000, 1000) {
            override fun onFinish() {
                Utils.runOnUiThread(context) {
                    hideBottomControl()
                }
            }

            override fun onTick(millisUntilFinished: Long) {}
        }
        bottomControlFadeoutTimer?.start()
    }


    /**
     * Same restartable 3 s timer as the bottom control, but for the center control.
     */
    internal fun delayHideCenterControl() {
        // prevent any empty timer
        if (centerControlFadeoutTimer != null) {
            centerControlFadeoutTimer?.cancel()
            centerControlFadeoutTimer = null
        }
        centerControlFadeoutTimer = object: CountDownTimer(3000, 1000) {
            override fun onFinish() {
                Utils.runOnUiThread(context) {
                    hideCenterControl()
                }
            }

            override fun onTick(millisUntilFinished: Long) {}
        }
        centerControlFadeoutTimer?.start()
    }

    /**
     * Visibility turns on when the fade-in starts, so the control can be tapped during the fade.
     * Showing the center control also hides both side buttons.
     */
    internal fun showCenterControl() {
        val centerControl = coverRootView?.findViewById<RelativeLayout>(R.id.centerControl)
        centerControl?.let {
            it.animate().alpha(1f).setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    it.visibility = View.VISIBLE
                }
            }).start()
            // hide the left right control
            hideLeftControl()
            hideRightControl()
        }
    }

    /**
     * Visibility drops to GONE only when the 250 ms fade ends, so the control still counts as
     * visible until then.
     */
    internal fun hideCenterControl() {
        val centerControl = coverRootView?.findViewById<RelativeLayout>(R.id.centerControl)
        centerControl?.let {
            it.animate().alpha(0f).setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    it.visibility = View.GONE
                }
            }).start()
        }
    }

    /**
     * Reads visibility, not alpha, so a center control that is fading out still reports true.
     */
    private fun isCenterControlVisible(): Boolean {
        val centerControl = coverRootView?.findViewById<RelativeLayout>(R.id.centerControl)
        return centerControl?.visibility == VISIBLE
    }

    /**
     * Fades the bottom bar and its shadow in together. The shadow is force-unwrapped, so the
     * layout must contain bottomShadow whenever it contains bottomControl.
     */
    private fun showBottomControl() {
        val bottomControl = coverRootView?.findViewById<LinearLayout>(R.id.bottomControl)
        val bottomShadow = coverRootView?.findViewById<View>(R.id.bottomShadow)
        bottomControl?.let {
            bottomShadow!!.animate().alpha(1f).setDuration(250).start()
            it.animate().alpha(1f).setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    it.visibility = View.VISIBLE
                    bottomShadow.visibility = View.VISIBLE
                }
            }).start()
        }
    }

    /**
     * Runs from the fade timer and from taps. Both views become GONE only after the fade ends.
     */
    internal fun hideBottomControl() {
        val bottomControl = coverRootView?.findViewById<LinearLayout>(R.id.bottomControl)
        val bottomShadow = coverRootView?.findViewById<View>(R.id.bottomShadow)
        bottomControl?.let {
            bottomShadow!!.animate().alpha(0f).setDuration(250).start()
            it.animate().alpha(0f).setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    it.visibility = View.GONE
                    bottomShadow.visibility = View.GONE
                }
            }).start()
        }
    }

    /**
     * Used by the right-hidden docks. Showing one side button hides the center control and the
     * other side button, so at most one side button is visible at a time.
     */
    private fun showLeftControl() {
        val leftControl = coverRootView?.findViewById<RelativeLayout>(R.id.leftControl)
        leftControl?.let {
            it.animate().alpha(1f).setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    it.visibility = View.VISIBLE
                }
            }).start()
            // hide the center
            hideCenterControl()
            hideRightControl()
        }
    }

    private fun hideLeftControl() {
        val leftControl = coverRootView?.findViewById<RelativeLayout>(R.id.leftControl)
        leftControl?.let {
            it.animate().alpha(0f).setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    it.visibility = View.GONE
                }
            }).start()
        }
    }


    /**
     * Used by the left-hidden docks. It clears the center control and the left button the same
     * way.
     */
    private fun showRightControl() {
        val rightControl = coverRootView?.findViewById<RelativeLayout>(R.id.rightControl)
        rightControl?.let {
            it.animate().alpha(1f).setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    it.visibility = View.VISIBLE
                }
            }).start()
            // hide the center
            hideCenterControl()
            hideLeftControl()
        }
    }

    private fun hideRightControl() {
        val rightControl = coverRootView?.findViewById<RelativeLayout>(R.id.rightControl)
        rightControl?.let {
            it.animate().alpha(0f).setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    it.visibility = View.GONE
                }
            }).start()
        }
    }

    /**
     * Called for every visible dock, so a card brought back on screen drops both side buttons.
     */
    private fun hideSideControl() {
        hideLeftControl()
        hideRightControl()
    }

    /**
     * Windowed taps pass UNDEFINED, so a second tap within 300 ms does nothing. A full-screen
     * second tap seeks 10 units back or forward, in whatever units the player uses, and plays the
     * side effect. A slower tap toggles the center control, plus the bottom bar in full screen,
     * with hide timers.
     */
    private fun onPlayerTap(direction: Int = UNDEFINED) {
        val tapTime = System.currentTimeMillis()
        // if tap time is close, just fire a seek on next/previous
        if ((tapTime - lastTapTrigger) <= 300) {
            if (direction != UNDEFINED) {
                hideCenterControl()
                hideBottomControl()
                // just fire the seek on left or right
                if (direction == TOP_LEFT) {
                    playerContentView?.let {
                        it.seek(it.getCurrentPos() - 10)
                        doubleTapEffectView?.triggerLeft()
                    }
                } else if (direction == TOP_RIGHT) {
                    playerContentView?.let {
                        it.seek(it.getCurrentPos() + 10)
                        doubleTapEffectView?.triggerRight()
                    }
                }
            }
        } else {
            if (isCenterControlVisible()) {
                hideCenterControl()
                hideBottomControl()
            } else {
                showCenterControl()
                delayHideCenterControl() // intialize the counter
                if (isFullScreen) {
                    showBottomControl()
                    delayHideBottomControl()
                }
            }
        }
        // Updated on every tap, so taps 200 ms apart keep chaining. For example, taps at 0, 200
        // and 450 ms each count as a second tap of the one before.
        lastTapTrigger = tapTime
    }
}
