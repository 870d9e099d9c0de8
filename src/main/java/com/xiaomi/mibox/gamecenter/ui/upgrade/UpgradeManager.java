/*
 * A process-wide singleton holding the update state for this screen: it finds which installed
 * games can be upgraded and starts their downloads. getUpgradeList filters LocalAppManager's game
 * list with isUpgradable. startUpdateAll walks a list in order, checks storage before each game,
 * and starts that game's download steps. The updating flag is set once a batch starts and is read
 * by newly built UpgradeAllItem tiles.
 */
package com.xiaomi.mibox.gamecenter.ui.upgrade;

import android.content.Context;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.data.LocalAppManager;
import com.xiaomi.mibox.gamecenter.downloadmanager.DownloadSessionManager2;
import com.xiaomi.mibox.gamecenter.io.protocol.UpdateGameDownloadCount;
import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mibox.gamecenter.ui.gamedetail.StorageInfo;
import com.xiaomi.mitv.api.impl.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.AppConstants;
import unnamed.CacheCleanupPolicy;
import unnamed.StatEvent;
import unnamed.StatisticsReporter;

public class UpgradeManager {
    private static UpgradeManager instance;
    /**
     * Cleared by UpgradeActivity when it shows a non-empty list.
     */
    private boolean autoUpdate = true;

    /**
     * Set when startUpdateAll begins a batch with the network available; nothing in this class
     * clears it.
     */
    private boolean updating;

    private UpgradeManager() {
    }

    public static UpgradeManager getInstance() {
        if (instance == null) {
            instance = new UpgradeManager();
        }
        return instance;
    }

    /**
     * Skips a null game. For a game, it calls findSession with the game's id, reports a download
     * event tagged with the upgrade page, and runs an UpdateGameDownloadCount task for that id.
     */
    private void downloadGame(Context context, GameInfo gameInfo) {
        if (gameInfo == null) {
            return;
        }
        DownloadSessionManager2.getInstance().findSession(gameInfo.getGameId());
        StatisticsReporter.getInstance().report(StatEvent.create(StatEvent.EventType.DOWNLOAD, "", "", null, "game_upgrade", gameInfo.getGameId(), "", "2"));
        new UpdateGameDownloadCount(context).execute(gameInfo.getGameId());
    }

    /**
     * The file size is taken off the free space, then a fixed reserve is taken off as well. The
     * rest must still exceed the file size, so the file is in effect counted twice. The reserve is
     * 100 MiB by default; reserveExtraSpace picks a larger one.
     */
    private static boolean hasEnoughStorage(long filesize) {
        long availableSize = StorageInfo.getAvailableStorageBytes();
        availableSize -= filesize;
        if (AppConstants.reserveExtraSpace()) {
            availableSize -= 515899392L;
        } else {
            availableSize -= 104857600L;
        }
        // Worked example with the default reserve: 1000 MiB free and a 300 MiB file give 1000 -
        // 300 - 100 = 600, which exceeds 300, so the result is true. With 600 MiB free, the
        // remainder is 200, which does not exceed 300, so the result is false.
        if (availableSize > filesize) {
            return true;
        }
        return false;
    }

    /**
     * An empty list does nothing. Without a network, only a toast is shown and updating is left
     * unchanged.
     */
    public void startUpdateAll(Context context, ArrayList<GameInfo> gameList) {
        if (gameList.size() == 0) {
            return;
        }
        if (CacheCleanupPolicy.isNetworkAvailable(context)) {
            updating = true;
            for (int i= 0; i < gameList.size(); i++) {
                GameInfo gameInfo = gameList.get(i);
                // Games are checked in list order, and storage is read again for each one. The
                // first game that does not fit ends the loop, so no later game in the list is
                // started, even one that would fit.
                if (hasEnoughStorage(gameInfo.getApkSize())) {
                    downloadGame(context, gameInfo);
                } else {
                    break;
                }
            }
        } else {
            Toast.makeText(context, R.string.txt_no_network, 0).show();
        }
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    /**
     * Builds a new list on each call, in LocalAppManager's order. An empty result means no game
     * has an update.
     */
    public ArrayList<GameInfo> getUpgradeList() {
        LocalAppManager localAppManager = LocalAppManager.getInstance();
        ArrayList<GameInfo> all = localAppManager.getGameList();
        Iterator<GameInfo> iterator = all.iterator();
        ArrayList<GameInfo> upgradeList = new ArrayList<GameInfo>();
        while(iterator.hasNext()) {
            GameInfo gameInfo = iterator.next();
            if (localAppManager.isUpgradable(gameInfo)) {
                upgradeList.add(gameInfo);
            }
        }
        return upgradeList;
    }

    public boolean isUpdating() {
        return updating;
    }
}
