package com.xiaomi.mibox.gamecenter.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.model.GameInfo;

import unnamed.DrawableCache;
import unnamed.LoadingViewFactory;

/**
 * One focusable row of item views that subclasses create and bind. Left and right move the
 * selection and a focus frame with it, scrolling the row as needed; OK reports the selected item.
 * Item i is keyed i in itemViews; only the first itemCount of them are in use.
 */
public abstract class HorizontalScrollListView extends HorizontalScrollView
        implements View.OnKeyListener, View.OnFocusChangeListener {

    public interface OnItemSelectedListener {
        void onItemSelected(GameInfo game, int index);
    }

    protected LinearLayout listLayout;
    protected SparseArray<View> itemViews = new SparseArray<View>();
    protected int itemCount;
    protected int selectedIndex;
    protected OnItemSelectedListener selectionListener;
    private ImageView focusView;
    private boolean addingItems;

    public HorizontalScrollListView(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        FrameLayout content = new FrameLayout(context);
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The vertical padding leaves room for the frame drawn around an item.
        listLayout.setPadding(getLeadingMargin(), getFocusDiffY(), getTrailingMargin(), getFocusDiffY());
        listLayout.setFocusable(true);
        listLayout.setFocusableInTouchMode(true);
        listLayout.setOnKeyListener(this);
        listLayout.setOnFocusChangeListener(this);
        content.addView(listLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        focusView = new ImageView(context);
        focusView.setScaleType(ImageView.ScaleType.FIT_XY);
        focusView.setImageDrawable(DrawableCache.getInstance().getDrawable(R.drawable.focus));
        focusView.setVisibility(View.INVISIBLE);
        content.addView(focusView, new FrameLayout.LayoutParams(0, 0));
    }

    protected abstract int getItemWidth();

    /**
     * Creates the views for items addFrom to addTo - 1 and adds them to listLayout and itemViews.
     */
    protected abstract void addItemViews(int addFrom, int addTo);

    protected abstract void notifyItemSelected();

    /**
     * Gap between two items; by default room for the frame on both sides.
     */
    protected int getItemMargin() {
        return getFocusDiffX() * 2;
    }

    protected int getLeadingMargin() {
        return 0;
    }

    protected int getTrailingMargin() {
        return 0;
    }

    /**
     * How far the focus frame reaches past the selected item on the left and right.
     */
    protected int getFocusDiffX() {
        return 0;
    }

    /**
     * How far the focus frame reaches past the selected item above and below.
     */
    protected int getFocusDiffY() {
        return 0;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Views added between this and afterItemsAdded trigger one layout pass, not one each.
     */
    protected void beforeItemsAdded() {
        addingItems = true;
    }

    protected void afterItemsAdded() {
        addingItems = false;
        requestLayout();
    }

    @Override
    public void requestLayout() {
        if (!addingItems) {
            super.requestLayout();
        }
    }

    /**
     * Called after the items were rebound: keeps the selection inside the list.
     */
    protected void onItemsChanged() {
        if (selectedIndex >= itemCount) {
            selectedIndex = Math.max(0, itemCount - 1);
        }
        placeFocus();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        placeFocus();
    }

    private void placeFocus() {
        View item = itemViews.get(selectedIndex);
        if (item == null || itemCount == 0) {
            focusView.setVisibility(View.INVISIBLE);
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) focusView.getLayoutParams();
        int width = item.getWidth() + getFocusDiffX() * 2;
        int height = item.getHeight() + getFocusDiffY() * 2;
        if (params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            focusView.setLayoutParams(params);
        }
        focusView.setX(listLayout.getLeft() + item.getLeft() - getFocusDiffX());
        focusView.setY(listLayout.getTop() + item.getTop() - getFocusDiffY());
        focusView.setVisibility(listLayout.hasFocus() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Scrolls just far enough that the selected item and its margins are in view.
     */
    private void scrollToSelected() {
        int itemLeft = getLeadingMargin() + selectedIndex * (getItemWidth() + getItemMargin());
        if (itemLeft - getLeadingMargin() < getScrollX()) {
            smoothScrollTo(itemLeft - getLeadingMargin(), 0);
        } else if (itemLeft + getItemWidth() + getTrailingMargin() > getScrollX() + getWidth()) {
            smoothScrollTo(itemLeft + getItemWidth() + getTrailingMargin() - getWidth(), 0);
        }
    }

    private void moveSelection(int newIndex, int keyCode) {
        selectedIndex = newIndex;
        LoadingViewFactory.playKeyAnimation(itemViews.get(selectedIndex), keyCode);
        scrollToSelected();
        placeFocus();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        placeFocus();
    }

    /**
     * At either end the selection stays and the item plays the blocked animation. Up and down are
     * left to the default focus search.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || itemCount == 0) {
            return false;
        }
        if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode || KeyEvent.KEYCODE_F10 == keyCode) {
            if (selectedIndex > 0) {
                moveSelection(selectedIndex - 1, keyCode);
            } else {
                LoadingViewFactory.playKeyAnimation(itemViews.get(selectedIndex), -1);
            }
            return true;
        } else if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode || KeyEvent.KEYCODE_F11 == keyCode) {
            if (selectedIndex < itemCount - 1) {
                moveSelection(selectedIndex + 1, keyCode);
            } else {
                LoadingViewFactory.playKeyAnimation(itemViews.get(selectedIndex), -1);
            }
            return true;
        } else if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode
                || KeyEvent.KEYCODE_BUTTON_A == keyCode) {
            notifyItemSelected();
            return true;
        }
        return false;
    }
}
