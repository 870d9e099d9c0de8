/*
 * Tests AccountLoginManager and AccountHelper against Robolectric's AccountManager and a log of
 * local broadcasts. setUp resets the manager's static instance, initialises the caches and URLs it
 * uses, and records every login, login-fail and logout broadcast in actions. Helpers sign in an
 * account with a token and user data, log in, register a listener that stores the profile in
 * ObjectFileCache, and pump background tasks. The tests cover no account, repeated login with one
 * account, an account with no token, switching accounts, an account about to be removed, and the
 * stored balance.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.xiaomi.mibox.gamecenter.data.DiskBackedCache;
import com.xiaomi.mibox.gamecenter.ui.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The system AccountManager (Robolectric's) stands in for the sign-in service: a signed-in account
 * is an account of type "com.xiaomi" with this app's token and its user data.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginManagerTest {
    private Application app;
    private Activity activity;
    private AccountManager accountManager;
    /**
     * Holds the actions of the local broadcasts in the order received. Tests compare them as a
     * whole list or by position.
     */
    private final List<String> actions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        AppConstants.init(app);
        ApiUrls.init(app);
        DiskBackedCache.init(app);
        // init keeps the first manager made in this class loader, which an earlier test's
        // application holds
        Field instance = AccountLoginManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AccountLoginManager.init(app);
        // A created activity serves as the context for login, register and the profile cache.
        activity = Robolectric.buildActivity(Activity.class).create().get();
        accountManager = AccountManager.get(app);
        IntentFilter filter = new IntentFilter("intent_action_game_center_login");
        filter.addAction("intent_action_game_center_login_fail");
        filter.addAction("intent_action_xiaomi_account_logout");
        // The receiver is registered with LocalBroadcastManager, so it records only broadcasts
        // sent through that manager. The system broadcasts the tests send with app.sendBroadcast
        // do not appear in actions.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    /** Lets the account tasks run on their own thread, one after another, and delivers their results. */
    private static void settle() throws InterruptedException {
        // Five rounds let chained tasks finish, where one task's result starts the next. A longer
        // chain would need more rounds.
        for (int i = 0; i < 5; i++) {
            Screens.runTasks();
        }
    }

    private Account signIn(String name) {
        Account account = new Account(name, "com.xiaomi");
        shadowOf(accountManager).addAccount(account);
        // The token uses the app's package as its auth token type, and fuid is set as user data.
        // The token-less test leaves both out.
        accountManager.setAuthToken(account, app.getPackageName(), "token-" + name);
        accountManager.setUserData(account, "fuid", "f-" + name);
        return account;
    }

    /** What the Mine page does with the profile it is given: keep it in the account cache. */
    private void keepProfile() throws InterruptedException {
        AccountLoginManager.getInstance().register(activity, new AccountStateListener() {
            @Override
            public void onAccountStateChanged(int reason, CacheData cacheData) {
                // Stores whatever profile the manager delivers, so the tests can read it back with
                // loadCache.
                ObjectFileCache.saveCache(activity, cacheData);
            }
        });
        settle();
    }

    private void login() throws InterruptedException {
        AccountLoginManager.getInstance().login(activity);
        settle();
    }

    @Test
    public void withoutAccountTheLoginCheckFindsNoneAndDoesNotLogIn() throws Exception {
        AccountLoginManager.getInstance().verifyAccount(activity);
        settle();

        assertFalse(AccountLoginManager.getInstance().isLoggedIn());
        // No broadcast at all: neither login nor login-fail is sent when there is no account.
        assertTrue(actions.isEmpty());
    }

    @Test
    public void loginRegistersTheDeviceOnceForTheSameAccount() throws Exception {
        signIn("10001");
        login();

        // Exactly one login broadcast is sent. The cache then holds the account name as miid and
        // its user data as fuid.
        assertEquals("[intent_action_game_center_login]", actions.toString());
        assertEquals("10001", DiskBackedCache.getInstance().get("miid"));
        assertEquals("f-10001", DiskBackedCache.getInstance().get("fuid"));
        String uid = DiskBackedCache.getInstance().get("UUID");
        assertFalse(TextUtils.isEmpty(uid));

        // a later login with the same account keeps the profile and registers nothing
        keepProfile();
        // A marker UUID: if the second login registered the device again, it would replace this
        // value.
        DiskBackedCache.getInstance().put("UUID", "kept");
        AccountLoginManager.getInstance().resetState();
        login();
        assertEquals("10001", ObjectFileCache.loadCache(activity).getAccountId());
        assertEquals("kept", DiskBackedCache.getInstance().get("UUID"));
        // The second login still adds one broadcast, for two in all.
        assertEquals(2, actions.size());
    }

    @Test
    public void anAccountTheSignInServiceGivesNoTokenEndsInLoginFail() throws Exception {
        // Unlike signIn, this account gets no auth token and no fuid.
        shadowOf(accountManager).addAccount(new Account("10001", "com.xiaomi"));
        login();

        assertEquals("[intent_action_game_center_login_fail]", actions.toString());
        assertNull(DiskBackedCache.getInstance().get("miid"));
    }

    @Test
    public void anotherAccountClearsTheCacheAndRegistersAgain() throws Exception {
        Account first = signIn("10001");
        login();
        String uid = DiskBackedCache.getInstance().get("UUID");
        keepProfile();

        accountManager.removeAccountExplicitly(first);
        // This system broadcast goes through the app, not LocalBroadcastManager. Only the
        // manager's own logout broadcast appears in actions.
        app.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        settle();
        // Index 0 is the first login, so the logout must come right after it.
        assertEquals("intent_action_xiaomi_account_logout", actions.get(1));

        // Overwritten so the final check shows the second login wrote UUID again. That check
        // expects the same value the first registration produced.
        DiskBackedCache.getInstance().put("UUID", "of-10001");
        signIn("10002");
        login();
        // The first account's kept profile is gone after the switch to another account.
        assertNull(ObjectFileCache.loadCache(activity));
        assertEquals("10002", DiskBackedCache.getInstance().get("miid"));
        assertEquals(uid, DiskBackedCache.getInstance().get("UUID"));
    }

    @Test
    public void anAccountAboutToGoLetsTheNextPageAskForTheProfileAgain() throws Exception {
        Account account = signIn("10001");
        login();
        keepProfile();

        // A pre-change broadcast whose update type 1 and account extra name the signed-in account.
        Intent removing = new Intent("android.accounts.LOGIN_ACCOUNTS_PRE_CHANGED");
        removing.putExtra("extra_update_type", 1);
        removing.putExtra("extra_account", account);
        app.sendBroadcast(removing);
        settle();
        final List<Integer> reasons = new ArrayList<>();
        AccountLoginManager.getInstance().register(activity, new AccountStateListener() {
            @Override
            public void onAccountStateChanged(int reason, CacheData cacheData) {
                reasons.add(reason);
            }
        });
        settle();

        assertEquals("intent_action_xiaomi_account_logout", actions.get(actions.size() - 1));
        // A listener registered after the removal notice gets exactly one state callback.
        assertEquals(1, reasons.size());
    }

    @Test
    public void balanceIsStoredAndReported() throws Exception {
        Account account = signIn("10001");
        // queryBalance must report this value with what equal to 1 and store it under mibi_balance
        // in the default preferences.
        accountManager.setUserData(account, "balance", "1250");
        // An array so the anonymous listener can write back both what and value.
        final long[] reported = new long[2];
        AccountHelper.queryBalance(app, new LongValueListener() {
            @Override
            public void onValueChanged(int what, long value) {
                reported[0] = what;
                reported[1] = value;
            }
        });
        settle();

        assertEquals(1, reported[0]);
        assertEquals(1250, reported[1]);
        assertEquals(1250, PreferenceManager.getDefaultSharedPreferences(app).getLong("mibi_balance", 0));
    }
}
