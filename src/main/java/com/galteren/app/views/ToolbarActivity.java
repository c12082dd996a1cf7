package com.galteren.app.views;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.galteren.app.R;

/**
 * Base of the legacy preference screens (SettingActivity, SettingNotifyActivity): shows the
 * preferences of getPreferenceXml() under a toolbar whose back arrow closes the screen.
 */
public abstract class ToolbarActivity extends PreferenceActivity {
    private Toolbar toolbar;

    /** The preference XML resource this screen shows. */
    protected abstract int getPreferenceXml();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getPreferenceXml());

        // PreferenceActivity has set its list layout as the content by now; it is moved below a
        // toolbar. The new column goes first, so views a subclass added over the content stay on
        // top.
        ViewGroup content = findViewById(android.R.id.content);
        View list = content.getChildAt(0);
        content.removeView(list);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        toolbar = new Toolbar(this);
        toolbar.setTitle(getTitle());
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(v -> finish());
        column.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        column.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        content.addView(column, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Toolbar getToolbar() {
        return toolbar;
    }
}
