/*
 * Builds the detail header for one game on a TV-style screen: an icon tile with the title over it,
 * a column of size, free-space, version and input-method lines, and one action button that gives
 * way to a progress area while work runs. bindGame fills the text and picks the button's first
 * state. After that, the inner download observer drives the button and progress through the
 * show*State methods as session updates arrive. Each state method sets the button's background,
 * label and click listener together, so the listener always matches the label shown. Install
 * status comes from the shared LocalAppManager once it has scanned, and from PackageManager before
 * that.
 */
package com.xiaomi.mibox.gamecenter.ui.gamedetail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.bluetooth.BluetoothInputDetector;
import com.xiaomi.mibox.gamecenter.bluetooth.ConnectResultCallback;
import com.xiaomi.mibox.gamecenter.data.ImageLoader;
import com.xiaomi.mibox.gamecenter.data.LocalAppManager;
import com.xiaomi.mibox.gamecenter.downloadmanager.DownloadObserver;
import com.xiaomi.mibox.gamecenter.downloadmanager.DownloadSessionManager2;
import com.xiaomi.mibox.gamecenter.downloadmanager.OperationSession;
import com.xiaomi.mibox.gamecenter.downloadmanager.OperationSession.SessionState;
import com.xiaomi.mibox.gamecenter.io.protocol.UpdateGameDownloadCount;
import com.xiaomi.mibox.gamecenter.model.AssetList;
import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mibox.gamecenter.model.ImageRequest;
import com.xiaomi.mibox.gamecenter.ui.operator.CheckHandlerDialog;
import com.xiaomi.mibox.gamecenter.widget.GameCenterIconImage;
import com.xiaomi.mibox.gamecenter.widget.ImageChangeListener;
import com.xiaomi.mitv.api.impl.widget.Toast;
import com.xiaomi.mitv.api.system.ExpandStatusBarController;

import java.text.DecimalFormat;
import java.util.List;

import unnamed.AppConstants;
import unnamed.CacheCleanupPolicy;
import unnamed.DrawableCache;
import unnamed.LoadingViewFactory;
import unnamed.StatEvent;
import unnamed.StatEvent.EventType;
import unnamed.StatisticsReporter;

/**
 * Implements ConnectResultCallback so that a gamepad check started from the Open button reports
 * back through onConnectResult.
 */
public class GameInfoView extends LinearLayout implements ConnectResultCallback {

    /**
     * 4个属性：
     * 游戏Icon；
     * 游戏名；
     * 游戏应用大小
     * 剩余空间
     * 操作提示：控制器、鼠标、键盘、手柄
     * <p/>
     * 3个按钮：
     * 安装
     * 打开
     * 更新
     * <p/>
     * 安装以及安装中进度展示状态的切换; 安装后打开，更新状态的切换;
     */

    public int marginLeft;
    /**
     * Shared singleton assigned in initViews. Its scanned flag decides whether refreshButtonState
     * and checkAndDownload trust it or ask PackageManager directly.
     */
    protected LocalAppManager installManager;
    private GameCenterIconImage iconImage;  //游戏图标
    private TextView titleView;
    private TextView nameView;
    private TextView sizeView;
    private TextView requiredSpaceView;
    private TextView freeSpaceView;
    private TextView versionView;
    private ImageView operatorIcon;
    private TextView operatorText;
    private Button actionButton;
    private RelativeLayout progressContainer;
    private ProgressBar progressBar;
    private TextView statusText;
    /**
     * The bound game. It is null until bindGame runs, and most handlers return early while it is
     * null.
     */
    private GameInfo gameInfo;
    /**
     * Created lazily by the first non-null bindGame call and kept afterwards.
     */
    private DownloadStateObserver observer;
    private String referrer;
    private String referrerId;
    private String sourceTag;
    /**
     * Read from dimension resources in initViews and used only to size the inflated progress bar.
     */
    private int progressBarWidth;
    private int progressBarHeight;
    /**
     * Attached to the action button. Left, right, F10 and F11 presses play the key animation and
     * are consumed, so focus cannot leave the button sideways. Up and page-up open the expanded
     * status bar and return false, so the key event still propagates.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode || KeyEvent.KEYCODE_F10 == keyCode || KeyEvent.KEYCODE_DPAD_RIGHT == keyCode || KeyEvent.KEYCODE_F11 == keyCode) {
                    LoadingViewFactory.playKeyAnimation(v, -1);
                    return true;
                } else if (KeyEvent.KEYCODE_DPAD_UP == keyCode || KeyEvent.KEYCODE_PAGE_UP == keyCode) {
                    // If showing the status bar throws, the key is consumed instead of
                    // propagating.
                    try {
                        ExpandStatusBarController.show(getContext());
                        LoadingViewFactory.playKeyAnimation(v, keyCode);
                        return false;
                    } catch (Exception exception) {
                        return true;
                    }
                }
            }
            return false;
        }
    };
    /**
     * Used while the button reads Open. If the system gamepad-pairing screen can be resolved and
     * the game needs a gamepad, launching waits for a Bluetooth check. Otherwise the game opens at
     * once if its package is installed, or a toast is shown.
     */
    protected View.OnClickListener openClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (gameInfo != null) {
                Intent i = new Intent("com.xiaomi.mitv.settings.ADD_GAMEPAD");
                if (canHandleIntent(getContext(), i)) {
                    // Bit test on operatorType: value 6 (binary 110) has bit 4 set and takes the
                    // gamepad path; value 3 (binary 011) does not.
                    if (4 == (gameInfo.operatorType & 4)) {   //游戏手柄
                        // The detector is not stored. Its result comes back only through
                        // onConnectResult on this view.
                        new BluetoothInputDetector(getContext(), GameInfoView.this);
                    } else {
                        if (!CacheCleanupPolicy.isPackageInstalled(getContext(), gameInfo.getPackageName())) {
                            Toast.makeText(getContext(), R.string.toast_isinstalled_app, 0).show();
                        } else {
                            openGame();
                        }
                    }
                } else {
                    if (!CacheCleanupPolicy.isPackageInstalled(getContext(), gameInfo.getPackageName())) {
                        Toast.makeText(getContext(), R.string.toast_isinstalled_app, 0).show();
                    } else {
                        openGame();
                    }
                }
            }
        }
    };
    private View.OnClickListener installClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            startDownload(false);   //安装和下载是同一个action。
        }
    };
    /**
     * Same action as install, except the flag becomes "2" instead of "1" in the statistics event.
     */
    private View.OnClickListener updateClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v) {
            startDownload(true);
        }
    };

    public GameInfoView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Shared factory for the secondary info lines: a single line ending in an ellipsis, with its
     * size read from an integer resource as sp units.
     */
    public static TextView createStyledTextView(Context context) {
        Resources res = context.getResources();

        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                res.getInteger(R.integer.text_font_size_30));

        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(res.getColor(R.color.text_color_white_70));
        return textView;
    }

    /**
     * Builds the whole view tree in code, with only the progress bar inflated from a layout. The
     * result is a horizontal row: icon tile, a weighted info column, and the action group on the
     * right. Every child field used by the later methods is assigned here, so the constructor must
     * run this before anything else touches them.
     */
    private void initViews(Context context) {
        this.installManager = LocalAppManager.getInstance();
        setOrientation(LinearLayout.HORIZONTAL);

        Resources res = context.getResources();
        marginLeft = res.getDimensionPixelOffset(R.dimen.gameinfo_view_margin_left);
        //游戏icon，游戏名
        progressBarWidth = res.getDimensionPixelOffset(R.dimen.progressbar_width);
        progressBarHeight = res.getDimensionPixelOffset(R.dimen.progressbar_height);
        RelativeLayout gameIconContainerView = new RelativeLayout(context);
        // The icon tile takes its size from ScreenLayout's item dimensions, so it matches the item
        // tiles elsewhere.
        LinearLayout.LayoutParams tempLayoutParam = new LinearLayout.LayoutParams(ScreenLayout.itemWidth, ScreenLayout.itemHeight);
        addView(gameIconContainerView, tempLayoutParam);
        //游戏icon
        iconImage = new GameCenterIconImage(context);
        iconImage.setImageResource(R.drawable.icon_default_app);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        gameIconContainerView.addView(iconImage, params);
        //游戏名
        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                res.getInteger(R.integer.text_font_size_32));
        titleView.setTextColor(res.getColor(R.color.common_text_color));
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams tempNameViewParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tempNameViewParams.topMargin = res
                .getDimensionPixelOffset(R.dimen.gameinfo_icon_margin_top);
        tempNameViewParams.leftMargin = tempNameViewParams.rightMargin = res
                .getDimensionPixelOffset(R.dimen.gameinfo_icon_margin_left);
        // The title is added after the icon in the same RelativeLayout, so it is drawn over the
        // icon rather than beside it.
        gameIconContainerView.addView(titleView, tempNameViewParams);

        //游戏详情
        LinearLayout gameInfoContainer = new LinearLayout(context);
        gameInfoContainer.setOrientation(LinearLayout.VERTICAL);
        // A width of 0 with weight 1 lets the info column take all the space left between the icon
        // tile and the action group.
        LinearLayout.LayoutParams tempParam = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        tempParam.leftMargin = res.getDimensionPixelOffset(R.dimen.item_summary_text_margin);
        tempParam.rightMargin = res.getDimensionPixelOffset(R.dimen.gamedetail_margin_top_20);
        addView(gameInfoContainer, tempParam);

        //游戏名称
        nameView = new TextView(context);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                res.getInteger(R.integer.text_font_size_48));
        nameView.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        gameInfoContainer.addView(nameView, nameParams);

        //大小和空间
        LinearLayout sizeRow = new LinearLayout(context);
        sizeRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams sizeRowParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A raw 5 px margin, not a dimension resource, so it does not scale with screen density.
        sizeRowParams.topMargin = 5;
        gameInfoContainer.addView(sizeRow, sizeRowParams);
        //游戏应用大小
        sizeView = createStyledTextView(context);
        LinearLayout.LayoutParams sizeParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        sizeRow.addView(sizeView, sizeParams);
        //分割线

        ImageView sizeDivider = new ImageView(context);
        // Each divider uses the shared DrawableCache. Its size comes from the drawable itself
        // (wrap_content).
        sizeDivider.setBackgroundDrawable(DrawableCache.getInstance().getDrawable(R.drawable.divider));
        LinearLayout.LayoutParams sizeDividerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sizeDividerParams.gravity = Gravity.CENTER_VERTICAL;
        sizeRow.addView(sizeDivider, sizeDividerParams);
        //拟占用游戏应用大小
        requiredSpaceView = createStyledTextView(context);
        LinearLayout.LayoutParams requiredParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sizeRow.addView(requiredSpaceView, requiredParams);

        //分割线
        ImageView spaceDivider = new ImageView(context);
        spaceDivider.setBackgroundDrawable(DrawableCache.getInstance().getDrawable(R.drawable.divider));
        LayoutParams spaceDividerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        spaceDividerParams.gravity = Gravity.CENTER_VERTICAL;
        sizeRow.addView(spaceDivider, spaceDividerParams);

        //可用空间
        freeSpaceView = createStyledTextView(context);
        LinearLayout.LayoutParams freeParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        freeParams.gravity = Gravity.CENTER_VERTICAL;
        sizeRow.addView(freeSpaceView, freeParams);

        //版本
        LinearLayout versionRow = new LinearLayout(context);
        versionRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams versionRowParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        versionRowParams.gravity = Gravity.CENTER_VERTICAL;
        versionRowParams.topMargin = res.getDimensionPixelOffset(R.dimen.titlebar_divider_margin_left);

        gameInfoContainer.addView(versionRow, versionRowParams);

        //版本
        versionView = createStyledTextView(context);
        LinearLayout.LayoutParams versionParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        versionParams.gravity = Gravity.CENTER_VERTICAL;
        versionRow.addView(versionView, versionParams);

        //增加一条分割线
        ImageView versionDivider = new ImageView(context);
        versionDivider.setBackgroundDrawable(DrawableCache.getInstance().getDrawable(R.drawable.divider));
        LayoutParams versionDividerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        versionDividerParams.gravity = Gravity.CENTER_VERTICAL;
        versionRow.addView(versionDivider, versionDividerParams);
        //操作提示
        operatorIcon = new ImageView(context);
        LinearLayout.LayoutParams operatorParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        operatorParams.gravity = Gravity.CENTER_VERTICAL;
        versionRow.addView(operatorIcon, operatorParams);

        operatorText = createStyledTextView(context);
        LinearLayout.LayoutParams operatorTextParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        operatorTextParams.gravity = Gravity.CENTER_VERTICAL;
        operatorTextParams.leftMargin = res.getDimensionPixelOffset(R.dimen.gamedetail_margin_top_20);
        versionRow.addView(operatorText, operatorTextParams);


        RelativeLayout actionGroupView = new RelativeLayout(context);
        LinearLayout.LayoutParams actionGroupViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        actionGroupViewParams.gravity = Gravity.RIGHT;
        // The right margin is derived: for example, a marginLeft of 80 px and a margin_30
        // dimension of 30 px give 50 px.
        actionGroupViewParams.rightMargin = marginLeft - res.getDimensionPixelOffset(R.dimen.gamedetail_margin_30);
        addView(actionGroupView, actionGroupViewParams);

        actionButton = new Button(context);
        actionButton.setBackgroundResource(R.drawable.new_common_button);
        actionButton.setTextColor(Color.WHITE);
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                res.getInteger(R.integer.text_font_size_50));
        actionButton.setText(R.string.button_text_install);
        actionButton.setOnKeyListener(keyListener);
        actionButton.getPaint().setFakeBoldText(true);
        RelativeLayout.LayoutParams actionButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        actionButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        actionGroupView.addView(actionButton, actionButtonParams);

        // Starts hidden. The busy state methods show it while the button is blanked, and the
        // install, open and update states hide it again.
        progressContainer = new RelativeLayout(context);
        progressContainer.setVisibility(View.GONE);
        RelativeLayout.LayoutParams progressContainerParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressContainerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressContainerParams.topMargin = res.getDimensionPixelOffset(R.dimen.gamedetail_margin_30);
        actionGroupView.addView(progressContainer, progressContainerParams);

        // Inflated with a null root, so the layout params for it are supplied here rather than by
        // the layout file.
        progressBar = (ProgressBar) inflate(getContext(), R.layout.game_installing, null);
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(progressBarWidth, progressBarHeight);
        progressBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressBarParams.topMargin = res.getDimensionPixelOffset(R.dimen.gamedetail_margin_30);
        progressContainer.addView(progressBar, progressBarParams);
        statusText = new TextView(context);
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, res.getInteger(R.integer.text_font_size_30));

        statusText.setSingleLine(true);
        statusText.setEllipsize(TextUtils.TruncateAt.END);
        statusText.setTextColor(res.getColor(R.color.text_color_white_70));

        RelativeLayout.LayoutParams statusTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        statusTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        statusTextParams.topMargin = res.getDimensionPixelOffset(R.dimen.gameinfo_installing_text_margin_top);
        progressContainer.addView(statusText, statusTextParams);
    }

    /**
     * Runs only with a bound game and an available network. It reports a DOWNLOAD statistics event
     * tagged "2" for update or "1" for install, then runs UpdateGameDownloadCount with the game
     * id. Without a network it only shows a toast.
     */
    private void startDownload(boolean isUpdate) {
        if (gameInfo == null) {
            return;
        }
        if (CacheCleanupPolicy.isNetworkAvailable(getContext())) {
            DownloadSessionManager2.getInstance().findSession(gameInfo.getGameId());
            StatEvent event = StatEvent.create(EventType.DOWNLOAD, referrer, referrerId, null, "game_detail", gameInfo.getGameId(), sourceTag,
                    isUpdate ? "2" : "1");
            StatisticsReporter.getInstance().report(event);
            UpdateGameDownloadCount cmd = new UpdateGameDownloadCount(getContext());
            cmd.execute(gameInfo.getGameId());
        } else {
            Toast.makeText(getContext(), R.string.txt_no_network, 0).show();
        }
    }

    /**
     * 显示更新按钮
     */
    private void showUpdateState(GameInfo gameInfo) {
        // Restores the normal button look and leaves indeterminate mode, so a later downloading
        // state starts from a determinate bar.
        actionButton.setBackgroundResource(R.drawable.new_common_button);
        actionButton.setText(R.string.button_text_update);
        actionButton.setOnClickListener(updateClickListener);
        progressContainer.setVisibility(View.GONE);
        if (progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
        }
    }

    /**
     * Chooses install, open or update. After a scan: installed and upgradable gives Update,
     * installed otherwise gives Open, and not installed gives Install. Before a scan,
     * PackageManager is asked instead: an installed versionCode of 12 against the game's 15 gives
     * Update, while 15 or higher gives Open.
     */
    private void refreshButtonState() {
        if (gameInfo == null) return;

        if (installManager.isScanned()) {
            if (installManager.isInstalled(gameInfo.getPackageName())) {
                if (installManager.isUpgradable(gameInfo)) {
                    showUpdateState(gameInfo);
                } else {
                    showOpenState(gameInfo);
                }
            } else {
                showInstallState(gameInfo);
            }
        } else {
            PackageInfo info = null;
            try {

                // For a package that is not installed, getPackageInfo throws
                // NameNotFoundException. That is caught below, so the method falls through to
                // Install.
                info = getContext().getApplicationContext().getPackageManager().getPackageInfo(gameInfo.getPackageName(), 0);
                if (info != null) {
                    if (info.versionCode >= gameInfo.versionCode) {
                        showOpenState(gameInfo);
                    } else {
                        showUpdateState(gameInfo);
                    }
                    // Returning here skips the Install fallback that follows the try block.
                    return;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            showInstallState(gameInfo);
        }
    }

    /**
     * 显示安装按钮
     */
    private void showInstallState(GameInfo gameInfo) {
        actionButton.setBackgroundResource(R.drawable.new_common_button);
        actionButton.setText(R.string.button_text_install);
        actionButton.setOnClickListener(installClickListener);
        progressContainer.setVisibility(View.GONE);
        if (progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
        }
    }

    /**
     * The cast requires this view's context to be an Activity, so the view must be built with an
     * Activity context.
     */
    private void openGame() {
        if (gameInfo != null) {
            LoadingViewFactory.launchGame((Activity) getContext(), gameInfo.getPackageName(), "GameInfoView");
        }
    }

    /**
     * 显示打开按钮
     */
    private void showOpenState(GameInfo gameInfo) {
        actionButton.setBackgroundResource(R.drawable.new_common_button);
        actionButton.setText(R.string.button_text_open);
        actionButton.setOnClickListener(openClickListener);
        progressContainer.setVisibility(View.GONE);
        if (progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
        }

    }

    /**
     * Returns the percentage as a whole-number string. For example, 3,500,000 of 10,000,000 bytes
     * gives round(35.0) = "35", and 1 of 3 gives round(33.33) = "33". A negative downloaded count,
     * or a total of zero or below, gives "0" rather than dividing by zero.
     */
    protected String formatProgress(OperationSession s) {
        double downloaded = s.getDownloadedBytes();
        double total = s.getTotalBytes();
        long progress = 0;
        if (downloaded >= 0 && total > 0) {
            progress = Math.round((downloaded * 100) / total);
        }
        return String.valueOf(progress);
    }

    /**
     * Empty hook that subclasses can override. The observer calls it when a session reports the
     * Uninstall status.
     */
    protected void onUninstallSession(OperationSession session) {

    }

    /**
     * 待安装，待下载状态
     *
     * @param gameInfo
     */
    protected void showPendingState(GameInfo gameInfo) {
        // The busy states blank and detach the button so presses do nothing. They then show the
        // status label and progress area. Pending uses an indeterminate bar because no byte counts
        // exist yet.
        actionButton.setBackgroundResource(R.drawable.button_normal);
        actionButton.setText("");
        actionButton.setOnClickListener(null);
        statusText.setText(R.string.txt_pending);
        progressContainer.setVisibility(View.VISIBLE);
        if (!progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(true);
        }
    }

    /*
     * 设置下载地址bean，以及设置相应view信息，以及初始化相应状态
     */
    public void bindGame(GameInfo value, String referrer, String referrerId, String sourceTag) {

        // The game is stored even when null, so a null bind also makes later click handlers and
        // session updates return early.
        this.gameInfo = value;
        if (gameInfo == null) //如果bean为空， 释放观察者
        {
            if (observer != null) {
                // Only unregisters. The reference is kept, so a later bind reuses this observer
                // through setDownloadInfo instead of creating a new one.
                observer.unregister();
            }
            return;
        }
        // The observer is created only once, with the first game bound; later games reach it only
        // through setDownloadInfo() below.
        if (this.observer == null) {
            this.observer = new DownloadStateObserver(getContext(), this.gameInfo);
        }
        // The install, open or update state is shown first. Session updates delivered to the
        // observer then override it with progress states.
        refreshButtonState();
        this.observer.setDownloadInfo(gameInfo);

        // Shows the default icon until the image at the game's host and path loads, and keeps it
        // if the load fails.
        ImageLoader.getInstance().displayDrawable(iconImage, ImageRequest.create(gameInfo.getImageHost(), gameInfo.getIconPath()), DrawableCache.getInstance()
                .getDrawable(R.drawable.icon_default_app));


        //大图标
        titleView.setText(gameInfo.getDisplayName());
        //名字
        nameView.setText(gameInfo.getDisplayName());

        //头部应用大小
        sizeView.setText(CacheCleanupPolicy.formatSize(gameInfo.getApkSize(), "%.2f", getContext()));
        //拟占用游戏应用大小
        long currentInstallSize = gameInfo.getApkSize();
        // The required space is the asset list's total when the game carries one, and the APK size
        // otherwise.
        final AssetList assetList = gameInfo.getAssetList();
        if (assetList != null) {
            currentInstallSize = assetList.getTotalSize();      //应用需要占用的大小
        }

        requiredSpaceView.setText(CacheCleanupPolicy.formatSize(currentInstallSize, "%.2f", getContext()));

        // Both branches below subtract the APK size and a reserve from this figure. Free space
        // counts as enough only when what is left exceeds the required install size.
        long available = StorageInfo.getAvailableStorageBytes();

        //可用空间
        long freeSize = available - gameInfo.getApkSize();
        //拟占用可用空间
        if (AppConstants.reserveExtraSpace()) {
            // In this mode, a fixed reserve larger than the else branch's 100 MB is held back.
            long remain = freeSize - 515899392L;
            if (remain <= currentInstallSize) {

                // The string resources are passed through Html.fromHtml, so any markup in them is
                // rendered rather than shown as text.
                freeSpaceView.setText(Html.fromHtml(getResources().getString(R.string.after_installed_no_space)));
            } else {
                DecimalFormat decimalFormat = new DecimalFormat("#");
                // The figure shown is the whole available space in MB, with no decimals:
                // 1,610,612,736 bytes gives 1536.
                freeSpaceView.setText(Html.fromHtml(getResources().getString(R.string.after_installed_space_available, decimalFormat.format((double) (available) / 1024 / 1024))));
            }
        } else {
            // For example, with 2,000 MB available, a 300 MB APK and the 100 MB reserve leave
            // 1,600 MB, so a 500 MB install passes and the available text is shown.
            if (available - gameInfo.getApkSize() - 1024 * 1024 * 100 <= currentInstallSize)   //预留100M
            {

                freeSpaceView.setText(Html.fromHtml(getResources().getString(R.string.after_installed_no_space)));
            } else {
                DecimalFormat decimalFormat = new DecimalFormat("#");
                freeSpaceView.setText(Html.fromHtml(getResources().getString(R.string.after_installed_space_available, decimalFormat.format((double) (available) / 1024 / 1024))));
            }
        }

        //版本
        versionView.setText(gameInfo.versionName);

        // operatorType is a bit set, and the first matching bit in this order wins. A value of 12
        // (bits 8 and 4) shows the body icon. A value of 0, or one with none of these bits, falls
        // to the controller default.
        if (8 == (gameInfo.operatorType & 8)) {
            operatorIcon.setImageResource(R.drawable.operator_body_big);
            operatorText.setText(R.string.txt_operator_body);
        } else if (4 == (gameInfo.operatorType & 4)) {
            operatorIcon.setImageResource(R.drawable.operator_handler);
            operatorText.setText(R.string.txt_operator_handler);
        } else if (2 == (gameInfo.operatorType & 2)) {
            operatorIcon.setImageResource(R.drawable.operator_controller);
            operatorText.setText(R.string.txt_operator_controller);

        } else if (1 == (gameInfo.operatorType & 1)) {
            operatorIcon.setImageResource(R.drawable.operator_mouse);
            operatorText.setText(R.string.txt_operator_mouse);
        } else if (16 == (gameInfo.operatorType & 16)) {
            operatorIcon.setImageResource(R.drawable.operator_key_mapping);
            operatorText.setText(R.string.txt_operator_key_mapping);
        } else {
            operatorIcon.setImageResource(R.drawable.operator_controller);
            operatorText.setText(R.string.txt_operator_controller);  //默认显示为控制器
        }

    }

    /**
     * 下载中状态
     *
     * @param progress
     */
    protected void showDownloadingState(String progress) {
        // Leaves indeterminate mode so the percentage from formatProgress can be shown. A string
        // that does not parse is logged, and the bar keeps its previous value.
        actionButton.setBackgroundResource(R.drawable.button_normal);
        actionButton.setText("");
        actionButton.setOnClickListener(null);
        statusText.setText(R.string.txt_downloading);
        progressContainer.setVisibility(View.VISIBLE);
        if (progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
        }
        if (progress != null) {
            try {
                int progressInt = Integer.parseInt(progress);
                progressBar.setProgress(progressInt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解压状态
     */
    protected void showUnzippingState(String text) {
        // Unzipping shows only a label and an indeterminate bar; no percentage is displayed.
        actionButton.setBackgroundResource(R.drawable.button_normal);
        actionButton.setText("");
        actionButton.setOnClickListener(null);
        statusText.setText(R.string.txt_unzipping);
        progressContainer.setVisibility(View.VISIBLE);
        if (!progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(true);
        }
    }

    /**
     * 安装中状态
     */
    protected void showInstallingState(GameInfo gameInfo) {
        // Used for the install queue, install next and installing statuses alike, so all three
        // look the same.
        actionButton.setBackgroundResource(R.drawable.button_normal);
        actionButton.setText("");
        actionButton.setOnClickListener(null);
        statusText.setText(R.string.txt_installing);
        progressContainer.setVisibility(View.VISIBLE);
        if (!progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(true);
        }
    }

    /**
     * 暂停状态
     */
    protected void showPausedState(OperationSession s) {
        // Paused uses the same busy look with no click listener, and it does not show the
        // downloaded percentage.
        actionButton.setBackgroundResource(R.drawable.button_normal);
        actionButton.setText("");
        actionButton.setOnClickListener(null);
        statusText.setText(R.string.txt_paused);
        progressContainer.setVisibility(View.VISIBLE);
        if (!progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(true);
        }
    }

    @Override
    public void onConnectResult(boolean flag) {
        // True launches the game. False opens CheckHandlerDialog from this view's context, with
        // the game's package name under the extra "package_name".
        if (true == flag) {
            openGame();
        } else {
            Intent i = new Intent(getContext(), CheckHandlerDialog.class);
            i.putExtra("package_name", gameInfo.getPackageName());
            getContext().startActivity(i);
        }
    }

    /**
     * Lets the hosting screen check whether focus currently sits on the action button.
     */
    public boolean isActionFocused() {
        return actionButton.hasFocus();
    }

    /**
     * True when at least one activity resolves the intent. Used to see whether the gamepad-pairing
     * settings screen is present.
     */
    public boolean canHandleIntent(Context mContext, Intent intent) {
        final PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> find = pm.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);

        return (find.size() > 0) ? true : false;
    }

    public void focusActionButton() {
        this.actionButton.requestFocus();
    }

    /**
     * Starts an install download without a click, unless the game is already present. After a
     * scan, any installed copy blocks it, whatever its version. Before a scan, only an installed
     * versionCode at or above the game's blocks it, so an older copy is downloaded. Both branches
     * read gameInfo, so a game must be bound first.
     */
    public void checkAndDownload(){
        if (installManager.isScanned()) {
            //判断是否重复安装，如果是不让安装
            if (!installManager.isInstalled(gameInfo.getPackageName())) {
                startDownload(false);
            }
        } else {
            PackageInfo info = null;
            try {

                info = getContext().getApplicationContext().getPackageManager().getPackageInfo(gameInfo.getPackageName(), 0);
                if (info != null) {
                    if (info.versionCode >= gameInfo.versionCode) {
                        return;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            startDownload(false);   //安装和下载是同一个action。
        }
    }
    /**
     * Receives session updates for the bound game and maps each status to one of the state methods
     * above.
     */
    private class DownloadStateObserver extends DownloadObserver {
        public DownloadStateObserver(Context context, GameInfo gameInfo) {
            super(context, gameInfo);
        }

        @Override
        protected void onSessionUpdate(int sessionId, OperationSession s) {
            // Ignores updates while no game is bound or when no session is given.
            if (gameInfo == null || s == null) {
                return;
            }
            // Queued shows pending. A failed download, a paused install and a removed session
            // recompute from the installed state. A successful download leaves the view unchanged,
            // and final Success shows Open.
            if (s.getStatus() == SessionState.DownloadQueue) {
                showPendingState(gameInfo);
            } else if (s.getStatus() == SessionState.Downloading) {
                showDownloadingState(formatProgress(s));
            } else if (s.getStatus() == SessionState.DownloadPause) {
                showPausedState(s);
            } else if (s.getStatus() == SessionState.DownloadFail) {
                // Besides the log line, the button returns to install, open or update through the
                // recompute.
                Log.e("XXX", "download fail");
                refreshButtonState();
            } else if (s.getStatus() == SessionState.DownloadSuccess) {
                // 下载成功时界面不变
            } else if (s.getStatus() == SessionState.InstallQueue) {
                showInstallingState(gameInfo);
            } else if (s.getStatus() == SessionState.Unzipping) {
                // The unzip progress is turned into a string here, but the unzipping state shows
                // only its label.
                showUnzippingState("" + s.getUnzipProgress());
            } else if (s.getStatus() == SessionState.Installing) {
                showInstallingState(gameInfo);
            } else if (s.getStatus() == SessionState.InstallPause) {
                refreshButtonState();
            } else if (s.getStatus() == SessionState.InstallNext) {
                showInstallingState(gameInfo);
            } else if (s.getStatus() == SessionState.Uninstall) {
                onUninstallSession(s);
            } else if (s.getStatus() == SessionState.Success) {
                showOpenState(gameInfo);
            } else if (s.getStatus() == SessionState.Remove) {
                refreshButtonState();
            }
        }

        @Override
        protected void onSessionMissing() {
            // Called when no session exists for the game, so the button falls back to what the
            // installed state implies.
            refreshButtonState();
        }
    }

    /*When set based Image changed listener,use this function*/
    public void setOnImageChangedListener(ImageChangeListener listener) {
        // Forwards the listener to the icon view so callers can react when the icon image changes.
        if (iconImage != null) {
            iconImage.setOnImageChangedListener(listener);
        }

    }
}
