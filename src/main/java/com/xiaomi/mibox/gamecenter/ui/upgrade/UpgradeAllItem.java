/*
 * The first grid tile, which starts an update of every listed game at once. It draws a background
 * image with a progress icon stacked above a label, centred on it. Pressing it hands the game list
 * to UpgradeManager.startUpdateAll and starts the rotation on the progress icon. The updating flag
 * stops a second press from starting another batch.
 */
package com.xiaomi.mibox.gamecenter.ui.upgrade;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.model.GameInfo;

import java.util.ArrayList;

import unnamed.DrawableCache;

public class UpgradeAllItem extends RelativeLayout {
    UpgradeManager upgradeManager;
    private ArrayList<GameInfo> gameList = new ArrayList();
    private ImageView background;
    private ImageView progressIcon;
    private TextView label;
    /**
     * True once this tile starts a batch, or if the manager was already updating when the tile was
     * built. Nothing in this class resets it, so one tile starts at most one batch.
     */
    private boolean updating;

    public UpgradeAllItem(Context context) {
        super(context);
        RelativeLayout iconLayout = new RelativeLayout(getContext());
        // The icon area is the default icon size plus itemBorderWidth on both sides. For example,
        // a 200-wide icon with a border of 10 gives an area 220 wide, with the background centred
        // in it.
        addView(iconLayout, new RelativeLayout.LayoutParams(ScreenLayout.itemIconDefaultWidth + 2*ScreenLayout.itemBorderWidth, ScreenLayout.itemIconDefaultHeight + 2*ScreenLayout.itemBorderWidth));
        background = new ImageView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenLayout.itemIconDefaultWidth, ScreenLayout.itemIconDefaultHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        iconLayout.addView(background, params);
        background.setImageDrawable(DrawableCache.getInstance().getDrawable(R.drawable.bg_update_all));
        LinearLayout progressLayout = new LinearLayout(getContext());
        progressLayout.setOrientation(LinearLayout.VERTICAL);
        progressLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        iconLayout.addView(progressLayout, progressParams);

        progressIcon = new ImageView(getContext());
        progressIcon.setImageResource(R.drawable.progress_update);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        progressLayout.addView(progressIcon, iconParams);

        label = new TextView(getContext());
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.text_font_size_32));
        label.setText(getContext().getString(R.string.text_update_all));
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        progressLayout.addView(label, labelParams);
        // The container rebuilds its tiles on every bind. A new tile therefore asks the manager
        // whether a batch is already running and, if so, resumes the rotating icon.
        if (UpgradeManager.getInstance().isUpdating()) {
            updating = true;
            progressIcon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.update_rotate));
        }
    }

    /**
     * Does nothing when the list is empty or the tile is already updating. Otherwise it starts the
     * batch through the shared manager, marks the tile as updating, and starts the rotation.
     */
    public void startUpdate() {
        if (gameList.size() != 0 && !updating) {
            upgradeManager = UpgradeManager.getInstance();
            upgradeManager.startUpdateAll(getContext(), gameList);
            updating = true;
            progressIcon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.update_rotate));
        }
    }

    /**
     * Keeps the caller's list reference itself; UpgradeItemContainer passes the same list whose
     * games it binds into the game tiles.
     */
    public void setGameList(ArrayList<GameInfo> gameList) {
        this.gameList = gameList;
    }
}
