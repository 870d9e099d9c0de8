package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Account calls made through the system AccountManager for the account type "com.xiaomi"; the
 * sign-in service behind that type issues the tokens and keeps each account's user data.
 */
public class AccountHelper {
    private static final String ACCOUNT_TYPE = "com.xiaomi";

    public static Account[] getAccounts(Context context) {
        return AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
    }

    public static boolean hasAccount(Context context) {
        Account[] accounts = getAccounts(context);
        return accounts != null && accounts.length > 0;
    }

    /**
     * Asks the sign-in service for this app's token for the first account. The listener gets
     * reason 5 with the account's id and fuid when a token came back, else reason 3.
     */
    public static void login(final Activity activity, final LoginResultListener listener) {
        final Account account = getAccounts(activity)[0];
        final AccountManager manager = AccountManager.get(activity);
        manager.getAuthToken(account, activity.getPackageName(), null, activity, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                String token = null;
                try {
                    token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(token)) {
                    listener.onLoginResult(activity, 3, null, null);
                } else {
                    listener.onLoginResult(activity, 5, account.name, manager.getUserData(account, "fuid"));
                }
            }
        }, null);
    }

    /**
     * Blocks until the user has gone through the sign-in service's add-account pages when no
     * account exists yet; returns whether there is an account afterwards. Call it off the main
     * thread.
     */
    public static boolean checkAccount(Activity activity) {
        if (!hasAccount(activity)) {
            try {
                AccountManager.get(activity).addAccount(ACCOUNT_TYPE, activity.getPackageName(), null, null, activity, null, null).getResult();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hasAccount(activity);
    }

    /**
     * Reads the account's balance in cents from the billing service, stores it as "mibi_balance"
     * and reports it as type 1; without an account it reports type 0.
     */
    public static void queryBalance(final Context context, final LongValueListener listener) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Account[] accounts = getAccounts(context);
                if (accounts == null || accounts.length == 0) {
                    listener.onValueChanged(0, 0L);
                    return null;
                }
                String value = AccountManager.get(context).getUserData(accounts[0], "balance");
                long balance = TextUtils.isEmpty(value) ? 0L : Long.parseLong(value);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("mibi_balance", balance).apply();
                listener.onValueChanged(1, balance);
                return null;
            }
        }.execute();
    }

    /**
     * Opens the system's account page for the account's type.
     */
    public static void showAccount(Context context, Account account) {
        Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{account.type});
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
