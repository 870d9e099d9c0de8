/*
 * A grid tile for one upgradable game, built on BaseGridItem, which supplies appInfo and
 * showNormal. Activating the tile opens the game's detail screen. When the base class returns the
 * tile to its normal state, the tile notifies its listener, which UpgradeActivity uses to drop
 * finished tiles and reload.
 */
package com.xiaomi.mibox.gamecenter.ui.upgrade;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.xiaomi.mibox.gamecenter.ui.gamedetail.GameDetailActivity;
import com.xiaomi.mibox.gamecenter.widget.BaseGridItem;

import unnamed.StatEvent;
import unnamed.StatisticsReporter;

public class UpgradeGameItem extends BaseGridItem {
    private OnUpdateSuccessListener listener;

    public UpgradeGameItem(Context context) {
        super(context);
    }

    /**
     * Does nothing until a game is bound. Otherwise it opens GameDetailActivity with the game id
     * and a source tag, then reports a statistics event for the same game id.
     */
    public void openGameDetail() {
        if (appInfo != null) {
            Intent intent = new Intent(getContext(), GameDetailActivity.class);
            intent.putExtra("gameId", appInfo.getGameId());
            intent.putExtra("com.xiaomi.mibox.gamecenter.from", "subject");
            getContext().startActivity(intent);
            StatisticsReporter.getInstance().report(StatEvent.create(StatEvent.EventType.STATISTICS, "game_upgrade", null, null, "game_detail", appInfo.getGameId(), null, null));
        }
    }

    /**
     * Each call notifies the listener after super.showNormal has run; if no listener is set,
     * nothing more happens.
     */
    @Override
    protected void showNormal() {
        super.showNormal();
        if (listener != null) {
            listener.onSuccess(this);
        }
    }

    public void setOnUpdateSuccessListener(OnUpdateSuccessListener listener) {
        this.listener = listener;
    }


    public static interface OnUpdateSuccessListener {
        void onSuccess(View item);
    }
}
