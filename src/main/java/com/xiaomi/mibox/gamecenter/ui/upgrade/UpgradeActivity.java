/*
 * Shows the screen listing installed games that have updates. onCreate builds a root layout
 * holding the scrolling grid, a title bar, a floating focus frame and a loading or empty view,
 * then fills the grid from the shared UpgradeManager. When a game tile reports that its update
 * finished, the activity hides that tile and rebuilds the whole list, so the grid follows the
 * manager's current list. rootLayout comes from QBaseActivity; onDestroy passes it to ViewRecycler
 * and drops the reference.
 */
package com.xiaomi.mibox.gamecenter.ui.upgrade;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mibox.gamecenter.ui.QBaseActivity;
import com.xiaomi.mibox.gamecenter.widget.EmptyLoadingView;
import com.xiaomi.mibox.gamecenter.widget.TitleBar;

import java.util.ArrayList;

import unnamed.DrawableCache;
import unnamed.LoadingViewFactory;
import unnamed.ViewRecycler;

public class UpgradeActivity extends QBaseActivity implements UpgradeGameItem.OnUpdateSuccessListener {
    UpgradeManager upgradeManager;
    private TitleBar titleBar;
    private UpgradeGridView gridView;
    private EmptyLoadingView loadingView;

    /**
     * Children are added in the order grid, title bar, focus frame, loading view, so later ones
     * draw above earlier ones. The grid starts containerMarginTop down so the title bar does not
     * cover it.
     */
    private View createContentView() {
        gridView = new UpgradeGridView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, ScreenLayout.containerMarginTop, 0, 0);
        rootLayout.addView(gridView, params);

        titleBar = new TitleBar(this);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.addView(titleBar, params);

        ImageView focusView = new ImageView(this);
        focusView.setScaleType(ImageView.ScaleType.FIT_XY);
        focusView.setVisibility(View.INVISIBLE);
        focusView.setImageDrawable(DrawableCache.getInstance().getDrawable(R.drawable.focus));
        // The frame is larger than a tile by focusDiffX on each side and by focusDiffY at top and
        // bottom, so it surrounds the focused tile. For example, a 300 by 200 tile with diffs of
        // 10 gives a 320 by 220 frame.
        params = new RelativeLayout.LayoutParams(ScreenLayout.itemWidth + (ScreenLayout.focusDiffX * 2), ScreenLayout.itemHeight + (ScreenLayout.focusDiffY * 2));
        rootLayout.addView(focusView, params);
        // The grid positions and shows this frame itself. It has to be set before bindItems,
        // because moveFocus returns early without a frame.
        gridView.setFocusView(focusView);

        loadingView = LoadingViewFactory.create(this, rootLayout);
        loadingView.setVisibility(View.GONE);
        return rootLayout;
    }

    /**
     * A non-empty list stops the loading view, binds the games with this activity as the finish
     * listener, and clears the manager's auto-update flag. An empty list hides the grid and shows
     * the loading view with the empty-list text instead.
     */
    private void loadUpgradeList() {
        upgradeManager = UpgradeManager.getInstance();
        ArrayList<GameInfo> upgradeList = upgradeManager.getUpgradeList();
        if (upgradeList.size() > 0) {
            loadingView.stopLoading(true, false);
            gridView.bindItems(upgradeList, this);
            UpgradeManager.getInstance().setAutoUpdate(false);
        } else {
            gridView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.stopLoading(false, false);
            loadingView.setEmptyText(getString(R.string.text_game_update_empty));
        }
    }

    @Override
    protected String getPageName() {
        return "更新本地游戏";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(createContentView());
        titleBar.setTitle(getString(R.string.title_game_update));

        loadUpgradeList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rootLayout != null) {
            ViewRecycler.recycle(rootLayout);
            rootLayout = null;
        }
    }

    /**
     * Called from UpgradeGameItem.showNormal. The tile is hidden first, then the reload
     * repopulates the grid from the manager's current list.
     */
    @Override
    public void onSuccess(View view) {
        view.setVisibility(View.GONE);
        loadUpgradeList();
    }
}
