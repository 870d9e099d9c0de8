package com.xiaomi.mibox.gamecenter.downloadmanager;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The host's download manager for every test (robolectric.properties), as the platform's behaves: a
 * new request is pending; the host then fetches its file (running, with its byte counts) and ends it
 * successful or failed, telling the app with ACTION_DOWNLOAD_COMPLETE. Every change of a record is
 * told on the record's uri under the downloads uri, which its cursors watch for the observers
 * registered on them. Its cursors read the records again on requery and give the id as text, as the
 * platform's do (Robolectric's own do neither).
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {
    private static final Uri DOWNLOADS = Uri.parse("content://downloads/my_downloads");

    /** Held by a test that looks at a download midway: the host stops there after each file's first half. */
    public static final ReentrantLock HALFWAY = new ReentrantLock();

    /** Set by a test whose host has its records out of reach for a moment: the next query answers none (null). */
    public static volatile boolean UNREADABLE;

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        Context context = RuntimeEnvironment.getApplication();
        ShadowRequest record = Shadow.extract(request);
        update(context, record, DownloadManager.STATUS_PENDING, 0, -1);
        new Thread(() -> fetch(context, record)).start();
        return id;
    }

    private static void fetch(Context context, ShadowRequest record) {
        try {
            URLConnection connection = new URL(record.getUri().toString()).openConnection();
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(record.getDestination().getPath())) {
                out.write(in.readNBytes((int) total / 2));
                update(context, record, DownloadManager.STATUS_RUNNING, total / 2, total);
                HALFWAY.lock();
                HALFWAY.unlock();
                in.transferTo(out);
            }
            update(context, record, DownloadManager.STATUS_SUCCESSFUL, total, total);
        } catch (IOException e) {
            update(context, record, DownloadManager.STATUS_FAILED, record.getBytesSoFar(), record.getTotalSize());
        }
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(context.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, record.getId()));
    }

    private static synchronized void update(Context context, ShadowRequest record, int status, long bytes, long total) {
        record.setStatus(status);
        record.setBytesSoFar(bytes);
        record.setTotalSize(total);
        context.getContentResolver().notifyChange(ContentUris.withAppendedId(DOWNLOADS, record.getId()), null);
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        if (UNREADABLE) {
            UNREADABLE = false;
            return null;
        }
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
                    if (method.getName().equals("registerContentObserver")) {
                        RuntimeEnvironment.getApplication().getContentResolver()
                                .registerContentObserver(DOWNLOADS, true, (ContentObserver) args[0]);
                        return null;
                    }
                    if (method.getName().equals("unregisterContentObserver")) {
                        RuntimeEnvironment.getApplication().getContentResolver()
                                .unregisterContentObserver((ContentObserver) args[0]);
                        return null;
                    }
                    return method.invoke(rows[0], args);
                });
    }
}
