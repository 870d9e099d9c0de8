/*
 * Parses a JSON login string into a session and keeps the last successful parse as the current
 * session. parse returns null for empty input, text that is not JSON, or a missing key. In those
 * cases getCurrent still returns the earlier session, or null if none was parsed.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 用户登录后的会话
 */
public final class LoginSession {
    String session;
    String key;
    String uid;
    String akey;
    String mid;

    private static LoginSession instance;

    public static LoginSession getCurrent() {
        return instance;
    }

    public String getUid() {
        return uid;
    }

    public static LoginSession parse(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            LoginSession current = new LoginSession();
            JSONObject object = new JSONObject(data);
            current.session = object.getString("session");
            current.key = object.getString("key");
            current.uid = object.getString("uid");
            current.akey = object.getString("akey");
            current.mid = object.getString("mid");
            // The shared instance is replaced only after all five getString calls succeeded; a
            // missing key throws before this line and leaves the old session in place.
            instance = current;
            return current;
        } catch (final Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
