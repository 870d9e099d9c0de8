/*
 * Fragment for a "mine" page of tiles: account, upgrades, gamepads and shop. On activity creation
 * it probes whether the gamepad-settings and shop intents resolve and switches off the matching
 * tiles. It then builds the tiles, registers a local login/logout receiver and loads the account.
 * Account data flows from AccountLoginManager, ObjectFileCache and AccountHelper into
 * currentAccount and accountName, then into the account tile's title and balance summary.
 * Callbacks that may arrive off the UI thread post their view updates through AppHandler.
 * Connected gamepad addresses are collected under connectionLock between onStart and the Bluetooth
 * callbacks and shown as a count on the gamepad tile; perform routes tile clicks by tag.
 */
package com.xiaomi.mibox.gamecenter.ui.mine;

import android.accounts.Account;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mibox.gamecenter.AppHandler;
import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.bluetooth.BluetoothDeviceListener;
import com.xiaomi.mibox.gamecenter.bluetooth.BluetoothInputDetector;
import com.xiaomi.mibox.gamecenter.bluetooth.BluetoothReceiver;
import com.xiaomi.mibox.gamecenter.bluetooth.DeviceScanCallback;
import com.xiaomi.mibox.gamecenter.data.AppPreferences;
import com.xiaomi.mibox.gamecenter.ui.MetroFragment;
import com.xiaomi.mibox.gamecenter.ui.upgrade.UpgradeActivity;
import com.xiaomi.mibox.gamecenter.ui.upgrade.UpgradeManager;

import java.util.ArrayList;

import unnamed.AccountHelper;
import unnamed.AccountLoginManager;
import unnamed.AccountStateListener;
import unnamed.CacheData;
import unnamed.DrawableCache;
import unnamed.LongValueListener;
import unnamed.ObjectFileCache;
import unnamed.StatEvent;
import unnamed.StatisticsReporter;

public class MineFragment extends MetroFragment implements LongValueListener, AccountStateListener, BluetoothDeviceListener, DeviceScanCallback, ViewAction {
    /**
     * These flags are static and are only ever set to false. Once a probe fails, the tile stays
     * off for every later instance in the process.
     */
    private static boolean handleSupported = true;
    private static boolean shopSupported = true;
    private BluetoothReceiver bluetoothReceiver;
    private IntentFilter bluetoothFilter;
    /**
     * Name of the first system account. Logout does not clear it.
     */
    private String accountName;
    private CacheData currentAccount;
    private Object connectionLock;
    /**
     * Distinct connected device addresses. Every read and write goes through connectionLock.
     */
    private ArrayList<String> connectedAddresses;
    private MineView handleView;
    private MineView shopView;
    private MineView accountView;
    private MineView updateView;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver loginReceiver;

    public MineFragment() {
        this.connectionLock = new Object();
        this.connectedAddresses = new ArrayList(8);
        this.loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are ignored while the fragment is detached or the check isAdded() fails.
                if (intent != null && MineFragment.this.getActivity() != null && MineFragment.this.isAdded()) {
                    String action = intent.getAction();
                    if (TextUtils.equals("intent_action_game_center_login", action)) {
                        MineFragment.this.updateLoginState(true);
                    } else if (TextUtils.equals("intent_action_xiaomi_account_logout", action)) {
                        // Logout drops the in-memory and file-cached account data before resetting
                        // the tile to its logged-out text.
                        MineFragment.this.currentAccount = null;
                        ObjectFileCache.clearCache(MineFragment.this.getActivity());
                        MineFragment.this.updateLoginState(false);
                    }
                }
            }
        };
    }

    /**
     * When logged in, it takes the first system account's name and reuses the cached CacheData
     * only if that cache belongs to the same name. Otherwise it clears the cache and starts an
     * empty CacheData for the name. When logged out, currentAccount is left untouched. Either way
     * the tile is updated for the current login state.
     */
    private void refreshAccount() {
        AccountLoginManager accountManager = AccountLoginManager.getInstance();
        if (accountManager != null) {
            if (accountManager.isLoggedIn()) {
                Account[] accounts = AccountHelper.getAccounts(getActivity());
                if (accounts != null && accounts.length > 0) {
                    this.accountName = accounts[0].name;
                }
                if (!TextUtils.isEmpty(this.accountName)) {
                    CacheData data = ObjectFileCache.loadCache(getActivity());
                    // For example, a cache saved for another account fails the name check and is
                    // deleted, so that account's details never show.
                    if (data == null || !this.accountName.equals(data.getAccountName())) {
                        ObjectFileCache.clearCache(getActivity());
                        this.currentAccount = new CacheData(this.accountName);
                    } else {
                        this.currentAccount = data;
                    }
                }
            }
            updateLoginState(accountManager.isLoggedIn());
        }
    }

    private void registerLoginReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("intent_action_game_center_login");
        filter.addAction("intent_action_xiaomi_account_logout");
        // The manager is fetched lazily; unregisterLoginReceiver only acts if it was ever fetched.
        if (this.localBroadcastManager == null) {
            this.localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        }
        this.localBroadcastManager.registerReceiver(this.loginReceiver, filter);
    }

    private void unregisterLoginReceiver() {
        if (this.localBroadcastManager != null) {
            this.localBroadcastManager.unregisterReceiver(this.loginReceiver);
        }
    }

    /**
     * Prefers the nickname over the account name for the title and sets the avatar from the cached
     * data. With no currentAccount it creates one from accountName. After that, perform treats
     * account clicks as coming from a logged-in user. An empty name leaves the title unchanged.
     */
    private void refreshAccountView() {
        String account = null;
        if (getActivity() != null && isAdded()) {
            if (this.currentAccount != null) {
                if (TextUtils.isEmpty(this.currentAccount.getNickname())) {
                    account = this.currentAccount.getAccountName();
                } else {
                    account = this.currentAccount.getNickname();
                }
                this.accountView.setAvatar(this.currentAccount.getAvatar());
            } else {
                this.currentAccount = new CacheData(this.accountName);
                account = this.accountName;
            }
            if (this.accountView != null && !TextUtils.isEmpty(account)) {
                this.accountView.setItemTitle(account);
            }
        }
    }

    private void refreshHandleSummary() {
        // The count is read under the lock and the lock is released before touching views. The
        // view update runs on AppHandler's thread.
        AppHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                int count;
                synchronized (MineFragment.this.connectionLock) {
                    count = MineFragment.this.connectedAddresses.size();
                }
                if (MineFragment.this.handleView != null) {
                    // Zero devices shows the "none" string. Any other count is formatted, so 2
                    // connected pads pass 2 to the summary format.
                    if (count == 0) {
                        MineFragment.this.handleView.setItemSummary(MineFragment.this.getString(R.string.handle_connect_none));
                        return;
                    }
                    MineFragment.this.handleView.setItemSummary(MineFragment.this.getString(R.string.connected_handler_summary_format, count));
                }
            }
        });
    }

    private void updateBalance(long balance) {
        if (getActivity() != null && isAdded() && this.accountView != null) {
            // the balance is kept in cents
            String balanceStr = getString(R.string.mine_info_account_summary_format, Float.valueOf(balance * 1.0F / 100.0F));
            if (!TextUtils.isEmpty(balanceStr)) {
                this.accountView.setItemSummary(balanceStr);
            }
        }
    }

    private void initViews(Context context) {
        this.accountView = new MineView(context);
        this.accountView.setMineViewTag("account");
        this.accountView.setItemTitle(R.string.mine_info_account_title);
        createItemView(this.accountView, 1, 0, 0);
        this.accountView.setBackgroundResource(R.drawable.mine_account_new);
        this.updateView = new MineView(context);
        this.updateView.setMineViewTag("upgrade");
        this.updateView.setItemTitle(R.string.title_game_update);
        // The count starts at zero; onResume fills in the real upgrade count.
        this.updateView.setItemSummary(getResources().getQuantityString(R.plurals.summary_update_mine, 0, 0));
        createItemView(this.updateView, 1, 0, 0);
        this.updateView.setBackgroundResource(R.drawable.mine_update);
        // Tiles for unsupported features are never created, so handleView and shopView stay null
        // and later code checks them before use.
        if (handleSupported) {
            this.handleView = new MineView(context);
            this.handleView.setMineViewTag("handle");
            this.handleView.setItemTitle(R.string.mine_info_handle_manager_title);
            this.handleView.setItemSummary(R.string.handle_connect_none);
            createItemView(this.handleView, 1, 0, 0);
            this.handleView.setBackgroundDrawable(DrawableCache.getInstance().getDrawable(R.drawable.mine_handler));
        }
        if (shopSupported) {
            this.shopView = new MineView(context);
            this.shopView.setMineViewTag("shop");
            this.shopView.setItemTitle(R.string.buy_handler_title);
            this.shopView.setItemSummary(R.string.mine_handle_shop_price);
            createItemView(this.shopView, 1, 0, 0);
            this.shopView.setBackgroundDrawable(DrawableCache.getInstance().getDrawable(R.drawable.mine_shop));
        }
    }

    /**
     * When logged in, it shows the balance cached in preferences at once, then queries a fresh
     * balance with this fragment as the listener. It also registers for account state changes.
     * When logged out, it restores the default title and the "none" summary.
     */
    private void updateLoginState(boolean loggedIn) {
        if (loggedIn) {
            refreshAccountView();
            updateBalance(AppPreferences.getInstance().getLong("mibi_balance", 0L));
            AccountHelper.queryBalance(getActivity(), this);
            AccountLoginManager.getInstance().register(getActivity(), this);
            return;
        }
        String title = getResources().getString(R.string.mine_info_account_title);
        String summary = getResources().getString(R.string.mine_info_account_summary_none);
        if (this.accountView != null) {
            if (!TextUtils.isEmpty(title)) {
                this.accountView.setItemTitle(title);
            }
            if (!TextUtils.isEmpty(summary)) {
                this.accountView.setItemSummary(summary);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public View createItemView(View convertView, int row, int section, int item) {
        // Delegates to the inherited mineItemHost, which places the tile; initViews calls this for
        // every tile it creates.
        return this.mineItemHost.addItemView(convertView, row, section, item);
    }

    @Override
    public void onNoDeviceFound() {
        // When detection finds nothing, the summary is redrawn from the current set, which onStart
        // has emptied.
        refreshHandleSummary();
    }

    @Override
    public void onValueChanged(int type, long value) {
        // Type 1 carries the new balance. Any other type falls back to the value stored under
        // "mibi_balance", which defaults to 0.
        final long balance = 1 != type ? AppPreferences.getInstance().getLong("mibi_balance", 0L) : value;
        AppHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                MineFragment.this.updateBalance(balance);
            }
        });
    }

    @Override
    public void onAccountStateChanged(int state, CacheData data) {
        // State 1 stores and file-caches the new account data, then refreshes the tile on
        // AppHandler's thread. Other states only make sure a CacheData exists for accountName.
        if (1 == state) {
            this.currentAccount = data;
            ObjectFileCache.saveCache(getActivity(), this.currentAccount);
            AppHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    MineFragment.this.refreshAccountView();
                }
            });
        } else if (this.currentAccount == null) {
            this.currentAccount = new CacheData(this.accountName);
        }
    }

    public boolean isIntentHandled(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY, matching what startActivity would resolve.
        if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The probes must run before initViews, which reads the flags to decide which tiles to
        // build. refreshAccount must come after initViews because it writes to accountView.
        super.onActivityCreated(savedInstanceState);
        Intent gamepadIntent = new Intent("com.xiaomi.mitv.settings.ADD_GAMEPAD");
        if (!isIntentHandled(getActivity(), gamepadIntent)) {
            handleSupported = false;
        }
        Intent shopIntent = new Intent("xiaomi.mitv.shop.action.DETAIL_ACTIVITY");
        if (!isIntentHandled(getActivity(), shopIntent)) {
            shopSupported = false;
        }
        initViews(getActivity());
        this.mineItemHost.setOnMineItemClickListener(this);
        registerLoginReceiver();
        refreshAccount();
        // The Bluetooth receiver exists only when gamepads are supported. onStart and onStop skip
        // registering it when it is null.
        if (handleSupported) {
            this.bluetoothReceiver = new BluetoothReceiver(this);
            this.bluetoothFilter = new IntentFilter("android.bluetooth.input.profile.action.HID_INFO");
            this.bluetoothFilter.addAction("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED");
        }
    }

    @Override
    public void perform(View view) {
        // Account clicks start a login when no account data is held, or otherwise show the first
        // system account. The gamepad tile opens the add-gamepad settings screen. The shop tile
        // opens the shop detail screen. Each account and upgrade action is also reported as a
        // statistics event.
        if (view instanceof MineView) {
            String tag = ((MineView) view).mineViewTag;
            if ("account".equals(tag)) {
                if (this.currentAccount == null) {
                    AccountLoginManager.getInstance().verifyAccount(getActivity());
                    StatisticsReporter.getInstance().reportAction(StatEvent.create(StatEvent.EventType.STATISTICS, null, null), "tv_xm_client", "account_login");
                } else {
                    Account[] accounts = AccountHelper.getAccounts(getActivity());
                    if (accounts != null && accounts.length > 0) {
                        Account account = accounts[0];
                        AccountHelper.showAccount(getActivity(), account);
                        StatisticsReporter.getInstance().reportAction(StatEvent.create(StatEvent.EventType.STATISTICS, null, null), "tv_xm_client", "account");
                    }
                }
            } else if ("upgrade".equals(tag)) {
                if (getActivity() != null) {
                    getActivity().startActivity(new Intent(getActivity(), UpgradeActivity.class));
                    StatisticsReporter.getInstance().reportAction(StatEvent.create(StatEvent.EventType.STATISTICS, null, null), "tv_xm_client", "upgrade");
                }
            } else if ("handle".equals(tag)) {
                if (!handleSupported) {
                    if (getActivity() != null) {
                        Intent shopIntent = new Intent();
                        // NEW_TASK starts the shop screen in its own task.
                        shopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        shopIntent.setAction("xiaomi.mitv.shop.action.DETAIL_ACTIVITY");
                        shopIntent.putExtra("intent.shop.productid", "mitv://mitv.shop?product=7&ver=1");
                        shopIntent.putExtra("intent.shop.sender", "com.xiaomi.mibox.gamecenter");
                        shopIntent.putExtra("intent.shop.productname", getActivity().getString(R.string.mine_handle_shop_productname));
                        getActivity().startActivity(shopIntent);
                    }
                } else if (getActivity() != null) {
                    try {
                        // A missing settings screen is silently ignored, so the click does
                        // nothing.
                        getActivity().startActivity(new Intent("com.xiaomi.mitv.settings.ADD_GAMEPAD"));
                    } catch (ActivityNotFoundException e) {
                    }
                }
            } else if ("shop".equals(tag) && getActivity() != null) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("xiaomi.mitv.shop.action.DETAIL_ACTIVITY");
                intent.putExtra("intent.shop.productid", "mitv://mitv.shop?product=7&ver=1");
                intent.putExtra("intent.shop.sender", "com.xiaomi.mibox.gamecenter");
                getActivity().startActivity(intent);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterLoginReceiver();
        // Balance queries and account registration both pass this fragment as listener, so it is
        // removed here along with the login receiver.
        AccountLoginManager.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The balance and the upgrade count are refreshed on every resume, so changes made on
        // other screens show on return.
        if (AccountLoginManager.getInstance().isLoggedIn()) {
            AccountHelper.queryBalance(getActivity(), this);
        }
        int count = UpgradeManager.getInstance().getUpgradeList().size();
        if (this.updateView != null) {
            this.updateView.setItemSummary(getResources().getQuantityString(R.plurals.summary_update_mine, count, count));
        }
    }

    @Override
    public void onDeviceFound(String address) {
        // A found device is added without redrawing the summary. The count is shown by
        // onNoDeviceFound or by a later add or remove.
        synchronized (this.connectionLock) {
            if (!this.connectedAddresses.contains(address)) {
                this.connectedAddresses.add(address);
            }
        }
    }

    @Override
    public void onDeviceAdded(BluetoothDevice device) {
        String address = null;
        if (device != null) {
            address = device.getAddress();
        }
        if (!TextUtils.isEmpty(address)) {
            synchronized (this.connectionLock) {
                // Duplicates are ignored, and the summary is redrawn only when the set actually
                // grows.
                if (!this.connectedAddresses.contains(address)) {
                    this.connectedAddresses.add(address);
                    refreshHandleSummary();
                }
            }
            // The statistics event is sent even for an address already in the set. A non-empty
            // address implies a non-null device, so getName is reached without a null check.
            StatisticsReporter.getInstance().report(StatEvent.create(StatEvent.EventType.STATISTICS, "connect_or_purcharge_handler", null, null, device.getName(), address, null, null));
        }
    }

    @Override
    public void onDeviceRemoved(BluetoothDevice device) {
        String address = null;
        if (device != null) {
            address = device.getAddress();
        }
        if (!TextUtils.isEmpty(address)) {
            synchronized (this.connectionLock) {
                // remove returns true only if the address was present, so unknown devices cause no
                // redraw.
                if (this.connectedAddresses.remove(address)) {
                    refreshHandleSummary();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        synchronized (this.connectionLock) {
            // The set is rebuilt from scratch on each start, because devices may have changed
            // while stopped.
            this.connectedAddresses.clear();
        }
        if (this.bluetoothReceiver != null) {
            // A detector is created with this fragment as its callback and is not kept. Its
            // results arrive through onDeviceFound and onNoDeviceFound.
            new BluetoothInputDetector(getActivity(), this);
            try {
                // Registration errors are printed and otherwise ignored, so the page still shows
                // without live connection updates.
                getActivity().registerReceiver(this.bluetoothReceiver, this.bluetoothFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.bluetoothReceiver != null) {
            try {
                // A failed unregister, for example when registration failed in onStart, is printed
                // and does not stop the fragment from stopping.
                getActivity().unregisterReceiver(this.bluetoothReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
