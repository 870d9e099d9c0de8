/*
 * Holds one single-line white title label in a relative layout, offset from the top left by the
 * shared ScreenLayout margins. Both setTitle overloads only replace its text.
 */
package com.xiaomi.mibox.gamecenter.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.ScreenLayout;

/**
 * Page title at the top left, in line with the content's left edge.
 */
public class TitleBar extends RelativeLayout {
    private TextView titleView;

    public TitleBar(Context context) {
        super(context);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.text_font_size_48));
        titleView.setSingleLine(true);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The left margin matches the page content's left edge, and the top margin sets the gap
        // above the title. The right and bottom margins stay zero.
        params.setMargins(ScreenLayout.containerMarginLeft, ScreenLayout.containerMarginTitlebar, 0, 0);
        addView(titleView, params);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }
}
