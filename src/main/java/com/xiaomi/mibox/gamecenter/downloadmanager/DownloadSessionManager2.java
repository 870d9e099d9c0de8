/*
 * Keeps one process-wide map of download and install sessions keyed by app id, filled
 * asynchronously from the download table by a query the constructor starts. When that query
 * completes, the loaded rows become sessions, and a SessionScheduler and a DownloadSessionManager
 * are built around this manager; findSession and refresh then delegate to that repository.
 * updateStatus turns status changes into local broadcasts and notifier calls. On DownloadFail it
 * deletes the stored row, drops the session and removes its system downloads. init must run first,
 * since getInstance returns only what init stored.
 */
package com.xiaomi.mibox.gamecenter.downloadmanager;

import android.app.DownloadManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.db.DbColumns;
import com.xiaomi.mibox.gamecenter.db.DbUris;
import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mitv.api.impl.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadSessionManager2 {
    /**
     * Predicate for filterSessions; a session goes into the result array exactly when accept
     * returns true.
     */
    interface SessionFilter {
        boolean accept(OperationSession session);
    }

    /**
     * Set by the first init that gets past its checks; later init calls leave it unchanged.
     */
    private static DownloadSessionManager2 instance;
    // sessionId 与 OperationSession 对应
    private ConcurrentHashMap<String, OperationSession> sessions = new ConcurrentHashMap<String, OperationSession>();
    private DownloadNotifier notifier;
    /**
     * Static table filled by init after the instance is created; getReasonMessage reads it.
     */
    private static SparseArray<String> reasonMessages;
    private LocalBroadcastManager broadcaster;
    private SessionScheduler scheduler;
    private Context context;
    /**
     * Null until the session query completes; once set, findSession and refresh hand their work to
     * it instead of handling it here.
     */
    private DownloadSessionManager repository;

    /**
     * The session query starts here, so scheduler and repository stay null until onQueryComplete
     * runs; until then findSession queues a new session for the first sync, and refresh has nothing
     * to read again.
     */
    private DownloadSessionManager2(Context context) {
        notifier = new DownloadNotifier(context.getMainLooper(),context);
        this.context = context;
        broadcaster = LocalBroadcastManager.getInstance(context);
        SessionQueryHandler handler = new SessionQueryHandler(context.getContentResolver());
        // Token 0, no cookie, no selection and no sort order, so every download row is read;
        // AsyncQueryHandler posts the cursor to onQueryComplete on the looper of the creating
        // thread.
        handler.startQuery(0, null, DbUris.DownloadTable.uri, DbColumns.downloadColumns, null, null, null);
    }

    public static DownloadSessionManager2 getInstance() {
        return instance;
    }

    /**
     * Returns without effect when already initialized or when resources are null; in the second
     * case getInstance keeps returning null.
     */
    public static void init(Context context) {
        if (instance != null)
            return;
        Resources res = context.getResources();
        if (res == null)
            return;
        instance = new DownloadSessionManager2(context);
        reasonMessages = new SparseArray<String>();
        // Codes in the 50000 range are paired with download wait or pause messages, and those in
        // the 40000 range with install failures; 50005 and 50006 share the same text.
        reasonMessages.put(50001,
                res.getString(R.string.download_manager_download_reason_wait_to_retry));
        reasonMessages.put(50002,
                res.getString(R.string.download_manager_download_reason_wait_for_network));
        reasonMessages.put(50003,
                res.getString(R.string.download_manager_download_reason_queued_for_wifi));
        reasonMessages.put(50004,
                res.getString(R.string.download_manager_download_reason_paused_unknown));
        reasonMessages.put(50006,
                res.getString(R.string.download_manager_download_reason_paused_manual));
        reasonMessages.put(50005,
                res.getString(R.string.download_manager_download_reason_paused_manual));
        reasonMessages.put(40001,
                res.getString(R.string.download_manager_install_no_permission));
        reasonMessages.put(40002,
                res.getString(R.string.download_manager_install_insufficient_storage));
        reasonMessages.put(40003,
                res.getString(R.string.download_manager_install_inconsistent_certificates));
        reasonMessages.put(40004,
                res.getString(R.string.download_manager_install_apk_not_exists));
        reasonMessages.put(40005,
                res.getString(R.string.download_manager_install_apk_invalid));
        reasonMessages.put(40006,
                res.getString(R.string.download_manager_install_fail_unkown));
        reasonMessages.put(40007,
                res.getString(R.string.download_manager_install_uninstall_fail));
        reasonMessages.put(40008,
                res.getString(R.string.download_manager_install_cancel_manual));
        reasonMessages.put(40009,
                res.getString(R.string.download_manager_install_cancel_unzipping));
    }

    /**
     * A later row with the same app id replaces the earlier session. A row whose OperationSession
     * constructor throws is skipped, while an exception from the cursor itself ends the loop and
     * keeps what was already loaded; the cursor is closed in every case.
     */
    private void loadSessions(Cursor cursor) {
        if (cursor == null)
            return;
        try {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        OperationSession session = new OperationSession(this, cursor);
                        sessions.put(session.getAppId(), session);
                    } catch (Exception e) {
                        // rows that cannot be restored are skipped
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            cursor.close();
        }
    }

    final class SessionQueryHandler extends AsyncQueryHandler {
        public SessionQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            // Sessions are loaded before the scheduler and repository are constructed, so the map
            // is already filled when they receive this manager.
            loadSessions(cursor);
            scheduler = new SessionScheduler(context, DownloadSessionManager2.this);
            repository = new DownloadSessionManager(context, DownloadSessionManager2.this);
        }
    }

    public OperationSession findSession(String sessionId) {
        if (repository == null) {
            OperationSession session = getSession(sessionId);
            if (session == null) {
                // Because begin runs before putSession, a session whose begin throws is never
                // stored.
                session = new OperationSession(this, context, sessionId);
                session.begin(context);
                putSession(session);
            }
            return session;
        }
        return repository.getOrCreateSession(sessionId);
    }

    /**
     * Reads the system download records again, as a change in them does.
     */
    public void refresh() {
        if (repository != null) {
            repository.refresh();
        }
    }

    /**
     * Returns null for a code that has no entry in the table.
     */
    static String getReasonMessage(int code) {
        return reasonMessages.get(code);
    }

    /**
     * The status argument is compared with the session's current status but not written to it. The
     * same status with Downloading sends only the per-app broadcast and returns. A changed status
     * also sends the general broadcast and calls the notifier, and the same non-Downloading status
     * sends nothing. DownloadFail cleanup then runs either way, so a session already in
     * DownloadFail that receives DownloadFail again is cleaned up again without broadcasts.
     */
    synchronized void updateStatus(OperationSession session, OperationSession.SessionState status) {
        Intent intent = new Intent();
        if (session.getStatus() == status && status == OperationSession.SessionState.Downloading) {
            intent.putExtra("session", session);
            intent.setAction("dim_status_change" + session.getAppId());
            broadcaster.sendBroadcast(intent);
            return;
        }else if (session.getStatus() != status) {
            // 只有在状态改变时才执行一下逻辑
            intent.putExtra("session", session);
            intent.setAction("dim_status_change" + session.getAppId());
            this.broadcaster.sendBroadcast(intent);

            // A second Intent is needed because the first carries the app-specific action; this
            // one reaches receivers registered for the shared action of every session.
            intent = new Intent("dim_status_change");
            intent.putExtra("session", session);
            broadcaster.sendBroadcast(intent);

            notifier.notifyStatusChanged(session,status);
        }
        if(status == OperationSession.SessionState.DownloadFail) {
            try {
                // Any failure while loading the game or showing the toast is swallowed, so the
                // cleanup below still runs.
                GameInfo game = GameInfo.load(context,session.getAppId());
                if(game != null){
                    Toast.makeText(context,context.getResources().getString(R.string.download_fail,game.getDisplayName()),1).show();
                }
            }catch (Exception e){

            }
            ContentResolver cr=context.getContentResolver();
            // Deleting the row keeps loadSessions from restoring the failed session on the next
            // start.
            cr.delete(DbUris.DownloadTable.uri, "app_id="+session.getAppId(), null);
            // Besides dropping the map entry, this sets the session status to Remove.
            this.removeSession(session.getAppId());
            DownloadManager dm=(DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            if(dm!=null){
                long downloadId = session.getDownloadId();
                // Only non-negative ids are passed to DownloadManager.remove; the main and patch
                // ids are checked separately, so either or both may be removed.
                if (downloadId > -1)
                    dm.remove(downloadId);
                long patchDownloadId = session.getPatchDownloadId();
                if (patchDownloadId > -1)
                    dm.remove(patchDownloadId);
            }
        }
    }

    /**
     * Asks the scheduler to work through its install queue; the return value is false whatever the
     * scheduler does.
     */
    boolean requestInstallQueue(OperationSession session) {
         scheduler.requestInstallQueue();
        return false;
    }

    /**
     * A null filter returns every session. The result is a new array, so later map changes don't
     * alter it, and its order follows the map's iteration, not insertion.
     */
    synchronized OperationSession[] filterSessions(SessionFilter filter) {
        if (filter != null) {
            ArrayList<OperationSession> filtered = new ArrayList<OperationSession>();
            for (OperationSession session : sessions.values()) {
                if (filter.accept(session)) {
                    filtered.add(session);
                }
            }
            return filtered.toArray(new OperationSession[0]);
        } else {
            return new ArrayList<OperationSession>(sessions.values()).toArray(new OperationSession[0]);
        }
    }

    /**
     * The break adds a session at most once, even if the array repeats a state; an empty array
     * gives an empty result and null gives all sessions.
     */
    public synchronized OperationSession[] getSessionsByStatus(OperationSession.SessionState[] status) {
        if (status != null) {
            ArrayList<OperationSession> filtered = new ArrayList<OperationSession>();
            for (OperationSession session : sessions.values()) {
                for (OperationSession.SessionState state : status) {
                    if (session.getStatus() == state) {
                        filtered.add(session);
                        break;
                    }
                }
            }
            return filtered.toArray(new OperationSession[0]);
        } else {
            return new ArrayList<OperationSession>(sessions.values()).toArray(new OperationSession[0]);
        }
    }

    synchronized OperationSession putSession(OperationSession session) {
        // Returns the session previously stored under that app id, or null if there was none.
        return sessions.put(session.getAppId(), session);
    }

    public synchronized OperationSession getSession(String appId) {
        return sessions.get(appId);
    }

    /**
     * Returns null when the app id is no longer in the map, as after an earlier removal.
     */
    synchronized OperationSession removeSession(String appId) {
        final OperationSession removed = sessions.remove(appId);
        if (removed != null) {
            removed.setStatus(OperationSession.SessionState.Remove);
        }
        return removed;
    }
}
