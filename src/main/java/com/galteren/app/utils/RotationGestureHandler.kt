/*
 * Turns two-finger touch events into an absolute rotation angle for a view. When the second finger
 * lands, both finger positions and the view's rotation are stored. Each later move measures how
 * far the line between the fingers has turned since then and reports the stored rotation plus that
 * turn. An IllegalArgumentException, such as one from a pointer id missing in the event, goes to
 * crash reporting instead of being thrown.
 */
package com.galteren.app.utils

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import com.galteren.app.AppController
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class RotationGestureHandler(private val mView: View, private val callback: RotationListener) {

    private var deltaAngle = 0f

    // Variables to store previous two pointers 'fingers' angle positions.
    private var point2 = PointF()
    private var point1 = PointF()

    // Pointer IDs (Fingers)
    private var pointerId1 = -1 // finger 1
    private var pointerId2 = -1 // finger 2

    private var startRotation = 0f

    interface RotationListener {
        fun onRotate(angle: Float)
    }

    // compute the angle between 2 lines
    private fun computeAngle(b: PointF, c: PointF, b1: PointF, c1: PointF): Float {
        // Subtracts the direction of line c1→b1 from that of c→b and wraps the result into [-180,
        // 180], e.g. 170 - (-170) = 340 becomes -20 and is returned as 20; the negation makes a
        // clockwise turn on screen positive.
        var angle = Math.toDegrees((atan2(b.y - c.y, b.x - c.x) - atan2(b1.y - c1.y, b1.x - c1.x)).toDouble()).toFloat() % 360
        if (angle < -180f) angle += 360.0f
        if (angle > 180f) angle -= 360.0f
        return -angle
    }

    fun getPointerPosition(ev: MotionEvent, pointerId: Int, aa: PointF) {
        val coordinates = IntArray(2) {0}
        mView.getLocationOnScreen(coordinates)
        val pointerIndex = ev.findPointerIndex(pointerId)
        val x = ev.getX(pointerIndex)
        val y = ev.getY(pointerIndex)
        val rotation = this.mView.rotation
        // radian holds the point's distance from the view origin; the point is rotated about that
        // origin by the view's rotation, then offset by the view's screen location.
        val deg = Math.toDegrees(atan2(y.toDouble(), x.toDouble())) + rotation
        val radian = PointF.length(x, y)
        aa.set((radian * cos(Math.toRadians(deg))).toFloat() + coordinates[0], (radian * sin(Math.toRadians(deg))).toFloat() + coordinates[1])
    }

    fun onTouchEvent(event: MotionEvent) {
        try {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> this.pointerId1 = event.getPointerId(event.actionIndex)
                MotionEvent.ACTION_POINTER_DOWN -> {
                    this.pointerId2 = event.getPointerId(event.actionIndex)
                    getPointerPosition(event, this.pointerId1, this.point1)
                    getPointerPosition(event, this.pointerId2, this.point2)
                    // Capturing the rotation here makes each move report an absolute angle instead
                    // of adding to the previous one.
                    this.startRotation = mView.rotation
                }
                MotionEvent.ACTION_POINTER_UP -> this.pointerId2 = -1
                MotionEvent.ACTION_MOVE -> {
                    if (pointerId1 != -1 && pointerId2 != -1) {
                        val point4 = PointF()
                        val point3 = PointF()
                        getPointerPosition(event, this.pointerId1, point3)
                        getPointerPosition(event, this.pointerId2, point4)
                        deltaAngle = computeAngle(point2, point1, point4, point3)
                        callback.onRotate(startRotation + deltaAngle)
                    }
                }
                MotionEvent.ACTION_UP -> this.pointerId1 = -1
                MotionEvent.ACTION_CANCEL -> {
                    this.pointerId1 = -1
                    this.pointerId2 = -1
                }
            }
        } catch (crashlytics: IllegalArgumentException) {
            AppController.crashlytics?.recordException(crashlytics)
        }
    }
}
