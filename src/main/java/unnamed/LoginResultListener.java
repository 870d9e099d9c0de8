/*
 * Receives a login outcome; AccountLoginManager treats reason 5 with a non-empty account id as
 * success.
 */
package unnamed;

import android.app.Activity;

public interface LoginResultListener {
    void onLoginResult(Activity activity, int reason, String accountId, String fuid);
}
