package com.xiaomi.mibox.gamecenter.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mibox.gamecenter.ui.ItemClickListener;

import java.util.ArrayList;

import unnamed.LoadingViewFactory;

/**
 * Scrolling grid of big game tiles, five to a row, moved by remote keys. A floating focus frame
 * owned by the page is moved onto the focused tile. OK reports the tile to the loader control,
 * and focus reaching the last row asks it for the next page.
 */
public class BaseScrollView extends ScrollView implements View.OnKeyListener, View.OnFocusChangeListener {

    public interface OnBaseScrollListener {
        /**
         * 1 when the grid scrolls down a row, 0 when it scrolls up.
         */
        void onScroll(int state);
    }

    private static final int COLUMNS = 5;

    private BaseItemContainer itemContainer;
    private ArrayList<GameInfo> games;
    private int itemCount;
    private int focusIndex;
    private View focusedView;
    private ItemClickListener loaderControl;
    private OnBaseScrollListener scrollListener;
    private int[] itemLocation = new int[2];
    private int[] parentLocation = new int[2];

    private final Runnable placeFocusTask = new Runnable() {
        @Override
        public void run() {
            placeFocus(0, false);
        }
    };

    public BaseScrollView(Context context) {
        super(context);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    public void setOnLoaderControl(ItemClickListener loaderControl) {
        this.loaderControl = loaderControl;
    }

    public void setFocusedView(View focusedView) {
        this.focusedView = focusedView;
    }

    public void setOnBaseScrollListener(OnBaseScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * games is the whole list loaded so far; rows are added for new games and every tile is
     * rebound. The first call builds the tile container, passing transparent on to it, and takes
     * focus.
     */
    public void setGames(ArrayList<GameInfo> games, boolean transparent) {
        if (itemContainer == null) {
            itemContainer = new BaseItemContainer(getContext(), transparent);
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(ScreenLayout.containerMarginLeft, 0, ScreenLayout.containerMarginLeft, 0);
            addView(itemContainer, params);
            itemContainer.setFocusable(true);
            itemContainer.setFocusableInTouchMode(true);
            itemContainer.setOnKeyListener(this);
            itemContainer.setOnFocusChangeListener(this);
            itemContainer.requestFocus();
        }
        this.games = games;
        itemCount = games.size();
        if (focusIndex >= itemCount) {
            focusIndex = Math.max(0, itemCount - 1);
        }
        itemContainer.updateItems(games, focusIndex);
        // The frame is placed once the new tiles have been laid out.
        removeCallbacks(placeFocusTask);
        post(placeFocusTask);
    }

    /**
     * Drops the page's listeners and frame, so nothing calls back into a destroyed page.
     */
    public void release() {
        removeCallbacks(placeFocusTask);
        loaderControl = null;
        scrollListener = null;
        focusedView = null;
    }

    private View getItem(int index) {
        return itemContainer.getViewList().get(index);
    }

    /**
     * scrollDelta is the scroll just started, which the tile has not moved by yet.
     */
    private void placeFocus(int scrollDelta, boolean animate) {
        if (focusedView == null || itemContainer == null || itemCount == 0) {
            return;
        }
        View item = getItem(focusIndex);
        item.getLocationInWindow(itemLocation);
        ((View) focusedView.getParent()).getLocationInWindow(parentLocation);
        float x = itemLocation[0] - parentLocation[0];
        float y = itemLocation[1] - parentLocation[1] - scrollDelta;
        if (animate) {
            focusedView.animate().x(x).y(y).setDuration(100);
        } else {
            focusedView.setX(x);
            focusedView.setY(y);
        }
        focusedView.setVisibility(itemContainer.hasFocus() ? View.VISIBLE : View.INVISIBLE);
    }

    private void moveFocus(int newIndex, int keyCode) {
        getItem(focusIndex).setSelected(false);
        focusIndex = newIndex;
        View item = getItem(focusIndex);
        item.setSelected(true);
        LoadingViewFactory.playKeyAnimation(item, keyCode);

        // Scrolls just far enough that the focused row is fully in view.
        int rowTop = ((View) item.getParent()).getTop();
        int rowBottom = rowTop + item.getHeight();
        int maxScroll = Math.max(0, itemContainer.getHeight() - getHeight());
        int target = getScrollY();
        if (rowTop < target) {
            target = rowTop;
        } else if (rowBottom > target + getHeight()) {
            target = Math.min(rowBottom - getHeight(), maxScroll);
        }
        int scrollDelta = target - getScrollY();
        if (scrollDelta != 0) {
            if (scrollListener != null) {
                scrollListener.onScroll(scrollDelta > 0 ? 1 : 0);
            }
            smoothScrollBy(0, scrollDelta);
        }
        placeFocus(scrollDelta, true);

        if (focusIndex / COLUMNS == (itemCount - 1) / COLUMNS && loaderControl != null) {
            loaderControl.loadMore();
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (focusedView != null) {
            focusedView.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Where focus cannot move, the tile plays the blocked animation. Down from a row above the
     * last goes to the tile below, or to the last tile when the row below is shorter.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || itemCount == 0) {
            return false;
        }
        int newIndex;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_F10:
                newIndex = focusIndex > 0 ? focusIndex - 1 : -1;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_F11:
                newIndex = focusIndex < itemCount - 1 ? focusIndex + 1 : -1;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                newIndex = focusIndex / COLUMNS < (itemCount - 1) / COLUMNS
                        ? Math.min(focusIndex + COLUMNS, itemCount - 1) : -1;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_PAGE_UP:
                newIndex = focusIndex >= COLUMNS ? focusIndex - COLUMNS : -1;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                if (loaderControl != null) {
                    loaderControl.onItemClick(games.get(focusIndex), focusIndex);
                }
                return true;
            default:
                return false;
        }
        if (newIndex < 0) {
            LoadingViewFactory.playKeyAnimation(getItem(focusIndex), -1);
        } else {
            moveFocus(newIndex, keyCode);
        }
        return true;
    }
}
