package com.xiaomi.mibox.gamecenter.downloadmanager;

import android.app.DownloadManager;
import android.database.Cursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.lang.reflect.Proxy;

/**
 * The host's download manager for every test (robolectric.properties): its cursors read the records
 * again on requery and give the id as text, as the platform's do (Robolectric's own do neither).
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {
    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        Cursor[] rows = { super.query(query) };
        return (Cursor) Proxy.newProxyInstance(Cursor.class.getClassLoader(), new Class<?>[] { Cursor.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("requery")) {
                        rows[0] = super.query(query);
                        return true;
                    }
                    if (method.getName().equals("getString")
                            && args[0].equals(rows[0].getColumnIndex(DownloadManager.COLUMN_ID))) {
                        return String.valueOf(rows[0].getLong((Integer) args[0]));
                    }
                    return method.getName().endsWith("ContentObserver") ? null : method.invoke(rows[0], args);
                });
    }
}
