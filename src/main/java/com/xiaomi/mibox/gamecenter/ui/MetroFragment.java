/*
 * Builds one horizontally scrolling page whose ItemHost lays item views out in vertical columns
 * placed side by side. When the fragment has a tab id, onActivityCreated wires clicks and starts
 * loader 0. The loader's result goes to onLoadFinished, which turns it into BaseCardViews and
 * places them through createItemView. A click on any placed view reaches perform, which lets a
 * BaseCardView follow its uri. mineItemHost is created in onCreateView, so createItemView and the
 * loader callbacks need the view to exist first.
 */
package com.xiaomi.mibox.gamecenter.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.xiaomi.mibox.gamecenter.MainActivity;
import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.loader.TabContentLoader;
import com.xiaomi.mibox.gamecenter.model.ContentItem;
import com.xiaomi.mibox.gamecenter.ui.mine.ViewAction;
import com.xiaomi.mibox.gamecenter.widget.BaseCardView;

/**
 * One page of the home screen. With a tab id it loads that tab's cards and shows each as a
 * BaseCardView whose click follows the card's uri; subclasses such as the Mine page add their own
 * tiles through createItemView.
 */
public class MetroFragment extends Fragment implements LoaderManager.LoaderCallbacks<TabContentLoader.TabContentResult>, ViewAction {
    private static final String ARG_TAB_ID = "tab_id";

    protected ItemHost mineItemHost;

    public static MetroFragment newInstance(String tabId) {
        MetroFragment fragment = new MetroFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TAB_ID, tabId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HorizontalScrollView scroller = new HorizontalScrollView(getActivity());
        mineItemHost = new ItemHost(getActivity());
        mineItemHost.setPadding(ScreenLayout.tabLeftPadding, ScreenLayout.mainPageTopPadding, ScreenLayout.rightSpaceWidth, 0);
        scroller.addView(mineItemHost);
        return scroller;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Without a tab id no loader starts and no click listener is set, so the page stays empty
        // unless views are added some other way, and clicks on them do nothing.
        if (args != null && args.getString(ARG_TAB_ID) != null) {
            mineItemHost.setOnMineItemClickListener(this);
            getLoaderManager().initLoader(0, args, this);
        }
    }

    /**
     * Places an item view in column section of the page.
     */
    public View createItemView(View convertView, int row, int section, int item) {
        return mineItemHost.addItemView(convertView, row, section, item);
    }

    @Override
    public Loader<TabContentLoader.TabContentResult> onCreateLoader(int id, Bundle args) {
        // The tab id reaches the loader through the Bundle given to initLoader, which is the
        // fragment's own arguments.
        return new TabContentLoader(getActivity(), args.getString(ARG_TAB_ID));
    }

    @Override
    public void onLoadFinished(Loader<TabContentLoader.TabContentResult> loader, TabContentLoader.TabContentResult data) {
        // Cleared first, so a repeated delivery of loader data rebuilds the columns instead of
        // appending to them.
        mineItemHost.removeAllViews();
        int column = -1;
        for (ContentItem item : data.items) {
            // isRight 0 starts a new column and any other value stacks the card under the previous
            // one, except that the first card always opens column 0. For isRight values 0, 1, 0
            // the columns are 0, 0, 1.
            if (item.isRight == 0 || column < 0) {
                column++;
            }
            // item.type must be a decimal integer string, or parseInt throws
            // NumberFormatException.
            int viewType = Integer.parseInt(item.type);
            // Type 5 cards publish their title and info through MainActivity's static fields and
            // skip card.a below.
            if (viewType == 5) {
                MainActivity.cardTitle = item.title;
                MainActivity.cardInfo = item.info;
            }
            BaseCardView card = new BaseCardView(getActivity(), viewType);
            card.setBackgroundResource(R.drawable.place_holder_default);
            card.r.h.f.b = item.apkUrl;
            card.r.h.f.c = item.lowestVersion;
            card.r.h.f.e = item.uri;
            card.r.i = item.category;
            if (viewType != 5) {
                card.a(item.title, item.info);
            }
            // In ItemHost only the column index decides placement; the view is appended under the
            // views already in that column.
            createItemView(card, item.isRight, column, item.index);
        }
    }

    @Override
    public void onLoaderReset(Loader<TabContentLoader.TabContentResult> loader) {
    }

    @Override
    public void perform(View view) {
        if (view instanceof BaseCardView) {
            ((BaseCardView) view).handleUri();
        }
    }

    /**
     * The page's columns side by side; every item view added is focusable and reports its click to
     * the listener.
     */
    public static class ItemHost extends LinearLayout {
        private ViewAction listener;

        public ItemHost(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
        }

        public void setOnMineItemClickListener(ViewAction listener) {
            this.listener = listener;
        }

        public View addItemView(final View view, int row, int section, int item) {
            // Creates every missing column up to section. For example, a section of 2 on an empty
            // host adds columns 0, 1 and 2, and the first two may stay empty.
            while (getChildCount() <= section) {
                LinearLayout column = new LinearLayout(getContext());
                column.setOrientation(VERTICAL);
                addView(column);
            }
            // Every item gets the fixed ScreenLayout size, with the same margin on the left and
            // right and on the top and bottom.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenLayout.itemWidth, ScreenLayout.itemHeight);
            params.setMargins(ScreenLayout.itemHorizontalMargin, ScreenLayout.itemVerticalMargin, ScreenLayout.itemHorizontalMargin, ScreenLayout.itemVerticalMargin);
            ((ViewGroup) getChildAt(section)).addView(view, params);
            view.setFocusable(true);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Null until setOnMineItemClickListener is called; until then a click is
                    // dropped.
                    if (listener != null) {
                        listener.perform(v);
                    }
                }
            });
            return view;
        }
    }
}
