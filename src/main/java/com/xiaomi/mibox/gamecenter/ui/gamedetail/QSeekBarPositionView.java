/*
 * Draws a horizontal row of page-indicator dots. It starts with four dots and keeps one ImageView
 * per page in dotViews, keyed 0 to dotsAdded-1. onPositionChanged grows or shrinks the row to a
 * new page count. onPositionReset gives the highlight image to the dot at the given index and the
 * normal image to the rest.
 */
package com.xiaomi.mibox.gamecenter.ui.gamedetail;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xiaomi.mibox.gamecenter.R;

public class QSeekBarPositionView extends LinearLayout implements ScrollCallback {

    public QSeekBarPositionView(Context context) {
        super(context);
        initDots(context);
    }

    private SparseArray<ImageView> dotViews;
    private int dotsAdded = 0;
    /**
     * Holds the current number of dots, not a selected position. onPositionChanged overwrites it
     * with the count it receives.
     */
    private int pageCount = 4;

    private void initDots(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        dotViews = new SparseArray<ImageView>(pageCount);
        for (int i = 0; i < pageCount; i++) {
            addDot(i == 0);
        }
    }

    /**
     * isFirst is true only for the first dot, which gets no left margin. Every later dot has a
     * 30 px gap before it.
     */
    private void addDot(boolean isFirst) {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.screen_view_seekpoint_normal);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (!isFirst) {
            params.leftMargin = 30;
        }
        params.gravity = Gravity.CENTER_VERTICAL;
        addView(imageView, params);
        dotViews.put(dotsAdded, imageView);
        dotsAdded++;
    }

    @Override
    public void onPositionChanged(int newPosition) {
        if (newPosition < pageCount) {
            // Removes dots from the end. For example, going from 4 to 2 runs the loop for i = 3
            // and 2, which removes the views under keys 3 and 2 and leaves keys 0 and 1.
            for (int i = pageCount - 1; i >= newPosition; i--) {
                dotsAdded--;
                removeView(dotViews.get(dotsAdded));
                dotViews.remove(dotsAdded);
            }
        } else if (newPosition > pageCount) {
            // Growing, for example from 4 to 6, appends two dots. Each new dot gets the left
            // margin and the next free key.
            for (int i = 0; i < newPosition - pageCount; i++) {
                addDot(false);
            }
        }
        pageCount = newPosition;
    }

    @Override
    public void onPositionReset(int newPagePosition) {
        // An index outside 0 to pageCount-1 leaves every dot in the normal image.
        for (int i = 0; i < pageCount; i++) {
            if (i == newPagePosition) {
                dotViews.get(i).setImageResource(R.drawable.screen_view_seekpoint_highlight);
            } else {
                dotViews.get(i).setImageResource(R.drawable.screen_view_seekpoint_normal);
            }
        }
    }
}
