// Stand-in for the BottomSheet library (com.kennyc.bottomsheet), which is not served here: only the members this app calls.
package com.kennyc.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * A dialog at the bottom of the screen listing the visible items of a menu resource under an
 * optional title. Choosing an item tells the listener and closes the sheet.
 */
public class BottomSheet extends Dialog {
    /** Closed by choosing an item. */
    public static final int DISMISS_ITEM_SELECTED = 0;
    /** Closed any other way (back, a tap outside, dismiss()). */
    public static final int DISMISS_OTHER = 1;

    private BottomSheetListener listener;
    private int dismissEvent = DISMISS_OTHER;

    private BottomSheet(Builder builder) {
        super(builder.context, builder.style);
        this.listener = builder.listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int textColor = builder.dark ? Color.WHITE : 0xDE000000;
        int background = builder.dark ? 0xFF303030 : Color.WHITE;
        float density = builder.context.getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * density);

        LinearLayout list = new LinearLayout(builder.context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(background);
        if (builder.title != null) {
            TextView title = new TextView(builder.context);
            title.setText(builder.title);
            title.setTextColor(textColor);
            title.setAlpha(0.7f);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            title.setPadding(pad, pad, pad, pad / 2);
            list.addView(title);
        }
        for (int i = 0; i < builder.menu.size(); i++) {
            MenuItem item = builder.menu.getItem(i);
            if (!item.isVisible()) continue;
            // Each row shows only the item's title and whether it is enabled; the library also
            // draws the menu item's icon, which is left out here.
            TextView row = new TextView(builder.context);
            row.setText(item.getTitle());
            row.setTextColor(textColor);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            row.setPadding(pad, pad, pad, pad);
            row.setEnabled(item.isEnabled());
            row.setOnClickListener(v -> {
                if (listener != null) listener.onSheetItemSelected(this, item);
                dismissEvent = DISMISS_ITEM_SELECTED;
                dismiss();
            });
            list.addView(row);
        }
        setContentView(list);
        setCanceledOnTouchOutside(true);
        setOnShowListener(d -> {
            if (listener != null) listener.onSheetShown(this);
        });
        setOnDismissListener(d -> {
            if (listener != null) listener.onSheetDismissed(this, dismissEvent);
        });
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static class Builder {
        private final Context context;
        private final int style;
        private final Menu menu;
        private String title;
        private BottomSheetListener listener;
        private boolean dark;

        public Builder(Context context, int style) {
            this.context = context;
            this.style = style;
            this.menu = new MenuBuilder(context);
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /** The items to list, from a menu resource. */
        public Builder setSheet(int menuRes) {
            new MenuInflater(context).inflate(menuRes, menu);
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            this.listener = listener;
            return this;
        }

        /** Light text on a dark sheet. */
        public Builder dark() {
            this.dark = true;
            return this;
        }

        public BottomSheet show() {
            BottomSheet sheet = new BottomSheet(this);
            sheet.show();
            return sheet;
        }
    }
}
