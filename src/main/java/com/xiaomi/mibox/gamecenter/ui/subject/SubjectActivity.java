/*
 * Shows a paged list of games for one subject over a full-screen background with header images,
 * and opens a game's detail screen when an item is picked. onCreate builds the views, resolves the
 * subject id from an extra or from one of two deep-link URI forms, sets the title and starts
 * loader 0. onCreateLoader builds a SubjectGameLoader for that id; onLoadFinished requests the
 * background, logo and badge images and hands the games to the scroll view. loadMore, registered
 * with the scroll view, pages through the same loader, which onDestroy destroys.
 */
package com.xiaomi.mibox.gamecenter.ui.subject;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.data.ImageManager;
import com.xiaomi.mibox.gamecenter.loader.SubjectGameLoader;
import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mibox.gamecenter.ui.ItemClickListener;
import com.xiaomi.mibox.gamecenter.ui.QBaseActivity;
import com.xiaomi.mibox.gamecenter.ui.gamedetail.GameDetailActivity;
import com.xiaomi.mibox.gamecenter.widget.BaseScrollView;
import com.xiaomi.mibox.gamecenter.widget.EmptyLoadingView;
import com.xiaomi.mibox.gamecenter.widget.TitleBar;

import unnamed.StatEvent;
import unnamed.StatisticsReporter;
import unnamed.UrlBuilder;
import unnamed.DrawableCache;
import unnamed.ViewRecycler;
import unnamed.LoadingViewFactory;

public class SubjectActivity extends QBaseActivity implements
        LoaderManager.LoaderCallbacks<SubjectGameLoader.SubjectInfo>, ItemClickListener,
        BaseScrollView.OnBaseScrollListener {

    private BaseScrollView scrollView;
    private TitleBar titleBar;
    private ImageView logoImage ;
    private ImageView badgeImage;
    private ImageView subjectBackground;

    private EmptyLoadingView loadingView;

    private String categoryId;
    private String categoryName;
    private boolean isAlbum;
    private SubjectGameLoader loader;

    /**
     * Fills rootLayout in drawing order: the background first so everything draws over it, then
     * the header row holding logo and badge, the scroll view pushed down below them, the loading
     * view, the title bar, and the focus frame last so it draws on top.
     */
    private View createContentView() {
        subjectBackground = new ImageView(this);
        subjectBackground.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams subjectBackgroundLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(subjectBackground,subjectBackgroundLP);

        RelativeLayout titleLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams titleLayoutLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.addView(titleLayout,titleLayoutLP);
        logoImage = new ImageView(this);
        RelativeLayout.LayoutParams logoImageLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Logo and badge are both pinned to the right edge, so they occupy the same spot in the
        // header row.
        logoImageLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        titleLayout.addView(logoImage,logoImageLP);
        badgeImage = new ImageView(this);
        RelativeLayout.LayoutParams badgeImageLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        badgeImageLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        titleLayout.addView(badgeImage,badgeImageLP);
        // GONE rather than INVISIBLE, so the hidden badge takes no layout space.
        badgeImage.setVisibility(View.GONE);
        scrollView = new BaseScrollView(this);
        scrollView.setOnLoaderControl(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Adds the placeholder height to the usual container margin, so the list starts lower than
        // the margin alone would put it.
        layoutParams.setMargins(0,ScreenLayout.containerMarginTop+ ScreenLayout.containerPlaceholderHeight,0,0);
        rootLayout.addView(scrollView,layoutParams);
        // The activity also receives the scroll view's scroll state through onScroll.
        scrollView.setOnBaseScrollListener(this);
        loadingView = LoadingViewFactory.create(this, rootLayout);

        titleBar = new TitleBar(this);
        RelativeLayout.LayoutParams tLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.addView(titleBar, tLayoutParams);

        // Highlight frame moved by the scroll view onto the focused item
        ImageView focusView = new ImageView(this);
        focusView.setVisibility(View.INVISIBLE);
        focusView.setScaleType(ImageView.ScaleType.FIT_XY);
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
        // An explicit extra wins; the URI is read only when the extra is null or empty.
        if(TextUtils.isEmpty(categoryId)){
            Uri uri = getIntent().getData();
            if(uri != null){
                String host = uri.getHost();
                if(TextUtils.equals(host,"misubject")){
                    String path = uri.getPath();
                    // The id is the path without its leading slash, so path /42 gives 42; a path
                    // of just a slash, or no path, yields null and the sid query parameter is
                    // tried next.
                    categoryId = path != null && path.length() > 1 ? path.substring(1) : null;
                    if(TextUtils.isEmpty(categoryId)){
                        categoryId = uri.getQueryParameter("sid");
                    }
                }else{
                    String path = uri.getPath();
                    // The other accepted form needs both this exact host and the path /album; its
                    // id comes from the id query parameter and the screen is marked as an album.
                    // Any other URI leaves the id null or empty.
                    if(TextUtils.equals(host,"catalog.example")&& TextUtils.equals(path, "/album")){
                        categoryId = uri.getQueryParameter("id");
                        isAlbum = true;
                    }
                }
            }
        }
        categoryName = getIntent().getStringExtra("com.xiaomi.mibox.gamecenter.category_name");
        // Falls back to the generic subject title when no name was passed.
        if(!TextUtils.isEmpty(categoryName)){
            titleBar.setTitle(categoryName);
        }else{
            titleBar.setTitle(getResources().getString(R.string.tag_game_subject));
        }
        // The saved state is passed as loader args, but onCreateLoader ignores args, so only the
        // id 0 matters.
        getSupportLoaderManager().initLoader(0, savedInstanceState, this);
    }

    @Override
    protected String getPageName() {
        return "\u4e13\u9898";
    }

    @Override
    public Loader<SubjectGameLoader.SubjectInfo> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            // The field is shared with loadMore and onDestroy; the loading view is set as the
            // loader's listener for the first load.
            loader = new SubjectGameLoader(this, categoryId);
            loader.setListener(loadingView);
            return loader;
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<SubjectGameLoader.SubjectInfo> finishedLoader, SubjectGameLoader.SubjectInfo info) {
        // A null info changes nothing; the image requests run asynchronously, so the games are
        // shown without waiting for them.
        if (info != null) {
            loadImages(info);
            scrollView.setGames(info.games, true);
        }
    }

    /**
     * Requests up to three images, each URL built on the info's cdnDomain and each skipped when
     * its path is empty: the big picture goes into the logo view, the fuzzy picture into the badge
     * view and the background picture into the full-screen view. The first two are built with a
     * png type, the background with none.
     */
    private void loadImages(SubjectGameLoader.SubjectInfo info) {
        String logoUrl = info.bigPicUrl;
        String badgeUrl = info.fuzzyPicUrl;
        String picUrl = info.bgPicUrl;
        ImageLoader imageLoader = ImageManager.getInstance(this).getImageLoader();
        if(!TextUtils.isEmpty(logoUrl)){
            // Zero resource ids mean no placeholder while loading and no image on error, so the
            // view keeps whatever it showed before.
            imageLoader.get(UrlBuilder.buildUrl(info.cdnDomain, "download","png",null,logoUrl),ImageLoader.getImageListener(logoImage,0,0));
        }

        if(!TextUtils.isEmpty(badgeUrl)){
            imageLoader.get(UrlBuilder.buildUrl(info.cdnDomain, "download","png",null,badgeUrl),ImageLoader.getImageListener(badgeImage,0,0));
        }

        if(!TextUtils.isEmpty(picUrl)){
            imageLoader.get(UrlBuilder.buildUrl(info.cdnDomain, "download",null,null,picUrl),ImageLoader.getImageListener(subjectBackground,0,0));
        }
    }

    @Override
    public void onLoaderReset(Loader<SubjectGameLoader.SubjectInfo> resetLoader) {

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
            // forceLoad starts the fetch; its result comes back through onLoadFinished, which also
            // repeats the image requests.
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
            // Marks the detail screen as opened from a subject, while the subject id travels under
            // the same category id key the rank screen uses.
            intent.putExtra("com.xiaomi.mibox.gamecenter.from", "subject");
            intent.putExtra("com.xiaomi.mibox.gamecenter.position", position);
            intent.putExtra("com.xiaomi.mibox.gamecenter.category_id", categoryId);
            startActivity(intent);
            // The event is reported after the detail screen is started, with subject as the page
            // and the subject id as its key.
            StatisticsReporter
            .getInstance()
            .report(
                    StatEvent.create(StatEvent.EventType.STATISTICS, "subject", categoryId, null,
                           "game_detail", gameInfo.getGameId(), position, null));
        }
    }

    @Override
    public void onScroll(int state) {
        switch(state){
        default:
            break;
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
