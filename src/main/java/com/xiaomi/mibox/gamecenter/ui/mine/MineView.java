/*
 * Lays out a vertical, centered tile with a hidden avatar, a title and a summary line; the title
 * and summary can each be set from a string or a resource id. The avatar becomes visible only when
 * setAvatar gets a non-empty url. mineViewTag is a plain public field, set by setMineViewTag, for
 * click handlers to read.
 */
package com.xiaomi.mibox.gamecenter.ui.mine;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.data.ImageLoader;
import com.xiaomi.mibox.gamecenter.model.ImageRequest;

/**
 * A tile of the Mine page: an optional avatar over a title and a summary line. mineViewTag tells
 * the click handler which tile it is.
 */
public class MineView extends LinearLayout {
    public String mineViewTag;
    private final ImageView avatarView;
    private final TextView titleView;
    private final TextView summaryView;

    public MineView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setMinimumWidth(ScreenLayout.itemNormalSize);
        // The tile is at least itemNormalSize wide and half that high.
        setMinimumHeight(ScreenLayout.itemNormalSize / 2);
        avatarView = new ImageView(context);
        avatarView.setVisibility(GONE);
        // A height of 0 with weight 1 lets the avatar take whatever height the two text lines
        // leave.
        addView(avatarView, new LayoutParams(ScreenLayout.accountItemSizeSmall, 0, 1f));
        titleView = new TextView(context);
        titleView.setTextColor(getResources().getColor(R.color.common_text_color));
        // The integer resource is taken as sp, the unit TextView.setTextSize uses by default.
        titleView.setTextSize(getResources().getInteger(R.integer.text_font_size_32));
        addView(titleView);
        summaryView = new TextView(context);
        summaryView.setTextColor(getResources().getColor(R.color.text_color_white_70));
        summaryView.setTextSize(getResources().getInteger(R.integer.text_font_size_28));
        addView(summaryView);
    }

    public void setMineViewTag(String tag) {
        mineViewTag = tag;
    }

    public void setItemTitle(int resId) {
        titleView.setText(resId);
    }

    public void setItemTitle(String title) {
        titleView.setText(title);
    }

    public void setItemSummary(int resId) {
        summaryView.setText(resId);
    }

    public void setItemSummary(String summary) {
        summaryView.setText(summary);
    }

    public void setAvatar(String url) {
        // A null or empty url leaves the avatar as it was, so an avatar shown earlier stays
        // visible.
        if (!TextUtils.isEmpty(url)) {
            avatarView.setVisibility(VISIBLE);
            ImageLoader.getInstance().display(avatarView, ImageRequest.create(null, url), R.drawable.icon_default_app);
        }
    }
}
