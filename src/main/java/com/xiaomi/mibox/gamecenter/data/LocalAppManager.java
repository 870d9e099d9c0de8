/*
 * Keeps an in-memory view of the device's installed packages and of the server's game entries for
 * them, and works out which installed games have a newer version. A delayed scan chains three
 * background tasks: InstalledScanTask reads every package cheaply, LabelLoadTask fills in labels
 * and signatures, and GameListLoadTask sends non-system packages to the game-list API, stores the
 * answer through GameDao and recomputes the upgradable list. PackageChangeReceiver patches the
 * same maps and lists when add, replace or remove broadcasts arrive. The shared lists are guarded
 * by lock, and listeners hear about progress through the AsyncTask main-thread hooks.
 */
package com.xiaomi.mibox.gamecenter.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

import com.xiaomi.mibox.gamecenter.AppHandler;
import com.xiaomi.mibox.gamecenter.loader.ResultListener;
import com.xiaomi.mibox.gamecenter.log.GameLog;
import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mibox.gamecenter.model.GameVersion;
import com.xiaomi.mibox.gamecenter.ui.gamedetail.StorageInfo;

import unnamed.ApiRequest;
import unnamed.ApiUrls;
import unnamed.CacheCleanupPolicy;

/**
 * Process-wide singleton; getInstance returns null until init has run.
 */
public class LocalAppManager {

    private static final String TAG = "LocalAppManager";

    /**
     * Context passed to init, kept for the manager's lifetime and used for every PackageManager
     * and GameDao call.
     */
    private Context context;
    /**
     * Monitor guarding gameList and upgradableList, plain ArrayLists that are changed both by
     * background tasks and by the broadcast receiver.
     */
    private Object lock;
    /**
     * Told when a load starts and ends; installedListener hears from all three tasks,
     * upgradeListener only from GameListLoadTask.
     */
    private ResultListener installedListener;
    private ResultListener upgradeListener;
    /**
     * True while any of the three tasks is between onPreExecute and its completion hook; each task
     * sets and clears it on its own.
     */
    private volatile boolean loading;
    /**
     * Set when InstalledScanTask completes and cleared by reset, as is labelsLoaded for the label
     * pass.
     */
    private volatile boolean installedScanned;
    private volatile boolean gameListLoaded;
    private volatile boolean labelsLoaded;
    private volatile boolean initialized;
    private PackageChangeReceiver receiver;

    /**
     * Every installed package keyed by package name, system apps included; InstalledScanTask
     * replaces the whole map, while the receiver edits it in place.
     */
    private ConcurrentHashMap<String, GameVersion> installedApps;
    /**
     * The installedApps entries not flagged as system packages; its emptiness drives
     * hasInstalledApps.
     */
    private ConcurrentHashMap<String, GameVersion> nonSystemApps;
    /**
     * Last key the server sent for each package, refreshed by updateKeys after each successful
     * game-list fetch.
     */
    private ConcurrentHashMap<String, String> packageKeys;
    /**
     * Server game entries keyed by package name in insertion order; rebuilt from gameList as a
     * whole, apart from single removals in onPackageRemoved.
     */
    private Map<String, GameInfo> upgradeMap;
    /**
     * Merged server or cached game entries; only changed while holding lock.
     */
    private ArrayList<GameInfo> gameList;
    /**
     * The gameList entries whose server versionCode is above the installed one; recomputed from
     * scratch each time gameList changes.
     */
    private ArrayList<GameInfo> upgradableList;
    private CopyOnWriteArraySet<AppStateListener> appStateListeners;
    private CountListener countListener;
    /**
     * Per-package callbacks, called before the manager updates its own maps on add or remove; the
     * whole map is emptied each time a full scan completes.
     */
    private ConcurrentHashMap<String, CopyOnWriteArraySet<PackageListener>> packageListeners;
    private CopyOnWriteArraySet<RefreshListener> refreshListeners;
    /**
     * Lets scheduleScan post only one delayed scan until reset clears it.
     */
    private boolean scanScheduled;
    /**
     * Set only once labels have loaded, so the has* checks report nothing during the first scan
     * even when the maps are already filled.
     */
    private boolean scanned;

    /**
     * Builds empty state and registers the package receiver at once, so broadcasts that arrive
     * before the first scan already update installedApps.
     */
    private LocalAppManager(Context context) {
        lock = new Object();
        receiver = null;
        scanScheduled = false;
        this.context = context;

        installedScanned = false;
        labelsLoaded = false;
        initialized = false;
        installedApps = new ConcurrentHashMap<String, GameVersion>();
        nonSystemApps = new ConcurrentHashMap<String, GameVersion>();
        packageKeys = new ConcurrentHashMap<String, String>();
        upgradeMap = Collections.synchronizedMap(new LinkedHashMap<String, GameInfo>());
        gameList = new ArrayList<GameInfo>();
        upgradableList = new ArrayList<GameInfo>();

        receiver = new PackageChangeReceiver();
        receiver.register(context);
        loading = false;

        packageListeners = new ConcurrentHashMap<String, CopyOnWriteArraySet<PackageListener>>();
        refreshListeners = new CopyOnWriteArraySet<RefreshListener>();
    }

    /**
     * Creates the singleton on the first call only; later calls keep the first instance and ignore
     * their context.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new LocalAppManager(context);
        }
    }

    /**
     * Answers only from the in-memory map, so it is false for every package until a scan or an add
     * broadcast has filled it; empty or null names give false.
     */
    public boolean isInstalled(String packageName) {
        return TextUtils.isEmpty(packageName) ? false : installedApps.containsKey(packageName);
    }

    public static LocalAppManager getInstance() {
        return sInstance;
    }

    private static LocalAppManager sInstance;

    /**
     * Builds the full record, including label and first signature, which need a PackageInfo
     * fetched with GET_SIGNATURES as loadAppInfo does. Returns null when either argument is null.
     */
    private GameVersion buildAppInfo(Context context, PackageInfo packageInfo) {
        GameVersion version = null;
        if (packageInfo != null && context != null) {
            PackageManager pm = context.getPackageManager();
            version = GameVersion.fromPackageName(packageInfo.packageName);
            version.label = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
            version.versionCode = packageInfo.versionCode;
            version.versionName = packageInfo.versionName;
            // Only the first signature is kept, in its character form.
            version.signature = String.valueOf(packageInfo.signatures[0].toChars());
            version.isSystem = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (packageInfo.applicationInfo != null) {
                version.sourceDir = packageInfo.applicationInfo.sourceDir;
            }
        }
        return version;
    }

    /**
     * Looks up one package with its signatures; a failed lookup is logged and yields null, so
     * callers treat an unresolvable package as absent.
     */
    private GameVersion loadAppInfo(Context context, String packageName) {
        GameVersion version = null;
        if (context != null && !TextUtils.isEmpty(packageName)) {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            } catch (Throwable e) {
                Log.e(TAG, "Cannot found local app with package name : " + packageName);
            }
            if (packageInfo != null)
                version = buildAppInfo(context, packageInfo);
        }
        return version;
    }

    /**
     * Cheap variant for the bulk scan, with no label or signature, since getInstalledPackages(0)
     * returns no signatures; LabelLoadTask fills those two fields later.
     */
    private GameVersion buildAppInfoLite(PackageInfo packageInfo) {
        GameVersion version = null;
        if (packageInfo != null) {
            version = GameVersion.fromPackageName(packageInfo.packageName);
            version.versionCode = packageInfo.versionCode;
            version.versionName = packageInfo.versionName;
            version.isSystem = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (packageInfo.applicationInfo != null) {
                version.sourceDir = packageInfo.applicationInfo.sourceDir;
            }
        }
        return version;
    }

    /**
     * Both checks stay false until LabelLoadTask has set scanned, whatever the maps hold.
     */
    private boolean hasInstalledApps() {
        return (scanned && !nonSystemApps.isEmpty());
    }

    private boolean hasUpgrades() {
        return (scanned && !upgradeMap.isEmpty());
    }

    /**
     * Compares the installed versionCode with the server's: installed 10 and server 12 gives true,
     * while 12 and 12, or a package that isn't installed, gives false.
     */
    public boolean isUpgradable(GameInfo gameInfo) {
        if (gameInfo == null) {
            return false;
        }
        GameVersion localVersion = getInstalledApp(gameInfo.getPackageName());
        return (localVersion != null && localVersion.versionCode < gameInfo.versionCode);
    }

    public GameVersion getInstalledApp(String packageName) {
        return TextUtils.isEmpty(packageName) ? null : installedApps.get(packageName);
    }


    public boolean isScanned() {
        return scanned;
    }

    /**
     * Each notifier checks appStateListeners for null, so notifications are dropped while it is
     * null.
     */
    private void notifyScanStarted() {
        if (appStateListeners != null) {
            for (AppStateListener listener : appStateListeners) {
                listener.onScanStarted();
            }
        }
    }

    private void notifyScanFinished() {
        if (appStateListeners != null) {
            for (AppStateListener listener : appStateListeners) {
                listener.onScanFinished();
            }
        }
    }

    private void notifyListUpdated() {
        if (appStateListeners != null) {
            for (AppStateListener listener : appStateListeners) {
                listener.onListUpdated();
            }
        }
    }

    private void notifyCountChanged(int count) {
        if (countListener != null) {
            countListener.onCountChanged(count);
        }
    }

    private void notifyAppAdded(GameVersion info) {
        if (appStateListeners != null) {
            for (AppStateListener listener : appStateListeners) {
                listener.onAppAdded(info);
            }
        }
    }

    private void notifyAppRemoved(GameVersion info) {
        if (appStateListeners != null) {
            for (AppStateListener listener : appStateListeners) {
                listener.onAppRemoved(info);
            }
        }
    }

    /**
     * Besides calling onRefresh on each listener, drops every per-package listener, so a
     * PackageListener lasts only until the next full scan completes.
     */
    private void notifyRefreshListeners() {
        if (refreshListeners != null) {
            for (RefreshListener listener : refreshListeners) {
                if (listener != null)
                    listener.onRefresh();
            }
            packageListeners.clear();
        }
    }

    /**
     * Runs a GameListLoadTask for the given apps. fullReload true makes it append to gameList
     * instead of replacing it, and a callback, when given, takes the place of the list-updated and
     * count notifications on success.
     */
    private void startLoad(Collection<GameVersion> appInfoList, Callback callback, boolean fullReload) {
        GameListLoadTask task = new GameListLoadTask();
        if (callback != null) {
            task.setCallback(callback);
        }
        task.setApps(appInfoList);
        task.setFullReload(fullReload);
        task.execute();
    }

    /**
     * Swaps in a fresh map built from all of gameList, keyed by package name; a later entry for
     * the same package overwrites the value but keeps the first one's position. The old map is
     * cleared first, so anyone still holding it sees it empty. Callers already holding lock
     * re-enter it, as Java monitors are reentrant.
     */
    private void rebuildUpgradeMap() {
        upgradeMap.clear();
        Map<String, GameInfo> upgradeMap = Collections.synchronizedMap(new LinkedHashMap<String, GameInfo>());
        synchronized (lock) {
            for (GameInfo item : gameList) {
                if (item != null) {
                    upgradeMap.put(item.getPackageName(), item);
                }
            }
        }
        this.upgradeMap = upgradeMap;
    }

    /**
     * Stores each game's key under its package name and reports whether any stored key was absent
     * or different; a stored "a" replaced by "b" gives true.
     */
    private boolean updateKeys(ArrayList<GameInfo> gameList) {
        boolean changed = false;
        for (GameInfo item : gameList) {
            String key = packageKeys.get(item.getPackageName());
            if (key == null || !TextUtils.equals(key, item.getKey())) {
                packageKeys.put(item.getPackageName(), item.getKey());
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Second stage of a scan: runs after InstalledScanTask and fills in the GameVersion objects
     * already in installedApps, in place.
     */
    private class LabelLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            loading = true;
            if (installedListener != null) {
                installedListener.onLoadStarted(hasInstalledApps());
            }
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            loadLabels();
            return null;
        }

        /**
         * Packages that vanish between the scan and this lookup throw and are skipped, keeping
         * their empty label.
         */
        private void loadLabels() {
            if (installedApps != null) {
                PackageManager pm = LocalAppManager.this.context.getPackageManager();
                Collection<GameVersion> values = installedApps.values();
                for (GameVersion version : values) {
                    PackageInfo packageInfo = null;
                    try {
                        packageInfo = pm.getPackageInfo(version.packageName, PackageManager.GET_SIGNATURES);
                    } catch (Throwable e) {
                        continue;
                    }
                    if (packageInfo != null && packageInfo.applicationInfo != null) {
                        version.label = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
                        version.signature = String.valueOf(packageInfo.signatures[0].toChars());
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onLabelsLoaded(aVoid);
        }

        /**
         * Marks the scan complete, which is what makes the has* checks start answering. It then
         * hands every installed package to GameListLoadTask without fullReload, so gameList is
         * replaced; with no packages installed, the server is not called.
         */
        protected void onLabelsLoaded(Void nothing) {
            loading = false;
            labelsLoaded = true;
            scanned = true;
            if (installedListener != null) {
                installedListener.onLoadFinished(hasInstalledApps(), true);
            }
            notifyScanFinished();
            if (!installedApps.isEmpty()) {
                startLoad(installedApps.values(), null, false);
            }
        }
    }

    /**
     * First stage of a scan, started by scheduleScan; its completion starts LabelLoadTask.
     */
    private class InstalledScanTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            loading = true;
            if (installedListener != null) {
                installedListener.onLoadStarted(hasInstalledApps());
            }
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            return scanInstalled();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onScanComplete(aVoid);
        }

        /**
         * Fills two new maps and assigns them only at the end, so readers see either the old maps
         * or the complete new ones; packages without applicationInfo are left out.
         */
        protected Void scanInstalled() {
            Context context = LocalAppManager.this.context;
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
            ConcurrentHashMap<String, GameVersion> installedApps = new ConcurrentHashMap<String, GameVersion>();
            ConcurrentHashMap<String, GameVersion> nonSystemApps = new ConcurrentHashMap<String, GameVersion>();
            for (PackageInfo packageInfo : packageInfoList) {
                if (packageInfo.applicationInfo != null) {
                    GameVersion version = buildAppInfoLite(packageInfo);
                    if (version != null) {
                        installedApps.put(version.packageName, version);
                        if (!version.isSystem) {
                            nonSystemApps.put(version.packageName, version);
                        }
                    }
                }
            }
            LocalAppManager.this.installedApps = installedApps;
            LocalAppManager.this.nonSystemApps = nonSystemApps;
            return null;
        }

        /**
         * hasInstalledApps still reads scanned here, so on a first scan the listener is told there
         * is nothing yet; the label pass that follows changes that. notifyScanStarted is sent only
         * now, after the package scan.
         */
        protected void onScanComplete(Void nothing) {
            loading = false;
            installedScanned = true;
            if (installedListener != null) {
                installedListener.onLoadFinished(hasInstalledApps(), true);
            }
            notifyScanStarted();
            notifyRefreshListeners();
            new LabelLoadTask().execute();
        }
    }

    /**
     * Posts the scan through AppHandler with a 1500 ms delay; repeated calls do nothing until
     * reset clears scanScheduled.
     */
    public void scheduleScan() {
        if (!scanScheduled) {
            scanScheduled = true;
            AppHandler.getInstance().postDelayed(new Runnable() {
                public void run() {
                    new InstalledScanTask().execute();
                }
            }, 1500);
        }
    }

    /**
     * Listens for the app's own package add, remove and replace actions and re-sends each change
     * on LocalBroadcastManager with the package name appended to the action, so local receivers
     * can subscribe to a single package.
     */
    private class PackageChangeReceiver extends BroadcastReceiver {

        private Context context;
        private LocalBroadcastManager localBroadcastManager;

        public void register(Context context) {
            this.context = context;
            localBroadcastManager = LocalBroadcastManager.getInstance(context);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.xiaomi.mibox.gamecenter.package.add");
            intentFilter.addAction("com.xiaomi.mibox.gamecenter.package.remove");
            intentFilter.addAction("com.xiaomi.mibox.gamecenter.package.replace");
            context.registerReceiver(this, intentFilter);
        }

        public void unregister() {
            context.unregisterReceiver(this);
        }

        /**
         * The "pkg" extra names the package; "uid" defaults to 0 when missing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String pkg = intent.getStringExtra("pkg");
            int uid = intent.getIntExtra("uid", 0);
            GameLog.error("LocalAppManager:" + intent.getAction());
            // Add is acted on only if the package resolves now, and remove only if it no longer
            // does, so broadcasts that don't match the current state are ignored; replace is
            // handled in every case.
            if ("com.xiaomi.mibox.gamecenter.package.add".equals(intent.getAction())) {
                if (isPackagePresent(pkg)) {
                    onPackageAdded(pkg, uid);
                }
            } else if ("com.xiaomi.mibox.gamecenter.package.replace".equals(intent.getAction())) {
                onPackageReplaced(pkg);
            } else if ("com.xiaomi.mibox.gamecenter.package.remove".equals(intent.getAction())) {
                if (!TextUtils.isEmpty(pkg) && !isPackagePresent(pkg)) {
                    onPackageRemoved(pkg, uid);
                }
            }
        }

        /**
         * Asks PackageManager with no flags; only NameNotFoundException counts as absent.
         */
        private boolean isPackagePresent(String pkg) {
            if (TextUtils.isEmpty(pkg)) {
                return false;
            }
            try {
                LocalAppManager.this.context.getPackageManager().getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /**
         * Per-package listeners hear of the removal first, then the package leaves both maps. The
         * cached game row and list entries are dropped only when installedApps knew the package.
         */
        public void onPackageRemoved(String pkg, int uid) {
            if (packageListeners.get(pkg) != null) {
                for (PackageListener listener : packageListeners.get(pkg)) {
                    listener.onPackageRemoved(pkg, uid);
                }
            }
            GameVersion local = installedApps.remove(pkg);
            nonSystemApps.remove(pkg);
            localBroadcastManager.sendBroadcast(new Intent("com.xiaomi.mibox.gamecenter.package.remove" + pkg));
            if (local != null) {
                GameInfo game = upgradeMap.remove(pkg);
                synchronized (lock) {
                    gameList.remove(game);
                    upgradableList.remove(game);
                }
                GameDao.deleteGameByPackage(LocalAppManager.this.context, pkg);
                notifyAppRemoved(local);
            }
        }

        /**
         * Reloads full info for the replaced package. Offline, the game lists are rebuilt from the
         * GameDao cache and reset clears the scan flags. Online, a cached game row lets listeners
         * be told at once; otherwise a one-package server fetch appends to gameList and tells them
         * when it finishes.
         */
        public void onPackageReplaced(final String pkg) {
            // Null when the package can't be resolved, in which case nothing else happens.
            final GameVersion app = loadAppInfo(LocalAppManager.this.context, pkg);
            if (app != null) {
                installedApps.put(pkg, app);
                if (!app.isSystem) {
                    nonSystemApps.put(pkg, app);
                }
                localBroadcastManager.sendBroadcast(new Intent("com.xiaomi.mibox.gamecenter.package.replace" + pkg));
                if (!CacheCleanupPolicy.isNetworkAvailable(LocalAppManager.this.context)) {
                    synchronized (lock) {
                        gameList.clear();
                        ArrayList<GameInfo> games = GameDao.listAllGames(LocalAppManager.this.context);
                        if (!CacheCleanupPolicy.isEmpty(games)) {
                            gameList.addAll(games);
                        }
                        upgradableList.clear();
                        for (int i = 0; i < gameList.size(); ++i) {
                            GameInfo gameInfo = gameList.get(i);
                            if (isUpgradable(gameInfo)) {
                                upgradableList.add(gameInfo);
                            }
                        }
                    }
                    // reset only clears flags, so the next scheduleScan call posts a fresh scan.
                    LocalAppManager.getInstance().reset();
                    notifyAppAdded(app);
                    notifyCountChanged(upgradableList.size());
                } else {
                    GameInfo gameInfo = GameDao.getGameByPackage(LocalAppManager.this.context, pkg);
                    if (gameInfo != null) {
                        notifyAppAdded(app);
                    } else {
                        startLoad(StorageInfo.listOf(new GameVersion[]{app}), new Callback() {
                            @Override
                            public void run() {
                                notifyAppAdded(app);
                            }
                        }, true);
                    }
                }
            }
        }

        /**
         * Per-package listeners are called before the maps change. Online, the cached row is
         * appended to gameList when GameDao has one, and otherwise only this package is fetched
         * from the server. Offline, reset clears the scan flags and gameList is reloaded from
         * GameDao.
         */
        public void onPackageAdded(String pkg, int uid) {
            if (packageListeners.get(pkg) != null) {
                for (PackageListener listener : packageListeners.get(pkg)) {
                    listener.onPackageAdded(pkg, uid);
                }
            }
            final GameVersion app = loadAppInfo(LocalAppManager.this.context, pkg);
            if (app != null) {
                installedApps.put(pkg, app);
                if (!app.isSystem) {
                    nonSystemApps.put(pkg, app);
                }
                localBroadcastManager.sendBroadcast(new Intent("com.xiaomi.mibox.gamecenter.package.add" + pkg));
                // Reads the cached row and writes it back through GameDao.insertGame.
                GameInfo cachedGame = GameDao.getGameByPackage(LocalAppManager.this.context, pkg);
                if (cachedGame != null) {
                    GameDao.insertGame(LocalAppManager.this.context, cachedGame);
                }
                if (CacheCleanupPolicy.isNetworkAvailable(LocalAppManager.this.context)) {
                    // Repeats the lookup after the insert above to pick the online path.
                    GameInfo gameInfo = GameDao.getGameByPackage(LocalAppManager.this.context, pkg);
                    if (gameInfo != null) {
                        synchronized (lock) {
                            gameList.add(cachedGame);
                            upgradableList.clear();
                            for (int i = 0; i < gameList.size(); ++i) {
                                GameInfo item = gameList.get(i);
                                if (isUpgradable(item)) {
                                    upgradableList.add(item);
                                }
                            }
                            // Called while holding lock; the synchronized block inside
                            // rebuildUpgradeMap re-enters the same monitor.
                            rebuildUpgradeMap();
                        }
                        notifyAppAdded(app);
                        notifyCountChanged(upgradableList.size());
                    } else {
                        startLoad(StorageInfo.listOf(new GameVersion[]{app}), new Callback() {
                            @Override
                            public void run() {
                                notifyAppAdded(app);
                            }
                        }, true);
                    }
                } else {
                    LocalAppManager.getInstance().reset();
                    synchronized (lock) {
                        gameList.clear();
                        ArrayList<GameInfo> games = GameDao.listAllGames(LocalAppManager.this.context);
                        if (!CacheCleanupPolicy.isEmpty(games)) {
                            gameList.addAll(games);
                        }
                        upgradableList.clear();
                        for (int i = 0; i < gameList.size(); ++i) {
                            GameInfo gameInfo = gameList.get(i);
                            if (isUpgradable(gameInfo)) {
                                upgradableList.add(gameInfo);
                            }
                        }
                    }
                    notifyAppAdded(app);
                    notifyCountChanged(upgradableList.size());
                }
            }
        }

    }

    /**
     * Third stage: sends the installed non-system packages to the game-list API, merges the answer
     * into gameList, saves it through GameDao and recomputes upgradableList, falling back to the
     * GameDao cache when the answer can't be used.
     */
    private class GameListLoadTask extends AsyncTask<Void, Void, Boolean> {

        private Collection<GameVersion> apps;
        private Callback callback;
        private boolean fullReload;
        /**
         * Copy of loadGameList's return value, read by onLoadFinished; stays false when apps is
         * null.
         */
        private boolean result;

        @Override
        protected void onPreExecute() {
            loading = true;
            if (installedListener != null) {
                installedListener.onLoadStarted(hasInstalledApps());
            }
            if (upgradeListener != null) {
                upgradeListener.onLoadStarted(hasUpgrades());
            }
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            return runLoad();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onLoadFinished(aBoolean);
        }

        /**
         * Drops system packages before the request: three apps with one flagged system send two.
         * The upgrade map is rebuilt on this background thread after the lists have been updated.
         */
        protected Boolean runLoad() {
            if (apps == null) {
                return false;
            } else {
                ArrayList<GameVersion> apps = new ArrayList<GameVersion>();
                for (GameVersion appInfo : this.apps) {
                    if (!appInfo.isSystem)
                        apps.add(appInfo);
                }
                result = loadGameList(apps);
                rebuildUpgradeMap();
                return result;
            }
        }

        /**
         * After a successful load with a callback, only the callback runs and the list-updated and
         * count notifications are skipped; otherwise both notifications go out. gameListLoaded is
         * set whatever the outcome.
         */
        protected void onLoadFinished(Boolean result) {
            loading = false;
            gameListLoaded = true;
            if (installedListener != null) {
                installedListener.onLoadFinished(hasInstalledApps(), true);
            }
            if (upgradeListener != null) {
                upgradeListener.onLoadFinished(hasUpgrades(), false);
            }
            if (this.result) {
                if (callback != null) {
                    callback.run();
                } else {
                    notifyListUpdated();
                    notifyCountChanged(upgradableList.size());
                }
            } else {
                notifyListUpdated();
                notifyCountChanged(upgradableList.size());
            }
        }

        /**
         * Returns true when the server returned games, and also when the app list is empty or the
         * response has neither gameList nor gameUpList, in which case nothing changes. Returns
         * false after falling back to the cache because the network was down, the request failed
         * or both arrays were empty.
         */
        private boolean loadGameList(Collection<GameVersion> appInfoList) {
            boolean result = true;
            if (appInfoList != null && !appInfoList.isEmpty()) {
                if (CacheCleanupPolicy.isNetworkAvailable(context)) {
                    ApiRequest request = new ApiRequest(ApiUrls.GAME_LIST_URL);
                    request.setCacheEnabled(false);
                    // When buildKeyPair returns null, the request goes out without packageName and
                    // key parameters.
                    Pair<String, String> keys = CacheCleanupPolicy.buildKeyPair(appInfoList);
                    if (keys != null) {
                        request.addParam("packageName", keys.first);
                        request.addParam("key", keys.second);
                    }
                    if (request.execute() == ApiRequest.ResponseStatus.OK) {
                        JSONObject json = request.getResult();
                        ArrayList<GameInfo> gameList = new ArrayList<GameInfo>();
                        if (!json.has("gameList") && !json.has("gameUpList")) {
                            return result;
                        }
                        // Entries from gameUpList are added before those from gameList, so they
                        // come first in the merged list.
                        JSONArray upList = json.optJSONArray("gameUpList");
                        if (upList != null) {
                            for (int i = 0, size = upList.length(); i < size; ++i) {
                                JSONObject item = upList.optJSONObject(i);
                                GameInfo game = new GameInfo(item);
                                if (game != null) {
                                    gameList.add(game);
                                }
                            }
                        }
                        JSONArray list = json.optJSONArray("gameList");
                        if (list != null) {
                            for (int i = 0, size = list.length(); i < size; ++i) {
                                JSONObject item = list.optJSONObject(i);
                                GameInfo game = new GameInfo(item);
                                if (game != null) {
                                    gameList.add(game);
                                }
                            }
                        }
                        if (!CacheCleanupPolicy.isEmpty(gameList)) {
                            // The changed flag isn't read here; only the stored keys are
                            // refreshed.
                            updateKeys(gameList);
                            // game info cache
                            synchronized (lock) {
                                // Without fullReload the server's answer replaces gameList; with
                                // it the answer is appended, which is how the receiver's
                                // single-package fetches add to the list.
                                if (!fullReload) {
                                    LocalAppManager.this.gameList.clear();
                                }
                                LocalAppManager.this.gameList.addAll(gameList);
                                // Saved while still holding lock, with fullReload passed to
                                // GameDao unchanged.
                                GameDao.saveGames(LocalAppManager.this.context, gameList, fullReload);
                                upgradableList.clear();
                                for (int i = 0; i < LocalAppManager.this.gameList.size(); ++i) {
                                    GameInfo item = LocalAppManager.this.gameList.get(i);
                                    if (isUpgradable(item)) {
                                        upgradableList.add(item);
                                    }
                                }
                                return result;
                            }
                        }
                    }
                }
                // fall back to the games cached in the local database
                synchronized (lock) {
                    // gameList is cleared even when the cache is empty, and in that case
                    // upgradableList keeps its old entries.
                    gameList.clear();
                    ArrayList<GameInfo> games = GameDao.listAllGames(context);
                    if (!CacheCleanupPolicy.isEmpty(games)) {
                        gameList.addAll(games);
                        upgradableList.clear();
                        for (int i = 0; i < gameList.size(); ++i) {
                            GameInfo gameInfo = gameList.get(i);
                            if (isUpgradable(gameInfo)) {
                                upgradableList.add(gameInfo);
                            }
                        }
                    }
                }
                // Reached only by falling through, so any fallback reports false to
                // onLoadFinished.
                result = false;
            }
            return result;
        }

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        public void setApps(Collection<GameVersion> apps) {
            this.apps = apps;
        }

        public void setFullReload(boolean fullReload) {
            this.fullReload = fullReload;
        }
    }

    private interface Callback {
        public void run();
    }

    /**
     * The lock is held only while returning, so the caller gets the shared list itself, not a
     * copy.
     */
    public ArrayList<GameInfo> getGameList() {
        synchronized (lock) {
            for (int i = 0; i < gameList.size(); ++i) {
            }
            return gameList;
        }
    }

    /**
     * Clears only the progress flags; maps and lists keep their contents, so isInstalled and the
     * game lists still answer from the previous scan.
     */
    public void reset() {
        scanScheduled = false;
        installedScanned = false;
        labelsLoaded = false;
        scanned = false;
    }

    /**
     * Unregisters the package receiver when the singleton is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        receiver.unregister();
    }

    /**
     * Callbacks run on the main thread for scan start and end, list refreshes and single-package
     * add or remove.
     */
    public interface AppStateListener {
        void onScanStarted();

        void onScanFinished();

        void onListUpdated();

        void onAppAdded(GameVersion info);

        void onAppRemoved(GameVersion info);
    }

    /**
     * Receives the size of upgradableList after each change to it.
     */
    public interface CountListener {
        void onCountChanged(int count);
    }

    /**
     * Kept per package name in packageListeners; the uid comes from the broadcast and is 0 when
     * absent.
     */
    public interface PackageListener {
        void onPackageAdded(String pkg, int uid);

        void onPackageRemoved(String pkg, int uid);
    }

    /**
     * Called from notifyRefreshListeners when an installed-package scan completes.
     */
    public interface RefreshListener {
        void onRefresh();
    }
}
