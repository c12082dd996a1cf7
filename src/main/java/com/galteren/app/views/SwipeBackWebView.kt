/*
 * Turns drags on a WebView into two gestures: a horizontal swipe that slides the view sideways,
 * and a downward pull at the top of the page that lowers it. Both report progress to SwipeCallback
 * as a percentage of the view's size. onTouchEvent measures each move from the ACTION_DOWN point
 * and locks one direction per gesture. On release it commits, releases or cancels, then
 * settleToStart animates the view home and resetState clears the gesture. Each event still reaches
 * WebView, while overScrollBy holds back overscroll whenever the view is displaced or locked
 * sideways.
 */
package com.galteren.app.views

import android.animation.Animator
import android.content.Context
import android.graphics.Point
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import com.galteren.app.intDpToPx

/**
 * controller is only asked whether background quotes exist, which decides if a leftward swipe can
 * commit.
 */
class SwipeBackWebView(context: Context, val controller: QuoteStackView, val callback: SwipeCallback) : WebView(context) {

    private var lastX = -1f
    private var lastY = -1f
    private var screenWidth = 0
    private var swipeEnabled = true
    var shouldPreventWebviewScroll = false
    private var isInBackground = false
    /**
     * Last horizontal percentage. Neither settleToStart nor resetState clears it, so it stays
     * readable after the gesture.
     */
    var lastDragPercentage = 0
        private set

    private var currentPercent = 0
    private var lastHorizontalPercent = 0
    private var isShown = false
    private var isPositioned = false
    private var isFadingIn = false
    private var lastDirection = DIRECTION_NONE
    private var lockedDirection = DIRECTION_NONE
    private var dragDeltaX = 0f
    private var dragDeltaY = 0f
    private var downRawX = 0f
    private var downRawY = 0f
    private var horizontalDrag = false
    private var verticalDrag = false
    private var verticalCommitted = false
    private var horizontalCommitted = false
    private var pendingFling = false
    private var verticalThresholdPassed = false
    private var wasScrolled = false
    private var animating = false

    var velocityTracker = VelocityTracker.obtain()
    private var velocityTrackerRecycled = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The tracker is recycled on detach, so a view attached again needs a fresh one. The flag
        // keeps recycle from running twice.
        if (velocityTrackerRecycled) {
            velocityTracker = VelocityTracker.obtain()
            velocityTrackerRecycled = false
        }
    }

    override fun onDetachedFromWindow() {
        if (!velocityTrackerRecycled) {
            velocityTracker.recycle()
            velocityTrackerRecycled = true
        }
        super.onDetachedFromWindow()
    }

    interface SwipeCallback {
        fun onSwipeProgress(direction: Int, percent: Int)
        fun onSwipeCommitted(direction: Int)
        fun onSwipeCancelled()
        fun onSwipeReleased()
        fun onRawTouch(event: MotionEvent)
    }

    /**
     * Ends a gesture by clearing the lock and deltas. currentPercent and lastHorizontalPercent are
     * left for settleToStart to reset.
     */
    private fun resetState() {
        lockedDirection = DIRECTION_NONE
        dragDeltaX = 0f
        dragDeltaY = 0f
        horizontalDrag = false
        verticalDrag = false
        horizontalCommitted = false
        verticalCommitted = false
        verticalThresholdPassed = false
        pendingFling = false
        wasScrolled = false
        shouldPreventWebviewScroll = false
    }

    fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
    }

    fun setIsInBackground(isInBackground: Boolean) {
        this.isInBackground = isInBackground
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        callback.onRawTouch(event)
        if (swipeEnabled) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates are used because the view itself moves under the
                    // finger, which would shift view-relative positions.
                    downRawX = event.rawX
                    downRawY = event.rawY
                }
                MotionEvent.ACTION_CANCEL -> {
                    settleToStart()
                    resetState()
                }
                MotionEvent.ACTION_UP -> {
                    if (swipeEnabled) {
                        // A horizontal drag of 30% or more reports a commit if it was marked
                        // committed or last moved left. A drag ending at exactly 30% never set
                        // horizontalCommitted, since that needs more than 30, so only a leftward
                        // one reports.
                        if (lastHorizontalPercent >= 30) {
                            if (horizontalCommitted || lastDirection == DIRECTION_LEFT) {
                                callback.onSwipeCommitted(lastDirection)
                            }
                            // settleToStart runs on every release, so in the foreground a commit
                            // is followed by onSwipeCancelled.
                            settleToStart()
                        } else if (currentPercent >= 30 && dragDeltaX + dragDeltaY != 0f && lastY != 0f) {
                            callback.onSwipeReleased()
                            settleToStart()
                        } else {
                            settleToStart()
                        }
                    } else {
                        settleToStart()
                    }
                    resetState()
                }
                MotionEvent.ACTION_MOVE -> {
                    dragDeltaX = event.rawX - downRawX
                    dragDeltaY = event.rawY - downRawY
                    velocityTracker.addMovement(event)
                    // Units of 1000 give pixels per second. A vertical drag also needs at least
                    // 100 px/s, so a slow vertical move is neither kind and locks nothing.
                    velocityTracker.computeCurrentVelocity(1000)
                    val dx = dragDeltaX
                    val dy = dragDeltaY
                    val vx = Math.abs(velocityTracker.xVelocity)
                    val vy = Math.abs(velocityTracker.yVelocity)
                    horizontalDrag = vx > vy
                    verticalDrag = vy > vx && vy >= 100f
                    // A horizontal drag whose finger is past the left part of the screen counts as vertical
                    if (horizontalDrag && event.rawX > screenWidth / 2.5) {
                        // On a 1080 px screen the split is at 432 px, so a sideways drag at rawX
                        // 600 becomes vertical.
                        horizontalDrag = false
                        verticalDrag = true
                    }
                    // The direction is locked once per gesture and held until resetState. A
                    // vertical lock happens only at the very top (DOWN) or at the very bottom of the
                    // scroll range (UP). Otherwise the lock stays NONE and later moves retry.
                    if (lockedDirection == DIRECTION_NONE) {
                        if (horizontalDrag) {
                            lockedDirection = if (dx > 0) DIRECTION_RIGHT else DIRECTION_LEFT
                        } else if (verticalDrag) {
                            if (scrollY == 0) {
                                lockedDirection = DIRECTION_DOWN
                            } else if (scrollY >= computeVerticalScrollRange() - height) {
                                lockedDirection = DIRECTION_UP
                            }
                        }
                    }
                    // Follows the sign of dx on each move, so a finger that reverses mid-swipe
                    // changes the reported direction while the lock stays.
                    val currentDirection = if (dx > 0) DIRECTION_RIGHT else DIRECTION_LEFT
                    // An UP lock has no branch. It reports no progress but still blocks any other
                    // lock for the rest of the gesture.
                    when (lockedDirection) {
                        DIRECTION_LEFT, DIRECTION_RIGHT -> {
                            val dxAbs = Math.abs(dx)
                            val width = width
                            // An |dx| of 300 on a 1000 px wide view gives 30. The cast truncates,
                            // so 299 gives 29.
                            val widthPercent = (100 * (dxAbs.toDouble() / width.toDouble())).toInt()
                            currentPercent = 0
                            lastHorizontalPercent = widthPercent
                            lastDragPercentage = widthPercent
                            // Only rightward offsets move the view. A leftward drag reports
                            // progress without moving it.
                            if (dx >= 0) {
                                x = dx
                            }
                            if (lastHorizontalPercent > 30 && !horizontalCommitted) {
                                if (currentDirection == DIRECTION_RIGHT || currentDirection == DIRECTION_LEFT && controller.hasBackgroundQuotes()) {
                                    horizontalCommitted = true
                                }
                            }
                            lastDirection = currentDirection
                            callback.onSwipeProgress(currentDirection, widthPercent)
                        }
                        DIRECTION_DOWN -> {
                            val dyAbs = Math.abs(dy)
                            val height = height
                            val heightPercent = (100 * (dyAbs.toDouble() / height.toDouble())).toInt()
                            currentPercent = heightPercent
                            // The view follows the finger downward only up to 30% of its height.
                            // Beyond that currentPercent keeps growing for the release check, but
                            // y stays put.
                            if (currentPercent <= 30) {
                                callback.onSwipeProgress(DIRECTION_DOWN, heightPercent)
                                if (dy >= 0) {
                                    y = dy
                                }
                            }
                            if (!verticalThresholdPassed && currentPercent >= 30) {
                                verticalThresholdPassed = true
                            }
                        }
                    }
                    lastY = y
                    lastX = x
                }
            }
        }
        super.onTouchEvent(event)
        return true
    }

    override fun overScrollBy(deltaX: Int, deltaY: Int, scrollX: Int, scrollY: Int,
                              scrollRangeX: Int, scrollRangeY: Int, maxOverScrollX: Int,
                              maxOverScrollY: Int, isTouchEvent: Boolean): Boolean {
        // WebView's overscroll runs only when no horizontal lock is held and the view sits at y 0
        // within 8 dp of its left edge. Otherwise false is returned without calling super.
        if (lockedDirection == DIRECTION_DOWN || lockedDirection == DIRECTION_UP || lockedDirection == DIRECTION_NONE) {
            if (y == 0f && x <= context.intDpToPx(8)) {
                return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent)
            }
        }
        return false
    }

    fun setSwipeProgress(percent: Int) {
        // Positions by screen width: 50 on a 1080 px screen puts x at 540.
        x = screenWidth * (percent / 100f)
    }

    val isAtStart: Boolean
        get() = x == 0f

    /**
     * Clears drag state as settleToStart does. In the background it slides the view to the
     * screen's right edge over 200 ms; in the foreground nothing moves.
     */
    fun restoreOffscreen() {
        horizontalDrag = false
        verticalDrag = false
        horizontalCommitted = false
        verticalCommitted = false
        verticalThresholdPassed = false
        currentPercent = 0
        lastHorizontalPercent = 0
        if (isInBackground) {
            val animator = animate().x(screenWidth.toFloat()).setInterpolator(AccelerateDecelerateInterpolator()).setDuration(200)
            animator.start()
        }
    }

    fun settleToStart() {
        horizontalDrag = false
        verticalDrag = false
        horizontalCommitted = false
        verticalCommitted = false
        verticalThresholdPassed = false
        currentPercent = 0
        lastHorizontalPercent = 0
        // Only a foreground view reports the cancel and animates x and y back to 0 over 300 ms.
        if (!isInBackground) {
            callback.onSwipeCancelled()
            animate().x(0f).y(0f).setInterpolator(AccelerateDecelerateInterpolator()).setDuration(300).setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    animating = true
                }
                override fun onAnimationEnd(animation: Animator) {
                    animating = false
                }
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            }).start()
        }
    }

    fun animateIn() {
        val animator = animate().alpha(1f).setDuration(200).setInterpolator(AccelerateDecelerateInterpolator())
        animator.start()
        isFadingIn = true
        isShown = true
        isPositioned = true
    }

    init {
        alpha = 0f
        // "window" is the value of Context.WINDOW_SERVICE. screenWidth is read once and used for
        // the 2.5 split, setSwipeProgress and restoreOffscreen, while percentages use the view's
        // own width and height.
        val wm = context.getSystemService("window") as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        screenWidth = size.x
    }

    companion object {
        // Drag directions reported to SwipeCallback
        private const val DIRECTION_NONE = 0
        private const val DIRECTION_RIGHT = 26
        private const val DIRECTION_LEFT = 27
        private const val DIRECTION_DOWN = 28
        private const val DIRECTION_UP = 29
    }
}
