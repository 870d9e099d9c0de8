package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.AsyncTask;

/**
 * Fetches the signed-in account's profile (id, nickname, avatar) that the sign-in service keeps
 * with the account, and reports it as state 1; without an account it reports state 0 with no
 * data.
 */
public class AccountRequester {

    public static void request(final Activity activity, final AccountStateListener listener) {
        new AsyncTask<Void, Void, CacheData>() {
            @Override
            protected CacheData doInBackground(Void... params) {
                Account[] accounts = AccountHelper.getAccounts(activity);
                if (accounts == null || accounts.length == 0) {
                    return null;
                }
                AccountManager manager = AccountManager.get(activity);
                CacheData data = new CacheData(accounts[0].name);
                data.accountId = accounts[0].name;
                data.nickname = manager.getUserData(accounts[0], "nickname");
                data.avatar = manager.getUserData(accounts[0], "avatar");
                return data;
            }

            @Override
            protected void onPostExecute(CacheData data) {
                listener.onAccountStateChanged(data != null ? 1 : 0, data);
            }
        }.execute();
    }
}
