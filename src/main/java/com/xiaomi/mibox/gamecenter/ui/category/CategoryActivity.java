/*
 * Shows the games of one category in a scrolling list fed by a support loader with id 0. onCreate
 * builds the views, resolves the category id from an intent extra or a deep-link uri, sets the
 * title and then starts the loader. onCreateLoader builds a CategoryGamesLoader bound to that id
 * and to the loading view. The scroll view receives each result and calls back into loadMore for
 * further pages and onItemClick to open a game's detail screen. The loader field is shared by
 * onCreateLoader, loadMore and onDestroy, and is null before the first load and after destruction.
 */
package com.xiaomi.mibox.gamecenter.ui.category;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.loader.CategoryGamesLoader;
import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mibox.gamecenter.ui.ItemClickListener;
import com.xiaomi.mibox.gamecenter.ui.QBaseActivity;
import com.xiaomi.mibox.gamecenter.ui.gamedetail.GameDetailActivity;
import com.xiaomi.mibox.gamecenter.widget.BaseScrollView;
import com.xiaomi.mibox.gamecenter.widget.EmptyLoadingView;
import com.xiaomi.mibox.gamecenter.widget.TitleBar;

import unnamed.StatEvent;
import unnamed.StatisticsReporter;
import unnamed.DrawableCache;
import unnamed.ViewRecycler;
import unnamed.LoadingViewFactory;

public class CategoryActivity extends QBaseActivity
        implements LoaderManager.LoaderCallbacks<CategoryGamesLoader.CategoryGamesResult>, ItemClickListener {

    private BaseScrollView scrollView;

    private EmptyLoadingView loadingView;
    private TitleBar titleBar;
    private String categoryId;
    private String categoryName;
    /**
     * Assigned only in onCreateLoader, so loadMore does nothing until the loader exists.
     */
    private CategoryGamesLoader loader;

    @Override
    public Loader<CategoryGamesLoader.CategoryGamesResult> onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            // Only id 0 is handled; any other id gets no loader.
            case 0:
                // The category id is read once here, so it must be resolved before initLoader runs
                // in onCreate.
                this.loader = new CategoryGamesLoader(this, this.categoryId, "");
                this.loader.setListener(this.loadingView);
                return this.loader;
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<CategoryGamesLoader.CategoryGamesResult> loader) {
    }

    @Override
    public void onLoadFinished(Loader<CategoryGamesLoader.CategoryGamesResult> loader,
                               CategoryGamesLoader.CategoryGamesResult result) {
        // A null result leaves the list as it was.
        if (result != null) {
            this.scrollView.setGames(result.games, false);
        }
    }

    @Override
    public void onItemClick(GameInfo gameInfo, int position) {
        if (gameInfo != null) {
            // Position 3 gives "L3"; the same string goes into the intent extra and the statistics
            // event.
            String pos = "L".concat(String.valueOf(position));
            Intent intent = new Intent(this, GameDetailActivity.class);
            intent.putExtra("gameId", gameInfo.getGameId());
            intent.putExtra("com.xiaomi.mibox.gamecenter.from", "category");
            intent.putExtra("com.xiaomi.mibox.gamecenter.position", pos);
            intent.putExtra("com.xiaomi.mibox.gamecenter.category_id", categoryId);
            startActivity(intent);
            // The click is reported after the detail screen is launched, with the category id as
            // the source.
            StatisticsReporter.getInstance().report(StatEvent.create(StatEvent.EventType.STATISTICS, "category",
                    this.categoryId, null, "game_detail", gameInfo.getGameId(), pos, null));
        }
    }

    // Loads the next page when more data is available and nothing is loading yet
    @Override
    public boolean loadMore() {
        if (this.loader != null && this.loader.hasMore() && !this.loader.isLoading()) {
            // The loading view is detached, so later page loads no longer drive it; only the first
            // load does.
            this.loader.setListener(null);
            this.loader.loadNextPage();
            // forceLoad starts the fetch with the advanced page state; returning true tells the
            // scroll view a load has begun.
            this.loader.forceLoad();
            return true;
        }
        return false;
    }

    @Override
    protected String getPageName() {
        return "分类";
    }

    /**
     * Children are added to rootLayout in order, so later views draw above earlier ones, with the
     * focus image on top. The top margin keeps the list clear of the title bar.
     */
    public View initContent() {
        this.scrollView = new BaseScrollView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, ScreenLayout.containerMarginTop, 0, 0);
        this.rootLayout.addView(this.scrollView, params);
        this.scrollView.setOnLoaderControl(this);

        this.loadingView = LoadingViewFactory.create(this, rootLayout);

        this.titleBar = new TitleBar(this);
        this.rootLayout.addView(this.titleBar,
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        // The focus highlight starts hidden at a fixed size; the scroll view is handed it to move
        // and show it.
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setVisibility(View.INVISIBLE);
        image.setImageDrawable(DrawableCache.getInstance().getDrawable(R.drawable.big_item_foucs));
        params = new RelativeLayout.LayoutParams(ScreenLayout.bigFocusWidth,
                ScreenLayout.bigFocusHeight);
        this.rootLayout.addView(image, params);
        this.scrollView.setFocusedView(image);
        return this.rootLayout;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Views are built first, since titleBar and loadingView must exist before setTitle and
        // onCreateLoader use them.
        setContentView(initContent());
        this.categoryId = getIntent().getStringExtra("com.xiaomi.mibox.gamecenter.category_id");
        if (TextUtils.isEmpty(this.categoryId)) {
            // Fallback for deep links: a uri with host "category" and cid=12 gives "12". Any other
            // host leaves the id empty.
            Uri uri = getIntent().getData();
            if (uri != null) {
                if (TextUtils.equals(uri.getHost(), "category")) {
                    this.categoryId = uri.getQueryParameter("cid");
                }
            }
        }
        this.categoryName = getIntent().getStringExtra("com.xiaomi.mibox.gamecenter.category_name");
        // Without a name extra, a default string resource is shown as the title.
        if (!TextUtils.isEmpty(this.categoryName)) {
            this.titleBar.setTitle(this.categoryName);
        } else {
            this.titleBar.setTitle(getResources().getString(R.string.tag_game_shop));
        }

        // The saved-state bundle is passed as loader args, but onCreateLoader ignores it.
        getSupportLoaderManager().initLoader(0, bundle, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.scrollView.release();
        if (this.loader != null) {
            // The field is cleared before the loader is destroyed so loadMore can no longer page a
            // destroyed loader.
            this.loader = null;
            getSupportLoaderManager().destroyLoader(0);
        }
        // The view tree is recycled once and the reference dropped, so a second pass skips it.
        if (rootLayout != null) {
            ViewRecycler.recycle(rootLayout);
            rootLayout = null;
        }
    }
}
