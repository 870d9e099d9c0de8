/*
 * Builds a large game tile in code. The tile has a cover area sized to the big icon plus a border
 * on every side, a title strip pinned to the bottom of that area, and below it a summary row
 * pulled upward so it overlaps the cover box. Nothing game-specific is shown until setAppInfo is
 * called. setAppInfo stores the game and hands it to bindData, which requests the cover, sets the
 * title and fills the summary with size and download count. A null game is ignored, so the tile
 * keeps whatever it last showed.
 */
package com.xiaomi.mibox.gamecenter.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.data.ImageManager;
import com.xiaomi.mibox.gamecenter.model.AssetList;
import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mibox.gamecenter.model.ImageRequest;

import unnamed.CacheCleanupPolicy;
import unnamed.DrawableCache;

public class BaseBigGridItem extends LinearLayout {
    private ImageView coverView;
    private BigItemSummaryView summaryView;
    private TextView titleView;

    private GameInfo appInfo;

    public BaseBigGridItem(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        int margin =
                getResources().getDimensionPixelOffset(R.dimen.operator_margin);
        int topMargin = getResources().getDimensionPixelOffset(R.dimen.big_item_summary_margin_top);
        RelativeLayout layout = new RelativeLayout(getContext());
        // The outer box adds itemBorderWidth on both sides; e.g. a 400x240 icon with a 5 pixel
        // border gives a 410x250 box, so the centred cover is inset by 5 on every edge.
        LayoutParams lp = new LayoutParams(ScreenLayout.bigIconWidth
                + ScreenLayout.itemBorderWidth * 2,
                ScreenLayout.bigIconHeight + ScreenLayout.itemBorderWidth * 2);
        addView(layout, lp);
        coverView = new ImageView(getContext());
        coverView.setScaleType(ScaleType.FIT_XY);
        RelativeLayout.LayoutParams rlp =
                new RelativeLayout.LayoutParams(ScreenLayout.bigIconWidth,
                        ScreenLayout.bigIconHeight);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(coverView, rlp);
        // The placeholder is the view background, separate from the image content that bindData's
        // request later sets on the same view.
        coverView.setBackgroundDrawable(DrawableCache.getInstance().getDrawable(R.drawable.place_holder_default));
        RelativeLayout maskLayout = new RelativeLayout(getContext());
        maskLayout.setBackgroundResource(R.drawable.name_mask);
        rlp = new RelativeLayout.LayoutParams(ScreenLayout.bigIconWidth,
                ScreenLayout.itemNameHeight);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // A bottom margin equal to the border keeps the title strip inside the border, flush with
        // the cover's lower edge.
        rlp.setMargins(0, 0, 0, ScreenLayout.itemBorderWidth);
        layout.addView(maskLayout, rlp);
        titleView = new TextView(getContext());
        titleView.setTextColor(Color.WHITE);
        titleView
                .setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.text_font_size_32));
        titleView.setSingleLine(true);
        titleView.setEllipsize(TruncateAt.END);
        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.setMargins(margin, 0, margin, 0);
        maskLayout.addView(titleView, rlp);

        layout = new RelativeLayout(getContext());
        addView(layout, new RelativeLayout.LayoutParams(ScreenLayout.bigIconWidth + ScreenLayout.itemBorderWidth * 2, LayoutParams.WRAP_CONTENT));
        summaryView = new BigItemSummaryView(getContext());
        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The negative top margin lifts the summary by big_item_summary_margin_top, so it overlaps
        // the bottom of the cover box above it.
        rlp.setMargins(0, -1 * topMargin, 0, 0);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(summaryView, rlp);

    }

    private void bindData(GameInfo appInfo) {
        // Cover loading goes through ImageManager with the same placeholder drawable used in the
        // constructor.
        ImageRequest request =
                ImageRequest.create(appInfo.getImageHost(), appInfo.getCoverUrl());
        ImageManager.getInstance(getContext()).displayImage(coverView, request,
                R.drawable.place_holder_default);
        String title = appInfo.getDisplayName();
        // An empty name clears the previous title, so a reused tile keeps no old name.
        if (!TextUtils.isEmpty(title)) {
            this.titleView.setText(title);
        } else {
            this.titleView.setText("");
        }
        // Size prefers the asset list total when one exists and falls back to the APK size;
        // formatSize then renders it with two decimals.
        long size = appInfo.getApkSize();
        AssetList info = appInfo.getAssetList();
        if (info != null)
            size = info.getTotalSize();
        String sizeStr =
                CacheCleanupPolicy.formatSize(size, "%.2f", getContext());
        String downloadCountStr = CacheCleanupPolicy.formatDownloadCount(getResources(), appInfo.getDownloadCount());

        summaryView.setSummary(sizeStr, downloadCountStr);
    }

    public GameInfo getAppInfo() {
        return appInfo;
    }

    /**
     * Null input is skipped entirely, so both the stored game and the shown content stay as they
     * were.
     */
    public void setAppInfo(GameInfo mAppInfo) {
        if (mAppInfo != null) {
            this.appInfo = mAppInfo;
            bindData(mAppInfo);
        }
    }
}
