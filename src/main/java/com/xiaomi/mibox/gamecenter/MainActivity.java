package com.xiaomi.mibox.gamecenter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mibox.gamecenter.loader.TabsLoader;
import com.xiaomi.mibox.gamecenter.model.TabInfo;
import com.xiaomi.mibox.gamecenter.ui.MetroFragment;
import com.xiaomi.mibox.gamecenter.ui.QBaseActivity;
import com.xiaomi.mibox.gamecenter.ui.mine.MineFragment;

import java.util.ArrayList;

/**
 * Launcher screen: a strip of tab names over the selected page; one page per tab from TabsLoader,
 * then the Mine page.
 */
public class MainActivity extends QBaseActivity implements LoaderManager.LoaderCallbacks<TabsLoader.TabsResult> {
    /** Title and info of a type 5 card; MetroFragment sets them before it creates such a card. */
    public static String cardTitle;
    public static String cardInfo;

    private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
    private LinearLayout tabStrip;
    private FrameLayout pageContainer;
    private int shownPage = -1;

    @Override
    protected String getPageName() {
        return "MainActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        tabStrip = new LinearLayout(this);
        tabStrip.setPadding(ScreenLayout.tabLeftPadding, ScreenLayout.tabExtraVerticalMargin, 0, 0);
        page.addView(tabStrip);
        pageContainer = new FrameLayout(this);
        pageContainer.setId(View.generateViewId());
        page.addView(pageContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        rootLayout.addView(page);
        setContentView(rootLayout);
        showTabNames();
        getSupportLoaderManager().initLoader(0, null, this);
    }

    private void showTabNames() {
        tabStrip.removeAllViews();
        for (int i = 0; i <= tabs.size(); i++) {
            TextView name = new TextView(this);
            name.setText(i < tabs.size() ? tabs.get(i).getName() : getString(R.string.tab_mine));
            name.setTextColor(getResources().getColor(R.color.common_text_color));
            name.setTextSize(getResources().getInteger(R.integer.text_font_size_36));
            name.setPadding(0, 0, ScreenLayout.tabMargin, 0);
            name.setFocusable(true);
            final int position = i;
            name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        showPage(position);
                    }
                }
            });
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(position);
                }
            });
            tabStrip.addView(name);
        }
    }

    private void showPage(int position) {
        if (position == shownPage) {
            return;
        }
        shownPage = position;
        Fragment fragment = position < tabs.size() ? MetroFragment.newInstance(tabs.get(position).getId()) : new MineFragment();
        getSupportFragmentManager().beginTransaction().replace(pageContainer.getId(), fragment).commit();
    }

    @Override
    public Loader<TabsLoader.TabsResult> onCreateLoader(int id, Bundle args) {
        return new TabsLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<TabsLoader.TabsResult> loader, TabsLoader.TabsResult data) {
        int oldCount = tabs.size();
        boolean nameFocused = tabStrip.hasFocus();
        tabs.clear();
        tabs.addAll(data.tabs);
        // the new names take no focus on their own while they are added: that would show a page
        tabStrip.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        showTabNames();
        tabStrip.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        if (oldCount > 0 && shownPage == oldCount) {
            // the Mine page the user moved to stays in front, now after the new tabs
            shownPage = tabs.size();
        } else if (oldCount == 0) {
            // the first tab comes up, focused, once the tabs are known; fragment transactions may
            // not run inside a loader callback
            shownPage = -1;
            pageContainer.post(new Runnable() {
                @Override
                public void run() {
                    showPage(0);
                    tabStrip.getChildAt(0).requestFocus();
                }
            });
        }
        if (nameFocused && oldCount > 0) {
            // the shown page's name keeps the focus
            tabStrip.getChildAt(shownPage).requestFocus();
        }
    }

    @Override
    public void onLoaderReset(Loader<TabsLoader.TabsResult> loader) {
    }
}
