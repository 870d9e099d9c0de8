/*
 * Builds a horizontal row of screenshot thumbnails on HorizontalScrollListView. The overrides
 * supply item size, focus offsets and edge margins from ScreenLayout and resources, and
 * addItemViews creates invisible thumb views. setScreenShots grows the pool when more screenshots
 * arrive than views exist, or hides surplus views when fewer arrive. It then shows and binds one
 * view per screenshot and calls onItemsChanged. Views are never removed, so the pool only grows
 * and is reused across calls. Selection is reported to selectionListener with a null view and
 * selectedIndex.
 */
package com.xiaomi.mibox.gamecenter.ui.gamedetail;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.model.ScreenShot;
import com.xiaomi.mibox.gamecenter.widget.HorizontalScrollListView;

import java.util.ArrayList;

public class ThumbListView extends HorizontalScrollListView {
    public ThumbListView(Context context) {
        super(context);
    }

    @Override
    protected int getItemWidth() {
        return ScreenLayout.screenShotThumbWidth;
    }

    protected int getThumbHeight() {
        return ScreenLayout.screenShotThumbHeight;
    }

    @Override
    protected int getFocusDiffX() {
        return ScreenLayout.focusScreenShotThumbXDiff;
    }

    @Override
    protected int getFocusDiffY() {
        return ScreenLayout.focusScreenShotThumbYDiff;
    }

    @Override
    protected int getLeadingMargin() {
        return getResources().getDimensionPixelOffset(R.dimen.gameinfo_view_margin_left);
    }

    /**
     * Both edges use the same left-margin dimension, so the row is padded equally on each side.
     */
    @Override
    protected int getTrailingMargin() {
        return getResources().getDimensionPixelOffset(R.dimen.gameinfo_view_margin_left);
    }

    @Override
    protected void addItemViews(int start, int end) {
        // New views get keys continuing from the current pool size. This keeps keys 0..size-1 when
        // start equals that size, which is what setScreenShots passes.
        int idx = this.itemViews.size();
        for (int i = start; i < end; i++) {
            ScreenShotThumbView v = new ScreenShotThumbView(getContext());
            // The view keeps its place in the row until it is bound.
            v.setVisibility(View.INVISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getItemWidth(), getThumbHeight());
            // The first item has no left margin; every later item is spaced from its neighbour by
            // getItemMargin.
            if (i > 0) {
                params.leftMargin = getItemMargin();
            }
            this.listLayout.addView(v, params);
            this.itemViews.put(idx, v);
            idx++;
        }
    }

    protected void bindThumb(ScreenShotThumbView thumb, ScreenShot screenShot, String size) {
        thumb.bind(screenShot, size);
    }

    @Override
    protected void notifyItemSelected() {
        if (this.selectionListener != null) {
            // Listeners receive only the index; the view argument is always null here.
            this.selectionListener.onItemSelected(null, this.selectedIndex);
        }
    }

    public void setScreenShots(ArrayList<ScreenShot> screenShots, String size) {
        // A null list leaves the views and itemCount unchanged.
        if (screenShots != null) {
            int count = screenShots.size();
            if (count > this.itemViews.size()) {
                // Adding views is wrapped in beforeItemsAdded/afterItemsAdded so the row is laid out
                // once for the whole batch; hidden thumbs are reused before new ones are added.
                beforeItemsAdded();
                addItemViews(this.itemViews.size(), count);
                afterItemsAdded();
            } else if (count < this.itemCount) {
                for (int i = count; i < this.itemCount; i++) {
                    this.itemViews.get(i).setVisibility(View.INVISIBLE);
                }
            }
            // itemCount is updated before binding so onItemsChanged sees the new count.
            this.itemCount = count;
            for (int i = 0; i < count; i++) {
                ScreenShotThumbView thumb = (ScreenShotThumbView) this.itemViews.get(i);
                thumb.setVisibility(View.VISIBLE);
                bindThumb(thumb, screenShots.get(i), size);
            }
            onItemsChanged();
        }
    }
}
