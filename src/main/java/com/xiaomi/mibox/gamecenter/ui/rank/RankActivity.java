/*
 * Shows a paged ranking list of games for one category and opens a game's detail screen when an
 * item is picked. onCreate builds the view tree, resolves the category id from an extra or a
 * deep-link URI, sets the title and starts loader 0. onCreateLoader builds a RankLoader for that
 * id, and onLoadFinished hands each result's games to the scroll view. loadMore, registered with
 * the scroll view as its loader control, fetches further pages through the same loader, which
 * onDestroy destroys.
 */
package com.xiaomi.mibox.gamecenter.ui.rank;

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
import com.xiaomi.mibox.gamecenter.loader.RankLoader;
import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mibox.gamecenter.ui.ItemClickListener;
import com.xiaomi.mibox.gamecenter.ui.QBaseActivity;
import com.xiaomi.mibox.gamecenter.ui.gamedetail.GameDetailActivity;
import com.xiaomi.mibox.gamecenter.widget.BaseScrollView;
import com.xiaomi.mibox.gamecenter.widget.EmptyLoadingView;
import com.xiaomi.mibox.gamecenter.widget.TitleBar;

import unnamed.DrawableCache;
import unnamed.LoadingViewFactory;
import unnamed.StatEvent;
import unnamed.StatisticsReporter;
import unnamed.ViewRecycler;

public class RankActivity extends QBaseActivity implements LoaderManager.LoaderCallbacks<RankLoader.RankResult>,
        ItemClickListener {

    private BaseScrollView scrollView;
    private TitleBar titleBar;
    private EmptyLoadingView loadingView;

    private String categoryId;
    private String categoryName;
    private RankLoader loader;

    /**
     * Fills rootLayout in drawing order: the scroll view below the top margin, the loading view,
     * the title bar over the scroll view's top, and the focus frame last so it draws above
     * everything else. Returns the same rootLayout it filled.
     */
    private View createContentView() {
        scrollView = new BaseScrollView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, ScreenLayout.containerMarginTop, 0, 0);
        rootLayout.addView(scrollView, layoutParams);
        // Registers this activity as the object whose loadMore is used for further pages.
        scrollView.setOnLoaderControl(this);
        loadingView = LoadingViewFactory.create(this, rootLayout);
        titleBar = new TitleBar(this);
        RelativeLayout.LayoutParams tLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.addView(titleBar, tLayoutParams);

        // Highlight frame moved by the scroll view onto the focused item
        ImageView focusView = new ImageView(this);
        focusView.setScaleType(ImageView.ScaleType.FIT_XY);
        focusView.setVisibility(View.INVISIBLE);
        focusView.setImageDrawable(DrawableCache.getInstance().getDrawable(
                R.drawable.big_item_foucs));
        RelativeLayout.LayoutParams focusLP = new RelativeLayout.LayoutParams(
                ScreenLayout.bigFocusWidth, ScreenLayout.bigFocusHeight);
        rootLayout.addView(focusView, focusLP);
        scrollView.setFocusedView(focusView);

        return rootLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is built first because the title bar must exist before setTitle is called
        // below.
        setContentView(createContentView());
        categoryId = getIntent().getStringExtra("com.xiaomi.mibox.gamecenter.category_id");
        // An explicit extra wins; the launching URI is read only when the extra is null or empty.
        // For a URI with host rank and query rid=12 the id becomes 12; any other host leaves it
        // null or empty.
        if(TextUtils.isEmpty(categoryId)){
            Uri uri = getIntent().getData();
            if(uri != null){
                String host = uri.getHost();
                if(TextUtils.equals(host, "rank")){
                    categoryId = uri.getQueryParameter("rid");
                }
            }
        }
        categoryName = getIntent().getStringExtra("com.xiaomi.mibox.gamecenter.category_name");
        // Falls back to the generic rank title when no name was passed.
        if(!TextUtils.isEmpty(categoryName)){
            titleBar.setTitle(categoryName);
        }else{
            titleBar.setTitle(getResources().getString(R.string.tag_rank));
        }
        // Id 0 is the only id onCreateLoader answers, and the same id is destroyed in onDestroy.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected String getPageName() {
        return "\u6392\u884c";
    }

    @Override
    public Loader<RankLoader.RankResult> onCreateLoader(int id, Bundle args) {
        // The loader is kept in a field so loadMore and onDestroy can reach it; the loading view
        // is set as its listener for the first load.
        if (id == 0) {
            loader = new RankLoader(this, categoryId);
            loader.setListener(loadingView);
            return loader;
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<RankLoader.RankResult> finishedLoader, RankLoader.RankResult result) {
        // A null result leaves the list unchanged.
        if (result != null) {
            scrollView.setGames(result.games, false);
        }
    }

    @Override
    public void onLoaderReset(Loader<RankLoader.RankResult> resetLoader) {

    }

    // Loads the next page if the loader allows it
    @Override
    public boolean loadMore() {
        // The guard stops overlapping requests and requests past the last page; false tells the
        // caller nothing was started.
        if ((loader != null) && loader.hasMore() && !loader.isLoading()) {
            // Detaching the loading view means later page loads no longer report to it.
            loader.setListener(null);
            loader.loadNextPage();
            // forceLoad starts the fetch; its result comes back through onLoadFinished like the
            // first page.
            loader.forceLoad();
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(GameInfo gameInfo, int idx) {
        if (gameInfo != null) {
            // The position is the item index prefixed with L, so index 3 gives L3; the same string
            // goes to the detail screen and to the statistics event.
            String position = "L"+idx;
            Intent intent = new Intent(this, GameDetailActivity.class);
            intent.putExtra("gameId", gameInfo.getGameId());
            intent.putExtra("com.xiaomi.mibox.gamecenter.from", "category");
            intent.putExtra("com.xiaomi.mibox.gamecenter.position", position);
            intent.putExtra("com.xiaomi.mibox.gamecenter.category_id", categoryId);
            startActivity(intent);
            // The event is reported after the detail screen is started, with rank as the page and
            // the category id as its key.
            StatisticsReporter
            .getInstance()
            .report(
                    StatEvent.create(StatEvent.EventType.STATISTICS, "rank", categoryId, null,
                            "game_detail", gameInfo.getGameId(), position, null));

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scrollView.release();
        // Only a loader that was created is destroyed; the field is cleared first so loadMore
        // finds no loader.
        if (loader != null) {
            loader = null;
            getSupportLoaderManager().destroyLoader(0);
        }
        // Recycles the view tree once and nulls rootLayout so a later pass skips it.
        if (rootLayout != null) {
            ViewRecycler.recycle(rootLayout);
            rootLayout = null;
        }
    }
}
