/*
 * Image view whose maximum width and height come from XML attributes and are also kept in its own
 * fields. The getters return those fields. onMeasure uses them to tighten AT_MOST and UNSPECIFIED
 * specs before normal measuring, and an unset maximum stays at Integer.MAX_VALUE, which means no
 * cap.
 */
package com.lb.material_preferences_library.internal.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.galteren.app.R;

public class PreferenceImageView extends AppCompatImageView {

    /**
     * Integer.MAX_VALUE means no limit, and onMeasure leaves the spec untouched in that case.
     */
    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;
    
    
    /**
     * Inflation constructor; defStyleAttr 0 means no default style attribute is applied.
     */
    public PreferenceImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.PreferenceImageView, defStyleAttr, 0);
        // A missing attribute keeps Integer.MAX_VALUE, so the view is unlimited in that direction.
        setMaxWidth(attributes.getDimensionPixelSize(R.styleable.PreferenceImageView_maxWidth, Integer.MAX_VALUE));
        setMaxHeight(attributes.getDimensionPixelSize(R.styleable.PreferenceImageView_maxHeight, Integer.MAX_VALUE));
        // TypedArray must be recycled once its values are read.
        attributes.recycle();
    }

    @Override
    public int getMaxHeight() {
        return maxHeight;
    }

    @Override
    public int getMaxWidth() {
        return maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Caps a non-exact measure spec at the configured maximum size
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
            int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
            int maxWidth = getMaxWidth();
            // Example with maxWidth 300: AT_MOST 500 becomes AT_MOST 300, AT_MOST 200 stays 200,
            // and UNSPECIFIED becomes AT_MOST 300. EXACTLY specs are never changed.
            if (maxWidth != Integer.MAX_VALUE && (maxWidth < specWidthSize || widthMode == MeasureSpec.UNSPECIFIED))
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
            int maxHeight = getMaxHeight();
            if (maxHeight != Integer.MAX_VALUE && (maxHeight < specHeightSize || heightMode == MeasureSpec.UNSPECIFIED))
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        // The value is kept here and passed to ImageView, so the overridden getter and ImageView's
        // own limit agree.
        this.maxHeight = maxHeight;
        super.setMaxHeight(maxHeight);
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        super.setMaxWidth(maxWidth);
    }
}
