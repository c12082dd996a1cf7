/*
 * A freehand drawing surface that records each completed stroke as a Stroke holding a copied path
 * and its own paint. Touch down starts the shared currentPath, moves extend it, and lifting the
 * finger stores a copy and resets it. onDraw paints the stored strokes first, then the path in
 * progress on top.
 */
package com.galteren.app.views

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class DrawingView : View {

    private var strokeWidth: Int = 16
    private var strokeColor: Int = Color.WHITE
    private val strokes = mutableListOf<Stroke>()
    var shouldDraw = true
    private var currentPath = Path()
    private var paint: Paint = createPaint(strokeColor, strokeWidth)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        clear()
    }

    constructor(context: android.content.Context, attrs: android.util.AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        clear()
    }

    private fun extendPath(x: Float, y: Float) {
        currentPath.lineTo(x, y)
    }

    /**
     * A fresh paint is built from the current color and width, so the live preview matches the
     * stroke that will be saved.
     */
    private fun startStroke(x: Float, y: Float) {
        paint = createPaint(strokeColor, strokeWidth)
        currentPath.moveTo(x, y)
    }

    private fun finishStroke() {
        // The saved stroke gets a copied path and a new paint, so resetting currentPath right
        // after does not empty it.
        strokes.add(Stroke(Path(currentPath), createPaint(strokeColor, strokeWidth)))
        currentPath.reset()
    }

    fun clear() {
        strokes.clear()
        invalidate()
    }

    override fun onDraw(drawCanvas: android.graphics.Canvas) {
        strokes.forEach { it.draw(drawCanvas) }
        if (currentPath != null && paint != null) {
            drawCanvas.drawPath(currentPath, paint)
        }
    }

    override fun onSizeChanged(i: Int, i2: Int, i3: Int, i4: Int) {
        super.onSizeChanged(i, i2, i3, i4)
    }

    /**
     * Returning false when drawing is off declines ACTION_DOWN, so this view gets no further
     * events from that gesture.
     */
    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        if (!shouldDraw) {
            return false
        }
        val x = motionEvent.x
        val y = motionEvent.y
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> startStroke(x, y)
            MotionEvent.ACTION_MOVE -> extendPath(x, y)
            MotionEvent.ACTION_UP -> finishStroke()
        }
        invalidate()
        return true
    }

    fun setCallback(callback: Callback) {
    }

    inner class Stroke(private val path: Path, private val paint: Paint) {

        fun draw(canvas: android.graphics.Canvas) {
            canvas.drawPath(path, paint)
        }
    }

    /**
     * Builds an anti-aliased stroke paint with round joins and caps; the width is in pixels.
     */
    private fun createPaint(color: Int, width: Int): Paint {
        return Paint().apply {
            setColor(color)
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            setStrokeWidth(width.toFloat())
            isAntiAlias = true
        }
    }

    interface Callback
}
