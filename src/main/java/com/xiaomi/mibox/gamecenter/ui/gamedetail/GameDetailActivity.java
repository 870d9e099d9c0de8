/*
 * Shows one game's details inside a vertical ScrollView added to the inherited rootLayout: an info
 * row, a two-line introduction, screenshot thumbnails and related games, from top to bottom.
 * onCreate reads the intent extras, builds the views and then starts two loaders keyed by gameId.
 * The detail result flows into bindGame, which fills the first three sections, and the related
 * result fills the last one. The open methods start other pages from the bound game and do nothing
 * before a game is bound. GameInfoView reports its icon bitmap through onImageChanged so that the
 * summary page can be handed it.
 */
package com.xiaomi.mibox.gamecenter.ui.gamedetail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.loader.GameDetailLoader;
import com.xiaomi.mibox.gamecenter.loader.RelatedLoader;
import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mibox.gamecenter.ui.QBaseActivity;
import com.xiaomi.mibox.gamecenter.widget.EmptyLoadingView;
import com.xiaomi.mibox.gamecenter.widget.HorizontalScrollListView;
import com.xiaomi.mibox.gamecenter.widget.ImageChangeListener;

import unnamed.LoadingViewFactory;
import unnamed.ViewRecycler;

/**
 * One game's page, for the "gameId" extra: the info row with the install / update / open button,
 * the introduction (OK opens the full summary page), the screenshot thumbnails (OK opens the
 * pager at that shot) and the related games (OK opens that game's page). With "autoinstall" the
 * download starts as soon as the game is loaded.
 */
public class GameDetailActivity extends QBaseActivity implements ImageChangeListener {
    /**
     * Separate ids keep the two loaders apart in the same LoaderManager.
     */
    private static final int LOADER_DETAIL = 0;
    private static final int LOADER_RELATED = 1;

    private GameInfoView gameInfoView;
    private TextView introText;
    private ThumbListView thumbListView;
    private RelatedGameListView relatedListView;
    private EmptyLoadingView loadingView;

    private String gameId;
    private boolean autoInstall;
    private String from;
    private String position;
    private String categoryId;
    /**
     * Null until the first detail result arrives. bindGame uses it to detect the first binding,
     * and the open methods use it to ignore early clicks.
     */
    private GameInfo game;
    /**
     * The last bitmap GameInfoView reported, or null; it is handed to the summary page.
     */
    private Bitmap icon;

    private final LoaderManager.LoaderCallbacks<GameDetailLoader.GameDetailResult> detailCallbacks =
            new LoaderManager.LoaderCallbacks<GameDetailLoader.GameDetailResult>() {
        @Override
        public Loader<GameDetailLoader.GameDetailResult> onCreateLoader(int id, Bundle args) {
            GameDetailLoader loader = new GameDetailLoader(GameDetailActivity.this, gameId);
            // loadingView follows this loader's progress, showing a spinner or the empty text. It
            // is already set here because createContentView runs before initLoader.
            loader.setListener(loadingView);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<GameDetailLoader.GameDetailResult> loader,
                                   GameDetailLoader.GameDetailResult result) {
            // A null result or game keeps whatever was bound before.
            if (result != null && result.game != null) {
                bindGame(result.game);
            }
        }

        @Override
        public void onLoaderReset(Loader<GameDetailLoader.GameDetailResult> loader) {
        }
    };

    private final LoaderManager.LoaderCallbacks<RelatedLoader.RelatedResult> relatedCallbacks =
            new LoaderManager.LoaderCallbacks<RelatedLoader.RelatedResult>() {
        @Override
        public Loader<RelatedLoader.RelatedResult> onCreateLoader(int id, Bundle args) {
            return new RelatedLoader(GameDetailActivity.this, gameId);
        }

        @Override
        public void onLoadFinished(Loader<RelatedLoader.RelatedResult> loader, RelatedLoader.RelatedResult result) {
            // A null result leaves the related list unchanged.
            if (result != null) {
                relatedListView.setGames(result.games);
            }
        }

        @Override
        public void onLoaderReset(Loader<RelatedLoader.RelatedResult> loader) {
        }
    };

    private View createContentView() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        // rootLayout comes from QBaseActivity, and the scroll view fills it.
        rootLayout.addView(scrollView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // The same offset pads both the top and the bottom of the content.
        int margin = getResources().getDimensionPixelOffset(R.dimen.gamedetail_margin_top_50);
        content.setPadding(0, margin, 0, margin);
        scrollView.addView(content, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));

        gameInfoView = new GameInfoView(this);
        // The info row's left padding and the introduction's side margins both use
        // gameInfoView.marginLeft, so the two start at the same x.
        gameInfoView.setPadding(gameInfoView.marginLeft, 0, 0, 0);
        gameInfoView.setOnImageChangedListener(this);
        content.addView(gameInfoView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The first lines of the introduction; OK on them opens the whole text.
        introText = GameSummaryPage.createInfoTextView(this);
        introText.setSingleLine(false);
        introText.setMaxLines(2);
        // Focusable so the D-pad can land on it; otherwise the remote could never reach its click
        // listener.
        introText.setFocusable(true);
        introText.setBackgroundResource(R.drawable.button_normal);
        introText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSummary();
            }
        });
        LinearLayout.LayoutParams introParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        introParams.leftMargin = introParams.rightMargin = gameInfoView.marginLeft;
        introParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.gamedetail_margin_30);
        content.addView(introText, introParams);

        thumbListView = new ThumbListView(this);
        thumbListView.setOnItemSelectedListener(new HorizontalScrollListView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(GameInfo unused, int index) {
                // The game argument is ignored; the thumbnail index becomes the pager's starting
                // shot.
                openScreenShots(index);
            }
        });
        content.addView(thumbListView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        relatedListView = new RelatedGameListView(this);
        relatedListView.setOnItemSelectedListener(new HorizontalScrollListView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(GameInfo related, int index) {
                openRelated(related);
            }
        });
        content.addView(relatedListView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Made on rootLayout after the content. It must exist before onCreate starts the detail
        // loader, which takes it as its listener.
        loadingView = LoadingViewFactory.create(this, rootLayout);
        return rootLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameId = getIntent().getStringExtra("gameId");
        autoInstall = getIntent().getBooleanExtra("autoinstall", false);
        from = getIntent().getStringExtra("com.xiaomi.mibox.gamecenter.from");
        position = getIntent().getStringExtra("com.xiaomi.mibox.gamecenter.position");
        categoryId = getIntent().getStringExtra("com.xiaomi.mibox.gamecenter.category_id");
        // createContentView returns rootLayout, which becomes the content view.
        setContentView(createContentView());
        // Both loaders read gameId, so they start after it is set.
        getSupportLoaderManager().initLoader(LOADER_DETAIL, null, detailCallbacks);
        getSupportLoaderManager().initLoader(LOADER_RELATED, null, relatedCallbacks);
    }

    /**
     * Called for the cached game and again for the network one; the download asked for by
     * "autoinstall" starts once, and the button takes focus the first time.
     */
    private void bindGame(GameInfo value) {
        // Read before game is replaced, so it is true only for the first binding.
        boolean first = game == null;
        game = value;
        gameInfoView.bindGame(game, from, categoryId, position);
        // The introduction is parsed as HTML, so its tags are rendered rather than shown as text.
        introText.setText(Html.fromHtml(game.getIntroduction()));
        thumbListView.setScreenShots(game.getScreenShots(), game.getImageHost());
        if (autoInstall) {
            // Cleared before the download starts, so a later binding on the same page does not
            // start it again.
            autoInstall = false;
            gameInfoView.checkAndDownload();
        }
        if (first) {
            gameInfoView.focusActionButton();
        }
    }

    private void openSummary() {
        if (game == null) {
            return;
        }
        Intent intent = new Intent(this, GameSummaryPage.class);
        intent.putExtra("gameId", game.getGameId());
        // May be null when GameInfoView has not yet reported an image.
        intent.putExtra("icon", icon);
        startActivity(intent);
    }

    private void openScreenShots(int index) {
        if (game == null) {
            return;
        }
        Intent intent = new Intent(this, ScreenShotActivity.class);
        // The screenshot list travels as Parcelables, together with the image host and the chosen
        // index.
        intent.putParcelableArrayListExtra("screen_shots", game.getScreenShots());
        intent.putExtra("cdn", game.getImageHost());
        intent.putExtra("selected_position", index);
        startActivity(intent);
    }

    private void openRelated(GameInfo related) {
        // A related entry without a game id is ignored.
        if (related == null || TextUtils.isEmpty(related.getGameId())) {
            return;
        }
        Intent intent = new Intent(this, GameDetailActivity.class);
        intent.putExtra("gameId", related.getGameId());
        // The new page sees this page as its source and this game's id as its category id. No
        // position is passed, so its position extra is null.
        intent.putExtra("com.xiaomi.mibox.gamecenter.from", "game_detail");
        intent.putExtra("com.xiaomi.mibox.gamecenter.category_id", gameId);
        startActivity(intent);
    }

    @Override
    public void onImageChanged(Bitmap bitmap) {
        icon = bitmap;
    }

    @Override
    protected String getPageName() {
        return "游戏详情";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null game releases the view's download observer.
        gameInfoView.bindGame(null, null, null, null);
        // The icon bitmap is dropped together with the page.
        icon = null;
        // rootLayout is handed to ViewRecycler and then nulled; the null check skips this step
        // when rootLayout is already null.
        if (rootLayout != null) {
            ViewRecycler.recycle(rootLayout);
            rootLayout = null;
        }
    }
}
