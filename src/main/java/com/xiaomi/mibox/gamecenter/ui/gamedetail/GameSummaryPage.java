/*
 * Shows a game's full description screen. onCreate reads a game id and an optional icon bitmap
 * from the launching intent and builds the whole view tree in code through initViews. It then
 * loads the GameInfo and fills the text views. initViews has to run first, because it creates the
 * TextView fields that onCreate writes to. Of the two changelog sections, at most one is made
 * visible, depending on whether LocalAppManager reports the game as upgradable. The icon becomes
 * the root layout's background, onDestroy releases it and hands the tree to ViewRecycler, and
 * onKeyDown takes over up and page-up presses.
 */
package com.xiaomi.mibox.gamecenter.ui.gamedetail;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.data.LocalAppManager;
import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mibox.gamecenter.model.GameVersion;
import com.xiaomi.mibox.gamecenter.ui.QBaseActivity;
import com.xiaomi.mibox.gamecenter.widget.TitleBar;
import com.xiaomi.mitv.api.system.ExpandStatusBarController;

import unnamed.LoadingViewFactory;
import unnamed.TimeFormatter;
import unnamed.ViewRecycler;

public class GameSummaryPage extends QBaseActivity {

    /**
     * Root of the screen. It is assigned in initViews before initTitleBar runs, because
     * initTitleBar adds its bar to it.
     */
    protected RelativeLayout pageLayout;
    private ScrollView scrollView;

    /**
     * Two changelog sections: one sits above the introduction, the other below it. Both start
     * GONE, and onCreate makes at most one of them visible.
     */
    private LinearLayout updateChangeLogLayout;
    private LinearLayout noUpdateChangeLogLayout;
    private String gameId;
    private Bitmap icon;

    /**
     * Builds a hidden vertical section holding a styled title and a multi-line body, and appends
     * it to insertTo. The body TextView is stored in updateChangeLogText when isUpdate is true and
     * in noUpdateChangeLogText otherwise. The section is returned so the caller can keep it and
     * toggle its visibility. Where the section lands depends on when it is called, since it is
     * always appended after the children insertTo already has.
     */
    private LinearLayout addChangeLogSection(LinearLayout insertTo, boolean isUpdate) {
        Resources resources = getResources();
        LinearLayout logLayout = new LinearLayout(this);
        // GONE rather than INVISIBLE, so the unused section takes no vertical space.
        logLayout.setVisibility(View.GONE);
        logLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams logLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        logLayoutParams.bottomMargin = resources.getDimensionPixelOffset(R.dimen.gamedetail_margin_30);
        insertTo.addView(logLayout, logLayoutParams);
        TextView changeLogTitle = GameInfoView.createStyledTextView(this);
        changeLogTitle.setText(R.string.changlog_title);
        LinearLayout.LayoutParams changeLogTitleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        changeLogTitleLayoutParams.topMargin = 0;
        logLayout.addView(changeLogTitle, changeLogTitleLayoutParams);
        TextView textView = new TextView(this);
        textView.setTextColor(Color.WHITE);
        // One dimension serves both as the extra spacing between body lines and as the gap between
        // the title and the body.
        int lineSpacingExtra = resources.getDimensionPixelOffset(R.dimen.gamedetail_margin_top_20);
        textView.setLineSpacing(lineSpacingExtra, 1F);
        // The integer resource is read as a plain number and applied in sp units.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.text_font_size_36));
        LinearLayout.LayoutParams changeLogLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        changeLogLayoutParams.topMargin = lineSpacingExtra;
        logLayout.addView(textView, changeLogLayoutParams);
        if (isUpdate) {
            updateChangeLogText = textView;

        } else {
            noUpdateChangeLogText = textView;
        }
        return logLayout;
    }


    private TextView currentVersionText;
    private TextView upgradeVersionText;
    private TextView updateTimeText;
    private TextView developerText;
    private TextView updateChangeLogText;
    private TextView introText;
    private TextView noUpdateChangeLogText;

    /**
     * White, single-line text that is cut off with an ellipsis at the end when it is too long.
     * initViews uses it for the version, update-time and developer lines.
     */
    public static TextView createInfoTextView(Context mContext) {
        TextView textView = new TextView(mContext);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mContext.getResources().getInteger(R.integer.text_font_size_36));
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    /**
     * Children of the RelativeLayout are drawn in the order they are added, so the mask sits at
     * the back with the title bar and the scroll view above it. The scroll view is placed only by
     * its top margin, not by a rule relative to the title bar. Inside the scroll view, the rows
     * follow in this order: current version, upgrade version, update time, developer, update
     * changelog, intro title, intro, and the no-update changelog.
     */
    private void initViews() {
        pageLayout = new RelativeLayout(this);
        // The root is installed as the content view before its children are added. setKeepScreenOn
        // stops the display from sleeping while this page is shown.
        setContentView(pageLayout);
        pageLayout.setKeepScreenOn(true);
        Resources resources = getResources();
        int margin = resources.getDimensionPixelOffset(R.dimen.gameinfo_view_margin_left);
        FrameLayout maskLayout = new FrameLayout(this);
        maskLayout.setBackgroundResource(R.drawable.game_detail_mask);
        RelativeLayout.LayoutParams maskLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        pageLayout.addView(maskLayout, maskLayoutParams);
        initTitleBar();
        scrollView = new ScrollView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setSmoothScrollingEnabled(true);
        RelativeLayout.LayoutParams scrollLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        scrollLayoutParams.topMargin = resources.getDimensionPixelOffset(R.dimen.game_summary_page_margin_top);
        pageLayout.addView(scrollView, scrollLayoutParams);
        LinearLayout layout = new LinearLayout(this);
        layout.setPadding(margin, 0, margin, resources.getDimensionPixelOffset(R.dimen.gamedetail_margin_top_50));
        layout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams contentLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollView.addView(layout, contentLayoutParams);
        currentVersionText = createInfoTextView(this);
        LinearLayout.LayoutParams currentVersionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(currentVersionText, currentVersionLayoutParams);
        upgradeVersionText = createInfoTextView(this);
        // The upgrade line stays GONE unless onCreate finds the game upgradable.
        upgradeVersionText.setVisibility(View.GONE);
        LinearLayout.LayoutParams upgradeVersionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        upgradeVersionLayoutParams.topMargin = resources.getDimensionPixelOffset(R.dimen.gamedetail_margin_top_20);
        layout.addView(upgradeVersionText, upgradeVersionLayoutParams);
        updateTimeText = createInfoTextView(this);
        LinearLayout.LayoutParams updateTimeLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        updateTimeLayoutParams.topMargin = resources.getDimensionPixelOffset(R.dimen.gamedetail_margin_top_20);
        layout.addView(updateTimeText, updateTimeLayoutParams);
        developerText = createInfoTextView(this);
        LinearLayout.LayoutParams developerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        developerLayoutParams.topMargin = resources.getDimensionPixelOffset(R.dimen.gamedetail_margin_top_20);
        developerLayoutParams.bottomMargin = resources.getDimensionPixelOffset(R.dimen.gamedetail_margin_40);
        layout.addView(developerText, developerLayoutParams);

        // Adding the update changelog here puts it between the developer line and the
        // introduction.
        updateChangeLogLayout = addChangeLogSection(layout, true);
        TextView gameIntroTitle = GameInfoView.createStyledTextView(this);
        gameIntroTitle.setText(R.string.game_intro_title);
        LinearLayout.LayoutParams introTitleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(gameIntroTitle, introTitleLayoutParams);

        introText = new TextView(this);
        introText.setTextColor(Color.WHITE);
        int introLineSpacing = resources.getDimensionPixelOffset(R.dimen.gamedetail_margin_top_20);
        introText.setLineSpacing(introLineSpacing, 1F);
        introText.setTextSize(TypedValue.COMPLEX_UNIT_SP, resources.getInteger(R.integer.text_font_size_36));
        LinearLayout.LayoutParams introLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        introLayoutParams.topMargin = introLineSpacing;
        introLayoutParams.bottomMargin = resources.getDimensionPixelOffset(R.dimen.gamedetail_margin_30);
        layout.addView(introText, introLayoutParams);

        // Adding this section last puts the no-update changelog below the introduction.
        noUpdateChangeLogLayout = addChangeLogSection(layout, false);
    }

    private void initTitleBar() {
        TitleBar titleBar = new TitleBar(this);
        titleBar.setTitle(R.string.game_full_intro_title);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pageLayout.addView(titleBar, layoutParams);
    }

    @Override
    protected String getPageName() {
        // Page name returned to the base class. It is a fixed Chinese label.
        return "游戏简介";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras may be absent. A missing or empty id leaves every text view empty, and a
        // missing icon leaves the default background.
        gameId = getIntent().getStringExtra("gameId");
        icon = getIntent().getParcelableExtra("icon");
        initViews();
        if (!TextUtils.isEmpty(gameId)) {
            GameInfo game = GameInfo.load(this, gameId);
            // If GameInfo.load returns null, the views also stay empty, but the icon background is
            // still applied.
            if (null != game) {
                // By default the current-version line shows the catalogue versionName. The upgrade
                // branch may overwrite it with the installed version.
                currentVersionText.setText(getString(R.string.format_current_version_title, game.versionName));
                updateTimeText.setText(getString(R.string.format_update_time_title, TimeFormatter.format(this, game.updateTime)));
                developerText.setText(getString(R.string.format_developer, game.developer));
                // The introduction is parsed as HTML, so its markup is rendered as styled text
                // rather than shown as literal tags.
                introText.setText(Html.fromHtml(game.getIntroduction()));
                String changeLog= game.changeLog;
                // An empty or null changelog is replaced by a placeholder string, so whichever
                // section becomes visible never shows a blank body.
                if (TextUtils.isEmpty(changeLog)) {
                    changeLog = getString(R.string.txt_no_change_log);
                }
                // When the game is upgradable, the catalogue versionName moves to the upgrade
                // line. The current line is then rewritten with the installed app's versionName,
                // but only if getInstalledApp finds the package; otherwise it keeps showing the
                // catalogue version.
                if (LocalAppManager.getInstance().isUpgradable(game)) {
                    updateChangeLogLayout.setVisibility(View.VISIBLE);
                    updateChangeLogText.setText(changeLog);
                    upgradeVersionText.setVisibility(View.VISIBLE);
                    upgradeVersionText.setText(getString(R.string.format_upgrade_version_title, game.versionName));
                    GameVersion ext = LocalAppManager.getInstance().getInstalledApp(game.getPackageName());
                    if (ext != null) {
                        currentVersionText.setText(getString(R.string.format_current_version_title, ext.versionName));
                    }
                } else {
                    noUpdateChangeLogLayout.setVisibility(View.VISIBLE);
                    noUpdateChangeLogText.setText(changeLog);
                }
            }
        }
        // The icon is set after initViews, so it lands on pageLayout behind the mask.
        if (icon != null) {
            pageLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), icon));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the activity's reference to the intent bitmap.
        icon = null;
        if (pageLayout != null) {
            // pageLayout is null only if the activity is destroyed before initViews ran.
            ViewRecycler.recycle(pageLayout);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starts as true, so an up or page-up press is reported as handled even when the
        // status-bar call or the animation throws.
        boolean result = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Up and page up are handled here instead of being passed to the base class.
            // Exceptions from the status bar or the animation are ignored, and the key still
            // counts as handled.
            if (KeyEvent.KEYCODE_DPAD_UP == keyCode || KeyEvent.KEYCODE_PAGE_UP == keyCode) {
                try {
                    ExpandStatusBarController.show(this);
                    LoadingViewFactory.playKeyAnimation(scrollView, keyCode);
                } catch (Exception e) {
                }

            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            // Key-up events, and key-down events for any other key, fall through to the base
            // activity.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

}
