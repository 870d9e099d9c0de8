/*
 * Lays out big game tiles as a vertical stack of horizontal rows, five tiles per row, with a
 * spacer one tile high kept as the last child. updateItems adds rows as the list grows and creates
 * BaseBigGridItem views on demand, caching them by index in itemViews. On every call it then
 * rebinds, hides and selects the cached tiles. Tiles are never removed, so a shorter list leaves
 * the surplus tiles invisible but still taking up space.
 */
package com.xiaomi.mibox.gamecenter.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.model.GameInfo;

import java.util.ArrayList;

public class BaseItemContainer extends LinearLayout {
    /**
     * Tiles are keyed by their index in the game list; getViewList hands out this same array.
     */
    private SparseArray<BaseBigGridItem> itemViews;
    private View holder = null;

    public BaseItemContainer(Context context, boolean transparent) {
        super(context);
        itemViews = new SparseArray<BaseBigGridItem>();
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * One spacer view is reused: it is created once and re-added after each batch of new rows.
     */
    private void addSpacer() {
        if (null == holder)
            holder = new View(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                ScreenLayout.bigItemHeight);
        addView(holder, lp);
    }

    /**
     * 增加和更新view
     * 
     * @param applications
     * @return view的数量
     */
    public int updateItems(final ArrayList<GameInfo> applications, int position) {
        if (applications == null) {
            return 0;
        }
        final int cellCountX = 5;

        int itemCount = 0;
        if (applications.size() <= 0) {
            return 0;
        } else {
            itemCount = applications.size();
        }
        int currentItemCount = itemViews.size();
        int currentLine = currentItemCount / cellCountX;
        int line =
                itemCount % cellCountX > 0 ? (itemCount / cellCountX + 1)
                        : itemCount / cellCountX;
        if (line - currentLine > 0) {
            int max = line;
            // The spacer is removed before rows are added and re-added after them, so rows keep
            // child indexes from 0 upward, which getChildAt(index / 5) relies on.
            if (null != holder) {
                removeView(holder);
            }
            LinearLayout[] layout = new LinearLayout[max];
            LayoutParams lllp =
                    new LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
            for (int i = 0; i < (line - currentLine); i++) {
                layout[i] = new LinearLayout(getContext());
                this.addView(layout[i], lllp);
            }
            addSpacer();
        }

        // The loop covers the larger of the list size and the cached tile count, so tiles past the
        // end of the list are made INVISIBLE, keeping their space, instead of still showing old
        // games.
        itemCount = Math.max(applications.size(), itemViews.size());
        for (int index = 0; index < itemCount; ++index) {
            BaseBigGridItem itemView = itemViews.get(index);
            if (itemView == null) {
                itemView = new BaseBigGridItem(getContext());
                LayoutParams layoutParams =
                        new LayoutParams(ScreenLayout.bigItemWidth,
                                ScreenLayout.bigItemHeight);
                // The first tile in a row gets no left margin, and the others get half of
                // bigItemSpace on both sides; e.g. index 7 is the third tile in row 1.
                if (index % 5 != 0) {
                    layoutParams.setMargins(ScreenLayout.bigItemSpace / 2, 0,
                            ScreenLayout.bigItemSpace / 2, 0);
                } else {
                    layoutParams.setMargins(0, 0, ScreenLayout.bigItemSpace / 2,
                            0);
                }
                LinearLayout layout = (LinearLayout) this.getChildAt(index / 5);
                layout.addView(itemView, layoutParams);
                itemViews.put(index, itemView);
                if (index < applications.size()) {
                    itemView.setVisibility(View.VISIBLE);
                    itemView.setAppInfo(applications.get(index));
                } else {
                    itemView.setVisibility(View.INVISIBLE);
                }
            } else {
                if (index < applications.size()) {
                    itemView.setVisibility(View.VISIBLE);
                    itemView.setAppInfo(applications.get(index));
                } else {
                    itemView.setVisibility(View.INVISIBLE);
                }
            }
            // Only the tile at position is selected; a position outside the loop range leaves
            // every tile unselected.
            if (index == position) {
                itemView.setSelected(true);
            } else {
                itemView.setSelected(false);
            }
        } // end for

        // The result counts every tile the loop visited, including hidden ones past the end of the
        // list.
        return itemCount;
    }

    public SparseArray<BaseBigGridItem> getViewList() {
        return itemViews;
    }

}
