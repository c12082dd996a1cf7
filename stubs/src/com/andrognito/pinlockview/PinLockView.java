// Stand-in for the PinLockView library (com.andrognito.pinlockview), which is not served here: only the members this app calls.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A 3x4 keypad (1-9, 0 and delete) that collects a PIN of four digits, reports each change to its
 * {@link PinLockListener} and mirrors the typed length on attached {@link IndicatorDots}.
 */
public class PinLockView extends LinearLayout {
    /**
     * The PIN length is fixed at four here, while PinLockView defaults to four and lets it be
     * changed with setPinLength.
     */
    private static final int PIN_LENGTH = 4;
    private static final String DELETE = "\u232B";

    private final StringBuilder pin = new StringBuilder();
    private PinLockListener listener;
    private IndicatorDots dots;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int keySize = Math.round(72 * context.getResources().getDisplayMetrics().density);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", DELETE};
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(HORIZONTAL);
            line.setGravity(Gravity.CENTER);
            for (int col = 0; col < 3; col++) {
                String key = keys[row * 3 + col];
                Button button = new Button(context);
                button.setText(key);
                button.setEnabled(!key.isEmpty());
                if (key.isEmpty()) {
                    button.setVisibility(INVISIBLE);
                }
                button.setOnClickListener(v -> onKey(key));
                line.addView(button, new LayoutParams(keySize, keySize));
            }
            addView(line, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    public void attachIndicatorDots(IndicatorDots dots) {
        this.dots = dots;
        dots.update(pin.length(), PIN_LENGTH);
    }

    /** Clears the typed digits. */
    public void resetPinLockView() {
        pin.setLength(0);
        if (dots != null) dots.update(0, PIN_LENGTH);
    }

    private void onKey(String key) {
        if (DELETE.equals(key)) {
            if (pin.length() == 0) return;
            pin.deleteCharAt(pin.length() - 1);
        } else {
            if (pin.length() >= PIN_LENGTH) return;
            pin.append(key);
        }
        if (dots != null) dots.update(pin.length(), PIN_LENGTH);
        if (listener == null) return;
        String typed = pin.toString();
        if (DELETE.equals(key) && typed.isEmpty()) {
            listener.onEmpty();
        } else if (typed.length() == PIN_LENGTH) {
            listener.onComplete(typed);
        } else {
            listener.onPinChange(typed.length(), typed);
        }
    }
}
