/*
 * Builds one horizontal row of two labels that createText styles alike, with the size label first
 * and the count label after a margin. Callers fill the labels only through the two setters, which
 * replace the text as given.
 */
package com.xiaomi.mibox.gamecenter.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.ScreenLayout;

/**
 * One line under a game tile: the download size, then the download count.
 */
public class SummaryView extends LinearLayout {
    private TextView sizeText;
    private TextView downloadCountText;

    public SummaryView(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        sizeText = createText(context);
        addView(sizeText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        downloadCountText = createText(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Only the second label gets this gap, so the size label sits flush with the row's start.
        params.leftMargin = ScreenLayout.itemSummaryTextMargin;
        addView(downloadCountText, params);
    }

    private TextView createText(Context context) {
        TextView text = new TextView(context);
        text.setTextColor(getResources().getColor(R.color.text_color_white_70));
        // The size is read as an integer resource and applied in sp, so it follows the user's font
        // scale.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.text_font_size_28));
        text.setSingleLine(true);
        return text;
    }

    public void setSizeText(String size) {
        sizeText.setText(size);
    }

    public void setDownloadCountText(String downloadCount) {
        downloadCountText.setText(downloadCount);
    }
}
