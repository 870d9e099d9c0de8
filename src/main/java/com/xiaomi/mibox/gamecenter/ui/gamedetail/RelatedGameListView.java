/*
 * Horizontal row of related-game cards built on HorizontalScrollListView. itemViews, itemCount,
 * listLayout, selectedIndex and selectionListener come from that base class. setGames keeps a copy
 * of the list, reuses the existing card views and adds more only when needed, hides the leftovers,
 * and binds one game per visible card. notifyItemSelected maps the selected index back to a game
 * from that copy.
 */
package com.xiaomi.mibox.gamecenter.ui.gamedetail;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mibox.gamecenter.widget.BaseGridItem;
import com.xiaomi.mibox.gamecenter.widget.HorizontalScrollListView;

import java.util.ArrayList;

public class RelatedGameListView extends HorizontalScrollListView {
    public RelatedGameListView(Context context) {
        super(context);
    }

    @Override
    protected int getItemWidth() {
        return ScreenLayout.itemDefaultWidth;
    }

    @Override
    protected void addItemViews(int addFrom, int addTo) {
        // New views are keyed after the existing ones; setGames passes itemViews.size() as addFrom.
        int positionIndex = itemViews.size();
        for (int i = addFrom; i < addTo; i++) {
            BaseGridItem item = new BaseGridItem(getContext());
            item.setVisibility(View.INVISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenLayout.itemDefaultWidth, ScreenLayout.itemDefaultHeight);
            // The first card gets no left margin. Each later card is preceded by getItemMargin.
            if (i > 0) {
                params.leftMargin = getItemMargin();
            }
            listLayout.addView(item, params);
            itemViews.put(positionIndex, item);
            positionIndex++;
        }
    }

    /**
     * Copy of the list last passed to setGames. notifyItemSelected uses it to turn an index into a
     * game.
     */
    private ArrayList<GameInfo> games = new ArrayList<GameInfo>(4);

    public void setGames(ArrayList<GameInfo> newGames) {
        // A null list clears the copy but leaves the cards and itemCount as they were. Any later
        // selection then reports a null game.
        games.clear();
        if (newGames != null) {
            games.addAll(newGames);
            int newCount = newGames.size();
            // Grows the card pool, wrapped in the base class's before and after hooks. For
            // example, 3 cards and 5 games adds cards 3 and 4. If there are 5 cards, itemCount is
            // 5 and 2 games arrive, cards 2 to 4 are set INVISIBLE instead.
            if (newCount > itemViews.size()) {
                beforeItemsAdded();
                addItemViews(itemViews.size(), newCount);
                afterItemsAdded();
            } else if (newCount < itemCount) {
                for (int i = newCount; i < itemCount; i++) {
                    itemViews.get(i).setVisibility(View.INVISIBLE);
                }
            }
            // itemCount is updated before binding and before onItemsChanged, so the base class
            // sees the new count.
            itemCount = newCount;
            for (int i = 0; i < newCount; i++) {
                BaseGridItem item = (BaseGridItem) itemViews.get(i);
                item.setVisibility(View.VISIBLE);
                item.bind(newGames.get(i), 2);
            }
            onItemsChanged();
        }
    }


    /**
     * 每个元素之间的间隙
     *
     * @return int
     */
    @Override
    protected int getItemMargin() {
        return ScreenLayout.itemHorizontalSpace;
    }

    /**
     * 前置间隙
     *
     * @return
     */
    @Override
    protected int getLeadingMargin() {
        return getResources().getDimensionPixelOffset(R.dimen.gameinfo_view_margin_left);
    }

    /**
     * 后置间隙
     *
     * @return
     */
    @Override
    protected int getTrailingMargin() {
        return getResources().getDimensionPixelOffset(R.dimen.gameinfo_view_margin_left);
    }

    /**
     * 焦点框左右超出元素的宽度
     *
     * @return
     */
    @Override
    protected int getFocusDiffX() {
        return ScreenLayout.itemBorderWidth;
    }

    /**
     * 焦点框上下超出元素的高度
     *
     * @return
     */
    @Override
    protected int getFocusDiffY() {
        return ScreenLayout.itemBorderWidth;
    }

    @Override
    protected void notifyItemSelected() {
        if (selectionListener != null) {
            // An index outside the game list yields a null game, but the raw index is still passed
            // to the listener.
            GameInfo selectedGame = selectedIndex >= games.size() || selectedIndex < 0 ? null : games.get(selectedIndex);
            selectionListener.onItemSelected(selectedGame, selectedIndex);
        }
    }

}
