// Stand-in for the PhotoDraweeView library (me.relex.photodraweeview), which is not served here: only the members this app calls.
package me.relex.photodraweeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * A Fresco drawee that can be zoomed (pinch or double tap, 1x to 3x) and panned while zoomed.
 * The zoom is a matrix applied when drawing; {@link #update} gives the image size so panning
 * stops at the image's edges.
 */
public class PhotoDraweeView extends SimpleDraweeView {
    private static final float MAX_SCALE = 3f;

    private final Matrix zoom = new Matrix();
    private final RectF rect = new RectF();
    private int imageWidth;
    private int imageHeight;
    private boolean enableDraweeMatrix = true;
    private OnViewTapListener tapListener;
    private GestureDetector gestures;
    private ScaleGestureDetector scaleGestures;

    public PhotoDraweeView(Context context) {
        super(context);
        init(context);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onViewTap(PhotoDraweeView.this, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!enableDraweeMatrix) return false;
                float target = getScale() > 1.01f ? 1f : MAX_SCALE;
                scaleBy(target / getScale(), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!enableDraweeMatrix || getScale() <= 1f) return false;
                zoom.postTranslate(-dx, -dy);
                clamp();
                return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!enableDraweeMatrix) return false;
                float scale = getScale();
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                scaleBy(target / scale, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        this.tapListener = listener;
    }

    /** Turns zooming on or off; turning it off also drops the current zoom. */
    public void setEnableDraweeMatrix(boolean enable) {
        this.enableDraweeMatrix = enable;
        if (!enable) {
            zoom.reset();
            invalidate();
        }
    }

    /** The loaded image's size; the zoom starts over at 1x. */
    public void update(int imageInfoWidth, int imageInfoHeight) {
        this.imageWidth = imageInfoWidth;
        this.imageHeight = imageInfoHeight;
        zoom.reset();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event);
        boolean handled = gestures.onTouchEvent(event);
        if (getParent() != null) {
            // A zoomed image keeps the drag for panning instead of letting a pager take it.
            getParent().requestDisallowInterceptTouchEvent(enableDraweeMatrix && getScale() > 1f);
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (enableDraweeMatrix && !zoom.isIdentity()) {
            int save = canvas.save();
            canvas.concat(zoom);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        } else {
            super.onDraw(canvas);
        }
    }

    private float getScale() {
        float[] values = new float[9];
        zoom.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        zoom.postScale(factor, factor, focusX, focusY);
        clamp();
    }

    /** Keeps the zoomed image covering the view, or centred on an axis where it is smaller. */
    private void clamp() {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        if (viewWidth <= 0 || viewHeight <= 0) {
            invalidate();
            return;
        }
        // Where the image sits unzoomed: fitted and centred, or the whole view if its size is unknown.
        if (imageWidth > 0 && imageHeight > 0) {
            float fit = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
            float w = imageWidth * fit;
            float h = imageHeight * fit;
            rect.set((viewWidth - w) / 2f, (viewHeight - h) / 2f, (viewWidth + w) / 2f, (viewHeight + h) / 2f);
        } else {
            rect.set(0, 0, viewWidth, viewHeight);
        }
        zoom.mapRect(rect);
        float dx;
        if (rect.width() <= viewWidth) {
            dx = (viewWidth - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < viewWidth) {
            dx = viewWidth - rect.right;
        } else {
            dx = 0;
        }
        float dy;
        if (rect.height() <= viewHeight) {
            dy = (viewHeight - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < viewHeight) {
            dy = viewHeight - rect.bottom;
        } else {
            dy = 0;
        }
        zoom.postTranslate(dx, dy);
        invalidate();
    }
}
