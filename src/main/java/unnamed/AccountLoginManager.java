/*
 * Tracks whether the user is logged in through a system account, and announces changes as local
 * broadcasts and listener callbacks. The constructor registers a receiver for system
 * account-change broadcasts, which resets the login state or announces an added account. login()
 * hands this object to AccountHelper.login as the LoginResultListener, and onLoginResult moves
 * loginState forward; when the account differs from the cached one it clears the caches and starts
 * device registration. register() starts at most one AccountRequester request at a time, and its
 * callback, onAccountStateChanged, clears the requesting flag and passes the result to every
 * listener. init must run before getInstance returns anything but null.
 */
package unnamed;

import android.accounts.Account;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.xiaomi.mibox.gamecenter.data.DiskBackedCache;
import com.xiaomi.mibox.gamecenter.io.protocol.RegisterDeviceTask;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 管理账户登录状态，在登录状态发生变化时更新应用的登录信息
 */
public class AccountLoginManager implements LoginResultListener, AccountStateListener {

    /**
     * Created by the first init call; later init calls keep the first Context.
     */
    private static AccountLoginManager instance = null;

    /**
     * A copy-on-write list lets notifyListeners iterate while register or unregister change the
     * list on other threads.
     */
    private CopyOnWriteArrayList<AccountStateListener> listeners;
    private Context context;

    /**
     * Guards only the ready flag.
     */
    private Object lock = new Object();
    private boolean ready;
    /**
     * True while an AccountRequester request is outstanding, so register does not start a second
     * one.
     */
    private volatile boolean requesting;
    /**
     * Set when onAccountStateChanged gets reason 1, and cleared by the receiver's logout paths and
     * by clear().
     */
    private volatile boolean loggedIn;

    // 0: logged out; 1: logging in; 2: login result 3 received; 3 and above: logged in
    private int loginState;

    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if ("android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(action)) {

                // A change counts as a logout only once logged in (state 3 or above) and no
                // accounts remain. Below that state, any account present is announced as added.
                if (loginState >= 3) {
                    Account [] accounts = AccountHelper.getAccounts(AccountLoginManager.this.context);
                    if (accounts == null || accounts.length == 0) {
                        resetState();
                        LocalBroadcastManager.getInstance(AccountLoginManager.this.context.getApplicationContext()).sendBroadcast(new Intent("intent_action_xiaomi_account_logout"));
                        loggedIn = false;
                    }

                } else if (AccountHelper.hasAccount(AccountLoginManager.this.context.getApplicationContext())) {
                    LocalBroadcastManager.getInstance(AccountLoginManager.this.context.getApplicationContext()).sendBroadcast(new Intent("intent_action_xiaomi_account_added"));
                }

            } else if ("android.accounts.LOGIN_ACCOUNTS_PRE_CHANGED".equals(action)) {

                // A value of -1 means the extra is missing, and the broadcast is then ignored.
                int flag = intent.getIntExtra("extra_update_type", -1);

                if (-1 != flag) {

                    Account account = intent.getParcelableExtra("extra_account");

                    if (account != null && TextUtils.equals(account.type, "com.xiaomi")) {

                        // For the one checked account type, update type 2 is handled like an added
                        // account and type 1 like a logout; other values do nothing.
                        if (flag == 2) {

                            if (AccountHelper.hasAccount(AccountLoginManager.this.context.getApplicationContext())) {
                                LocalBroadcastManager.getInstance(AccountLoginManager.this.context.getApplicationContext()).sendBroadcast(new Intent("intent_action_xiaomi_account_added"));
                            }

                        } else if (flag == 1) {

                            resetState();
                            LocalBroadcastManager.getInstance(AccountLoginManager.this.context.getApplicationContext()).sendBroadcast(new Intent("intent_action_xiaomi_account_logout"));
                            loggedIn = false;
                        }
                    }
                }
            }
        }
    };

    public static AccountLoginManager getInstance() {
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new AccountLoginManager(context);
        }
    }

    private AccountLoginManager(Context context) {
        listeners = new CopyOnWriteArrayList<>();
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
        filter.addAction("android.accounts.LOGIN_ACCOUNTS_PRE_CHANGED");
        this.context.registerReceiver(accountReceiver, filter);
    }

    private void broadcastAction(String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    /**
     * Null entries are skipped, because register adds whatever it is given, including null.
     */
    private void notifyListeners(int reason, CacheData cacheData) {
        for (AccountStateListener listener : listeners) {
            if (listener != null) {
                listener.onAccountStateChanged(reason, cacheData);
            }
        }
    }

    @Override
    public void onAccountStateChanged(int reason, CacheData cacheData) {
        // Uses the same class monitor as register, so resetting requesting cannot interleave with
        // register's check-and-set. Listeners are notified outside the lock.
        synchronized (AccountLoginManager.class) {
            requesting = false;
            if (reason == 1) {
                loggedIn = true;
            }
        }

        notifyListeners(reason, cacheData);
    }

    /**
     * Does nothing if already logged in. With no account present, the state drops to 0 and
     * AccountHelper is never called.
     */
    public void login(Activity activity) {
        if (!isLoggedIn()) {
            if (AccountHelper.hasAccount(activity)) {
                loginState = 1;
                AccountHelper.login(activity, this);
            } else {
                loginState = 0;
                resetState();
            }
        }
    }

    @Override
    public void onLoginResult(Activity activity, int reason, String accountId, String fuid) {
        // Only reason 5 with a non-empty account id counts as success. For example, reason 3 sets
        // the state to 2 but still broadcasts failure, since 3 is not 5.
        if (3 == reason) {
            loginState = 2;
        }
        if (5 != reason) {
            broadcastAction("intent_action_game_center_login_fail");
        } else {
            if (TextUtils.isEmpty(accountId)) {
                broadcastAction("intent_action_game_center_login_fail");
            } else {
                loginState = 3;
                CacheData cacheData = ObjectFileCache.loadCache(activity);
                // A missing cache gives "", so any non-empty accountId counts as a new account and
                // triggers the reset and registration below.
                String miid = cacheData != null ? cacheData.getAccountId() : "";
                if (!TextUtils.equals(miid, accountId)) {
                    ObjectFileCache.clearCache(activity);
                    DiskBackedCache backedCache = DiskBackedCache.getInstance();
                    backedCache.put("miid", accountId);
                    backedCache.put("fuid", fuid);
                    // The uid of the earlier registration is dropped, else RegisterDeviceTask
                    // would skip registering for the new account.
                    backedCache.put("UUID", "");
                    // The new values are flushed before the registration task is started.
                    backedCache.flush();
                    new RegisterDeviceTask().execute();
                }
                // The login broadcast is sent whether or not the account changed.
                broadcastAction("intent_action_game_center_login");
            }
        }
    }

    /**
     * The listener is added even when no request starts. If loggedIn is already true, it hears
     * only later callbacks.
     */
    public void register(Activity activity, AccountStateListener listener) {
        listeners.add(listener);
        synchronized (AccountLoginManager.class) {
            if (!requesting && !loggedIn) {
                requesting = true;
                AccountRequester.request(activity, this);
            }
        }
    }

    public void unregister(AccountStateListener listener) {
        listeners.remove(listener);
    }

    public void setReady(boolean ready) {
        synchronized (lock) {
            this.ready = ready;
        }
    }

    /**
     * The account check runs off the main thread. Login is started from onPostExecute, and unlike
     * login() this path does not set loginState to 1.
     */
    public void verifyAccount(final Activity activity) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return AccountHelper.checkAccount(activity);
            }

            @Override
            protected void onPostExecute(Boolean hasAccount) {
                super.onPostExecute(hasAccount);
                if (hasAccount) {
                    AccountHelper.login(activity, AccountLoginManager.this);
                }
            }
        }.execute();
    }

    /**
     * Only stored and read here; nothing in this class acts on it.
     */
    public boolean isReady() {
        synchronized (lock) {
            return ready;
        }
    }

    public void resetState() {
        loginState = 0;
    }

    /**
     * Needs both an account on the device and state 3 or above, so state 2 from reason 3 still
     * counts as logged out.
     */
    public boolean isLoggedIn() {
        Account [] accounts = AccountHelper.getAccounts(context);
        return  accounts != null && accounts.length > 0 && loginState >= 3;
    }

    /**
     * Leaves loginState and the registered receiver as they are.
     */
    public void clear() {
        requesting = false;
        loggedIn = false;
        listeners.clear();
    }
}
