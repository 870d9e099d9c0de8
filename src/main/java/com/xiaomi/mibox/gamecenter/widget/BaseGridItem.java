/*
 * Draws a standard game tile and keeps it in step with that game's download and install progress.
 * bind stores the game and display mode, creates one DownloadStateObserver per tile and repoints
 * it at the new game. It then calls bindData, which loads the icon and sets the operator icon,
 * new-version badge, name and summary. Observer callbacks switch the bottom strip between the name
 * and a progress bar, and rebuild the tile when the session disappears. The display mode, shared
 * by updateSummary and setSelected, decides which line appears below the icon (status text or
 * size-and-downloads summary) and whether only while selected.
 */
package com.xiaomi.mibox.gamecenter.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.data.ImageManager;
import com.xiaomi.mibox.gamecenter.data.LocalAppManager;
import com.xiaomi.mibox.gamecenter.downloadmanager.DownloadObserver;
import com.xiaomi.mibox.gamecenter.downloadmanager.OperationSession;
import com.xiaomi.mibox.gamecenter.downloadmanager.OperationSession.SessionState;
import com.xiaomi.mibox.gamecenter.model.AssetList;
import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mibox.gamecenter.model.GameVersion;
import com.xiaomi.mibox.gamecenter.model.ImageRequest;

import unnamed.CacheCleanupPolicy;
import unnamed.DrawableCache;

public class BaseGridItem extends LinearLayout {

    protected GameInfo appInfo;
    /**
     * Mode values are read by updateSummary and setSelected: 1 uses the recommend text, 3 hides
     * both lines, and the rest use the summary.
     */
    private int displayMode = 0; // default
    private DownloadStateObserver observer;

    private ImageView iconView;
    private TextView nameText;

    private ProgressBar progressBar;

    private ImageView operatorIcon;
    private SummaryView summaryView;
    private TextView statusText;
    private ImageView newTagIcon;

    private RectF bounds;

    public BaseGridItem(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        int gravity = Gravity.CENTER;
        bounds = new RectF();
        int margin = getResources().getDimensionPixelOffset(R.dimen.operator_margin);
        int topMargin = getResources().getDimensionPixelOffset(R.dimen.game_summary_text_margin_top);
        RelativeLayout layout = new RelativeLayout(context);
        // The icon box is the icon plus itemBorderWidth on each side, and the icon is centred in
        // it, so the border shows evenly all round.
        LayoutParams lp = new LayoutParams(ScreenLayout.itemIconDefaultWidth
                + ScreenLayout.itemBorderWidth * 2, ScreenLayout.itemIconDefaultHeight + ScreenLayout.itemBorderWidth * 2);
        addView(layout, lp);
        iconView = new ImageView(context);
        RelativeLayout.LayoutParams rlp =
                new RelativeLayout.LayoutParams(ScreenLayout.itemIconDefaultWidth, ScreenLayout.itemIconDefaultHeight);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(iconView, rlp);
        iconView.setImageDrawable(DrawableCache.getInstance().getDrawable(R.drawable.icon_default_app));
        operatorIcon = new ImageView(context);
        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The operator icon sits further in from the top-right corner than the new tag, by
        // operatorMargin on both axes; updateBadge makes only one of the two visible.
        rlp.setMargins(0, ScreenLayout.itemBorderWidth + ScreenLayout.operatorMargin, ScreenLayout.itemBorderWidth + ScreenLayout.operatorMargin, 0);
        layout.addView(operatorIcon, rlp);
        operatorIcon.setVisibility(View.GONE);
        newTagIcon = new ImageView(context);
        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.setMargins(0, ScreenLayout.itemBorderWidth, ScreenLayout.itemBorderWidth, 0);
        layout.addView(newTagIcon, rlp);
        newTagIcon.setVisibility(View.GONE);
        newTagIcon.setImageDrawable(DrawableCache.getInstance().getDrawable(R.drawable.tag_new));
        RelativeLayout maskLayout = new RelativeLayout(context);
        // Padding by the border keeps the strip's content inside the border on the left and right.
        maskLayout.setPadding(ScreenLayout.itemBorderWidth, 0, ScreenLayout.itemBorderWidth, 0);
        rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenLayout.itemNameHeight);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.setMargins(0, 0, 0, ScreenLayout.itemBorderWidth);
        layout.addView(maskLayout, rlp);
        nameText = new TextView(context);
        nameText.setTextColor(Color.WHITE);
        nameText
                .setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.text_font_size_32));
        nameText.setSingleLine(true);
        nameText.setEllipsize(TruncateAt.END);
        nameText.setGravity(gravity);
        rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlp.setMargins(margin, 0, margin, 0);
        maskLayout.addView(nameText, rlp);

        // The inflated progress bar overlaps the name in the centre of the mask strip; the show
        // methods keep only one of the two visible at a time.
        progressBar = (ProgressBar) inflate(getContext(), R.layout.game_installing, null);
        rlp = new RelativeLayout.LayoutParams(ScreenLayout.itemProgressWidth, ScreenLayout.itemProgressHeight);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        maskLayout.addView(progressBar, rlp);
        progressBar.setVisibility(View.GONE);

        statusText = new TextView(context);
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.text_font_size_28));
        statusText.setSingleLine(true);
        statusText.setEllipsize(TruncateAt.END);
        statusText.setGravity(gravity);
        statusText.setVisibility(View.GONE);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The status text and the summary both use a negative top margin, so they overlap the
        // bottom of the icon box by game_summary_text_margin_top.
        lp.setMargins(0, -1 * topMargin, 0, 0);
        addView(statusText, lp);

        summaryView = new SummaryView(context);
        summaryView.setVisibility(View.GONE);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, -1 * topMargin, 0, 0);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        addView(summaryView, lp);
    }

    /**
     * The visibility swap runs only when the bar is not already shown. isShown also needs every
     * ancestor to be visible, so a hidden tile still gets the swap. Indeterminate mode is set on
     * every call, which covers a bar left determinate by showProgress.
     */
    private void showInstalling() {
        if (progressBar.isShown() == false) {
            progressBar.setVisibility(VISIBLE);
            nameText.setVisibility(GONE);
        }
        progressBar.setIndeterminate(true);
    }

    /**
     * Controller types 4, 2, 16 and 1 each get their own drawable; any other value falls back to
     * the same drawable as 2.
     */
    private void setOperatorIcon(int controllerType) {
        switch(controllerType) {
        case 4:
            operatorIcon.setImageResource(R.drawable.operator_handler);
            break;
        case 2:
            operatorIcon.setImageResource(R.drawable.operator_controller);
            break;
        case 16:
            operatorIcon.setImageResource(R.drawable.operator_key_mapping);
            break;
        case 1:
            operatorIcon.setImageResource(R.drawable.operator_mouse);
            break;
        default:
            operatorIcon.setImageResource(R.drawable.operator_controller);
            break;
        }
    }

    /**
     * Modes 0 and 2 fill in size and download count and hide the status text. Mode 1 only hides
     * the summary and sets the recommend text, leaving its visibility to setSelected. Mode 2 also
     * forces the summary on, and mode 3 hides both lines without filling in any text.
     */
    private void updateSummary(int displayMode, GameInfo gameInfo) {
        if (0 == displayMode
                || 2 == displayMode) {
            statusText.setVisibility(GONE);
            // The asset list total wins over the APK size when present, the same rule the big tile
            // uses.
            long size = gameInfo.getApkSize();
            AssetList info = gameInfo.getAssetList();
            if (info != null)
                size = info.getTotalSize();
            String sizeStr =
                    CacheCleanupPolicy.formatSize(size, "%.2f", getContext());
            summaryView.setSizeText(sizeStr);
            summaryView.setDownloadCountText(CacheCleanupPolicy.formatDownloadCount(getResources(),
                    gameInfo.getDownloadCount()));
        } else if (1 == displayMode) {
            summaryView.setVisibility(GONE);
            statusText.setText(gameInfo.getRecommendText());
        }
        if (2 == displayMode) {
            statusText.setVisibility(GONE);
            summaryView.setVisibility(VISIBLE);
        }

        if (3 == displayMode) {
            statusText.setVisibility(GONE);
            summaryView.setVisibility(GONE);
        }
    }

    private void updateBadge(GameInfo gameInfo) {
        // installedVer starts at the server version, so a game that is not installed, or whose
        // lookup fails, compares equal and gets the operator icon rather than the new tag.
        int installedVer = gameInfo.versionCode;
        // Once LocalAppManager has finished scanning, its cache answers. Before that the package
        // manager is queried directly, and a missing package throws and is only logged.
        if (LocalAppManager.getInstance().isScanned()) {
            if (LocalAppManager.getInstance().isInstalled(gameInfo.getPackageName())) {
                final GameVersion localVer = LocalAppManager.getInstance().getInstalledApp(gameInfo.getPackageName());
                if (localVer != null) {
                    installedVer = localVer.versionCode;
                }
            }
        } else {
            try {
                PackageManager pm = getContext().getApplicationContext().getPackageManager();
                PackageInfo pi = pm.getPackageInfo(gameInfo.getPackageName(), 0);
                if (pi != null) {
                    installedVer = pi.versionCode;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // A newer server version shows the new tag in place of the operator icon; e.g. server 12
        // against installed 10 shows the tag, while 10 against 10 shows the operator icon.
        if (gameInfo.versionCode > installedVer) {
            operatorIcon.setVisibility(GONE);
            newTagIcon.setVisibility(VISIBLE);
        } else {
            operatorIcon.setVisibility(VISIBLE);
            newTagIcon.setVisibility(GONE);
        }
    }

    /**
     * Leaving indeterminate mode first lets setProgress take effect on a bar that showInstalling
     * had switched over.
     */
    private void showProgress(int progress) {
        nameText.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
        if (progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
        }
        progressBar.setProgress(progress);
    }

    private void bindData(GameInfo gameInfo, int displayMode) {
        if (gameInfo != null) {
            ImageManager.getInstance(getContext()).displayImage(iconView, ImageRequest.create(gameInfo.getImageHost(), gameInfo.getIconUrl()),
                    R.drawable.icon_default_app);
            setOperatorIcon(gameInfo.getControllerType());
            updateBadge(gameInfo);
            nameText.setText(gameInfo.getDisplayName());
            updateSummary(displayMode, gameInfo);
        }
    }

    /**
     * Returns a percentage rounded to the nearest whole number; e.g. 512 of 2048 bytes gives 25
     * and 1 of 3 gives 33. A negative downloaded count, or a zero or negative total, gives 0.
     */
    protected int computeProgress(OperationSession mSession) {
        double progress = mSession.getDownloadedBytes();
        double max = mSession.getTotalBytes();
        if (progress < 0 || max <= 0) {
            return 0;
        }
        return (int) Math.round((progress * 100) / max);
    }

    /**
     * The game and mode are stored before the null check, so a later setSelected uses the new mode
     * even on an emptied tile.
     */
    public void bind(GameInfo gameInfo, int displayMode) {
        this.appInfo = gameInfo;
        this.displayMode = displayMode;
        // A null game unregisters the observer but keeps it, and leaves the tile's last content on
        // screen.
        if (this.appInfo == null) {
            if (observer != null) {
                observer.unregister();
            }
            return;
        }

        // One observer is created per tile and reused; later binds only repoint it through
        // setDownloadInfo.
        if (observer == null) {
            observer = new DownloadStateObserver(getContext(), this.appInfo);
        }
        observer.setDownloadInfo(this.appInfo);
        bindData(this.appInfo, displayMode);
    }

    private class DownloadStateObserver extends DownloadObserver {

        public DownloadStateObserver(Context context, GameInfo appInfo) {
            super(context, appInfo);
        }

        @Override
        protected void onSessionUpdate(int sessionId, OperationSession session) {
            // Updates that arrive after the tile was emptied, or that carry no session, are
            // dropped.
            if (BaseGridItem.this.appInfo == null || session == null) {
                return;
            }
            // Download queue, download success, install queue, install next and uninstall return
            // without change, so the tile keeps what it last showed. Downloading shows determinate
            // progress, unzipping and installing show the indeterminate bar, and pause, fail,
            // success and remove restore the name.
            if (session.getStatus() == SessionState.DownloadQueue) {
                return;
            } else if (session.getStatus() == SessionState.Downloading) {
                showProgress(computeProgress(session));
            } else if (session.getStatus() == SessionState.DownloadPause) {
                showNormal();
            } else if (session.getStatus() == SessionState.DownloadFail) {
                showNormal();
            } else if (session.getStatus() == SessionState.DownloadSuccess
                    || session.getStatus() == SessionState.InstallQueue) {
                return;
            } else if (session.getStatus() == SessionState.Unzipping) {
                showInstalling();
            } else if (session.getStatus() == SessionState.Installing) {
                showInstalling();
            } else if (session.getStatus() == SessionState.InstallPause) {
                showNormal();
            } else if (session.getStatus() == SessionState.InstallNext
                    || session.getStatus() == SessionState.Uninstall) {
                return;
            } else if (session.getStatus() == SessionState.Success) {
                showNormal();
            } else if (session.getStatus() == SessionState.Remove) {
                showNormal();
            }

        }

        @Override
        protected void onSessionMissing() {
            // With no session left the tile is rebuilt from the current game and shown in its normal
            // state.
            bindData(BaseGridItem.this.appInfo, BaseGridItem.this.displayMode);
            showNormal();
        }

    }

    /**
     * Resetting indeterminate mode before hiding the bar means the next showProgress starts from a
     * determinate bar.
     */
    protected void showNormal() {
        if (progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
        }
        nameText.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
    }

    /**
     * Sets the value directly without touching visibility or indeterminate mode, both of which
     * showProgress also handles.
     */
    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * Selection drives the line below the icon. Mode 1 shows the status text only while selected,
     * mode 3 keeps both lines hidden, and every other mode shows the summary only while selected.
     * That includes mode 2, whose summary updateSummary had forced visible.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (1 == displayMode) {
            if (selected) {
                statusText.setVisibility(VISIBLE);
            } else {
                statusText.setVisibility(GONE);
            }
        } else if (3 == displayMode) {
            summaryView.setVisibility(GONE);
            statusText.setVisibility(GONE);
        } else {
            if (selected) {
                summaryView.setVisibility(VISIBLE);
            } else {
                summaryView.setVisibility(GONE);
            }
        }
    }

}
