// Stand-in for the Flashbar library (com.andrognito.flashbar), which is not served here: only the members this app calls.
package com.andrognito.flashbar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import android.content.res.ColorStateList;

/**
 * A bar with a title, a message, an optional action button and an optional progress spinner,
 * laid over the activity's content at its top or bottom edge until it times out, is swiped away
 * or is dismissed.
 */
public final class Flashbar {

    public enum Gravity { TOP, BOTTOM }

    public enum ProgressPosition { LEFT, RIGHT }

    public enum DismissEvent { TIMEOUT, MANUAL, TAP_OUTSIDE, SWIPE }

    public interface OnActionTapListener {
        void onActionTapped(Flashbar bar);
    }

    public interface OnBarDismissListener {
        void onDismissing(Flashbar bar, boolean isSwiping);

        void onDismissProgress(Flashbar bar, float progress);

        void onDismissed(Flashbar bar, DismissEvent event);
    }

    public static final class Builder {
        private final Activity activity;
        private Gravity gravity = Gravity.BOTTOM;
        private String title;
        private String message;
        private int backgroundColorRes;
        private String primaryActionText;
        private int primaryActionTextColorRes;
        private float primaryActionTextSizeInSp;
        private OnActionTapListener primaryActionTapListener;
        private OnBarDismissListener barDismissListener;
        private boolean swipeToDismiss;
        private long duration = -1L;
        private ProgressPosition progressPosition;
        private int progressTintRes;
        private boolean showOverlay;
        private boolean overlayBlockable;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder gravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder backgroundColorRes(int colorId) {
            this.backgroundColorRes = colorId;
            return this;
        }

        public Builder primaryActionText(String text) {
            this.primaryActionText = text;
            return this;
        }

        public Builder primaryActionTextColorRes(int colorId) {
            this.primaryActionTextColorRes = colorId;
            return this;
        }

        public Builder primaryActionTextSizeInSp(float size) {
            this.primaryActionTextSizeInSp = size;
            return this;
        }

        public Builder primaryActionTapListener(OnActionTapListener listener) {
            this.primaryActionTapListener = listener;
            return this;
        }

        public Builder barDismissListener(OnBarDismissListener listener) {
            this.barDismissListener = listener;
            return this;
        }

        public Builder enableSwipeToDismiss() {
            this.swipeToDismiss = true;
            return this;
        }

        /** Milliseconds on screen; without it the bar stays until it is dismissed. */
        public Builder duration(long millis) {
            this.duration = millis;
            return this;
        }

        public Builder showProgress(ProgressPosition position) {
            this.progressPosition = position;
            return this;
        }

        public Builder progressTintRes(int colorId) {
            this.progressTintRes = colorId;
            return this;
        }

        /** Dims the rest of the screen while the bar shows. */
        public Builder showOverlay() {
            this.showOverlay = true;
            return this;
        }

        /** Makes the overlay swallow taps meant for the views under it. */
        public Builder overlayBlockable() {
            this.overlayBlockable = true;
            return this;
        }

        public Flashbar build() {
            return new Flashbar(this);
        }
    }

    private final Builder config;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout container;
    private LinearLayout bar;
    private boolean showing;
    private boolean dismissing;
    private final Runnable timeout = () -> dismiss(DismissEvent.TIMEOUT, false);

    private Flashbar(Builder config) {
        this.config = config;
    }

    public boolean isShowing() {
        return showing && !dismissing;
    }

    public void show() {
        if (showing) return;
        Activity activity = config.activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        container = new FrameLayout(activity);
        if (config.showOverlay) {
            container.setBackgroundColor(0x80000000);
            if (config.overlayBlockable) {
                container.setClickable(true);
            }
        }
        bar = buildBar(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                config.gravity == Gravity.TOP ? android.view.Gravity.TOP : android.view.Gravity.BOTTOM);
        // The bar appears at once, with no enter animation, unlike Flashbar, which animates it in.
        container.addView(bar, params);
        decor.addView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showing = true;
        if (config.duration > 0) {
            handler.postDelayed(timeout, config.duration);
        }
    }

    public void dismiss() {
        dismiss(DismissEvent.MANUAL, false);
    }

    private void dismiss(DismissEvent event, boolean swiped) {
        if (!showing || dismissing) return;
        dismissing = true;
        handler.removeCallbacks(timeout);
        OnBarDismissListener listener = config.barDismissListener;
        if (listener != null) {
            listener.onDismissing(this, swiped);
            listener.onDismissProgress(this, 1f);
        }
        // The container is removed at once, with no exit animation, unlike Flashbar, which
        // animates the bar out before it is gone.
        ViewGroup parent = (ViewGroup) container.getParent();
        if (parent != null) {
            parent.removeView(container);
        }
        showing = false;
        dismissing = false;
        if (listener != null) {
            listener.onDismissed(this, event);
        }
    }

    private LinearLayout buildBar(Activity activity) {
        int pad = dp(activity, 16);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        row.setBackgroundColor(config.backgroundColorRes != 0
                ? ContextCompat.getColor(activity, config.backgroundColorRes) : 0xFF323232);
        row.setClickable(true);

        if (config.progressPosition == ProgressPosition.LEFT) {
            row.addView(progress(activity));
        }
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        if (config.title != null) {
            TextView title = new TextView(activity);
            title.setText(config.title);
            title.setTextColor(Color.WHITE);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            texts.addView(title);
        }
        if (config.message != null) {
            TextView message = new TextView(activity);
            message.setText(config.message);
            message.setTextColor(Color.WHITE);
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            texts.addView(message);
        }
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        if (config.progressPosition == ProgressPosition.RIGHT) {
            row.addView(progress(activity));
        } else if (config.primaryActionText != null) {
            Button action = new Button(activity);
            action.setText(config.primaryActionText);
            action.setBackgroundColor(Color.TRANSPARENT);
            action.setTextColor(config.primaryActionTextColorRes != 0
                    ? ContextCompat.getColor(activity, config.primaryActionTextColorRes) : Color.WHITE);
            if (config.primaryActionTextSizeInSp > 0) {
                action.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.primaryActionTextSizeInSp);
            }
            action.setOnClickListener(v -> {
                if (config.primaryActionTapListener != null) {
                    config.primaryActionTapListener.onActionTapped(this);
                }
            });
            row.addView(action);
        }
        if (config.swipeToDismiss) {
            row.setOnTouchListener(new SwipeListener());
        }
        return row;
    }

    private ProgressBar progress(Activity activity) {
        ProgressBar progress = new ProgressBar(activity);
        progress.setIndeterminate(true);
        if (config.progressTintRes != 0) {
            progress.setIndeterminateTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(activity, config.progressTintRes)));
        }
        int size = dp(activity, 24);
        progress.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return progress;
    }

    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /** Drags the bar sideways; let go past a third of its width and it is dismissed. */
    private final class SwipeListener implements View.OnTouchListener {
        private float downX;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    v.setTranslationX(dx);
                    if (config.barDismissListener != null && v.getWidth() > 0) {
                        config.barDismissListener.onDismissProgress(Flashbar.this,
                                Math.min(1f, Math.abs(dx) / v.getWidth()));
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (Math.abs(event.getRawX() - downX) > v.getWidth() / 3f) {
                        dismiss(DismissEvent.SWIPE, true);
                    } else {
                        v.setTranslationX(0f);
                    }
                    return true;
                default:
                    return false;
            }
        }
    }
}
