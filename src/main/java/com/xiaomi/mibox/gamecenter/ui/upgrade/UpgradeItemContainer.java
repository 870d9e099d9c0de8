/*
 * Lays out the grid as a vertical stack of horizontal rows, four tiles to a row, and keeps a flat
 * map from slot index to tile for the grid view's navigation. populate rebuilds everything from
 * the given list. Slot 0 is an UpgradeAllItem holding the whole list, and slots 1 to n are
 * UpgradeGameItems bound to games 0 to n-1, each given the finish listener.
 */
package com.xiaomi.mibox.gamecenter.ui.upgrade;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.model.GameInfo;

import java.util.ArrayList;

public class UpgradeItemContainer extends LinearLayout {

    public UpgradeItemContainer(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Maps each slot index to its tile; cleared at the start of every populate that has games.
     */
    private SparseArray<View> views = new SparseArray();

    /**
     * A null or empty list returns 0 before anything is cleared, so the current tiles stay as they
     * are.
     */
    public int populate(ArrayList<GameInfo> gameItems, int modIndex, UpgradeGameItem.OnUpdateSuccessListener listener) {
        int max = 0;

        if ((gameItems == null) || (gameItems.size() <= 0)) {
            return max;
        }
        this.views.clear();
        removeAllViews();
        // views was cleared just above, so existCount is 0 and addRow equals the full row count.
        // For example, 3 games give 4 slots and one row, while 4 games give 5 slots and two rows.
        int existCount = this.views.size()/4;
        int newCount = gameItems.size() + 1;
        int newRowCount = 0;
        if (newCount%4 > 0) {
            newRowCount = newCount/4 + 1;
        } else {
            newRowCount = newCount/4;
        }
        int addRow = newRowCount - existCount;
        if (addRow > 0) {
            int maxRow = newRowCount;
            LinearLayout[] rows = new LinearLayout[maxRow];
            LayoutParams rlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            for (int i = 0; i < addRow; i++) {
                rows[i] = new LinearLayout(getContext());
                addView(rows[i], rlp);
            }
        }
        // With existCount at 0, max is the slot count, newCount.
        max = Math.max(newCount, existCount);
        for (int i = 0; i < max; i++) {
            View view = this.views.get(i);
            // Slot 0, the first column, gets only a right margin of half the gap.
            if (i == 0) {
                UpgradeAllItem item = new UpgradeAllItem(getContext());
                item.setGameList(gameItems);
                LayoutParams rlp = new LayoutParams(ScreenLayout.itemDefaultWidth, ScreenLayout.itemDefaultHeight);
                rlp.setMargins(0, 0, ScreenLayout.itemHorizontalSpace / 2, 0);
                ((LinearLayout)getChildAt(i / 4)).addView(item, rlp);
                view = item;
                this.views.put(i, view);
            } else {
                if (view == null) {
                    UpgradeGameItem item = new UpgradeGameItem(getContext());
                    item.setOnUpdateSuccessListener(listener);
                    LayoutParams rlp = new LayoutParams(ScreenLayout.itemDefaultWidth,
                            ScreenLayout.itemDefaultHeight);
                    // Columns 1 to 3 get half the gap on both sides, and column 0 only on its
                    // right side. Neighbouring tiles therefore sit a full itemHorizontalSpace
                    // apart.
                    if (i%4 != 0) {
                        rlp.setMargins(ScreenLayout.itemHorizontalSpace / 2, 0, ScreenLayout.itemHorizontalSpace / 2, 0);
                    } else {
                        rlp.setMargins(0, 0, ScreenLayout.itemHorizontalSpace / 2, 0);
                    }
                    ((LinearLayout)getChildAt(i / 4)).addView(item, rlp);
                    view = item;
                    this.views.put(i, view);
                }

                // Slot i shows game i - 1, because slot 0 belongs to the update-all tile.
                if (i < newCount) {
                    view.setVisibility(View.VISIBLE);
                    ((UpgradeGameItem)view).bind(gameItems.get(i - 1), 3);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
                // Only the game tile at modIndex starts selected. Slot 0 is never marked here,
                // even when modIndex is 0.
                if (i == modIndex) {
                    view.setSelected(true);
                } else {
                    view.setSelected(false);
                }
            }
        }

        return max;
    }

    public SparseArray<View> getViewList() {
        return views;
    }
}
