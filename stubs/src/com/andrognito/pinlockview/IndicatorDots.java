// Stand-in for the PinLockView library (com.andrognito.pinlockview), which is not served here: only the members this app calls.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/** A row of dots, one per PIN digit; the typed ones are filled. */
public class IndicatorDots extends LinearLayout {

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /** Shows pinLength dots of which the first filled ones are filled. */
    void update(int filled, int pinLength) {
        float density = getResources().getDisplayMetrics().density;
        int size = Math.round(12 * density);
        int margin = Math.round(8 * density);
        while (getChildCount() < pinLength) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            addView(dot, params);
        }
        while (getChildCount() > pinLength) {
            removeViewAt(getChildCount() - 1);
        }
        for (int i = 0; i < pinLength; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setStroke(Math.max(1, Math.round(density)), Color.GRAY);
            dot.setColor(i < filled ? Color.GRAY : Color.TRANSPARENT);
            getChildAt(i).setBackground(dot);
        }
    }
}
