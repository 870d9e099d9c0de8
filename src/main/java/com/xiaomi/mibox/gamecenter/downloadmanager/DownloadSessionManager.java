/*
 * Keeps game download sessions in step with the Android system DownloadManager, and starts queued
 * sessions while fewer than two are downloading or paused. Public calls and content-change notices
 * post numbered messages to a private HandlerThread, whose handler passes each one to a single
 * worker method, so that work runs one message at a time. syncDownloads always runs first: it
 * opens the shared cursor over the system download records, matches the stored sessions against
 * them, and registers the observer whose change notices later trigger reconcileSessions. Both of
 * these methods merge a session's main and patch records into one status and one progress, cancel
 * sessions whose records are gone, and send finished downloads to the store's install queue, after
 * which startQueuedDownloads fills any free slots.
 */
package com.xiaomi.mibox.gamecenter.downloadmanager;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.db.DbUris;
import com.xiaomi.mibox.gamecenter.downloadmanager.OperationSession.SessionState;
import com.xiaomi.mibox.gamecenter.log.GameLog;
import com.xiaomi.mibox.gamecenter.model.GameInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.CacheCleanupPolicy;
import unnamed.FirstRunSetup;
import unnamed.UrlBuilder;

final class DownloadSessionManager {

    /**
     * Store the sessions are looked up in, added to and removed from by app id.
     */
    private DownloadSessionManager2 sessionStore;
    private Context context;
    /**
     * Bound to the looper of the thread started in the constructor; every numbered message is
     * posted here.
     */
    private DownloadHandler handler = null;
    private DownloadManager downloadManager;
    /**
     * Opened by syncDownloads and then shared: buildRecords requeries it on every reconcile and
     * pause, and it is never closed here.
     */
    private Cursor cursor = null;
    // each session's main download bytes as last reported above zero, by app id
    private Map<String, Long> lastBytes = new HashMap<String, Long>();
    /**
     * Registered on the cursor by syncDownloads. Because no Handler is given, onChange runs on
     * whichever thread delivers the change, and it does nothing but post message 90002.
     */
    private ContentObserver observer = new ContentObserver(null) {

        @Override
        public void onChange(boolean selfChange) {

            // A 90002 still pending is dropped before a new one is sent, so a burst of changes
            // leads to a single reconcileSessions run.
            if (handler.hasMessages(90002)) {
                handler.removeMessages(90002);
            }
            handler.sendEmptyMessage(90002);
        }

    };

    /**
     * Starts the worker thread before anything can post to handler, then queues 90000 so
     * syncDownloads is the first message handled, ahead of any session started through
     * getOrCreateSession.
     */
    public DownloadSessionManager(Context context, DownloadSessionManager2 store) {
        sessionStore = store;
        this.context = context;
        HandlerThread thread = new HandlerThread("");
        thread.start();
        handler = new DownloadHandler(thread.getLooper());
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        handler.sendEmptyMessage(90000);
    }

    /**
     * Enqueues one system download and returns its id, or -1 when building or enqueuing the
     * request throws. The target file goes in the public Downloads directory, named from the url
     * key, '_' and the app id; if external storage isn't writable, no destination is set. A failed
     * first enqueue is retried once, and only if CacheCleanupPolicy accepts the built file name.
     */
    private long enqueueDownload(String appId, String url, String title) {
        long downloadId = -1;
        DownloadManager.Request request = null;
        StringBuilder builder = null;
        try {
            Uri uri = Uri.parse(url);
            request = new DownloadManager.Request(uri);
            // file name is the url key followed by the app id
            builder = new StringBuilder(128);
            builder.append(CacheCleanupPolicy.toFileName(url)).append('_').append(appId);
            if (Environment.getExternalStorageDirectory().canWrite()) {
                // try to make sure the target directory is prepare for downloading
                CacheCleanupPolicy.prepare();
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, builder.toString());
            }

            request.setMimeType("application/mgapk-ota");
            request.setTitle(title);
            request.setDescription(context.getResources().getString(R.string.from_gamecenter_download));
            downloadId = downloadManager.enqueue(request);
        } catch (Exception e) {
            GameLog.error("", "", e);
        }
        // builder is still null only when parsing the url or constructing the Request threw, and
        // then there is no request to retry.
        if (-1 == downloadId && builder != null && CacheCleanupPolicy.isRetryable(builder.toString())) {
            try {
                // try it again
                downloadId = downloadManager.enqueue(request);
            } catch (Exception e) {
                GameLog.error("", "", e);
            }
        }
        return downloadId;
    }

    /**
     * Turns each cursor row into a SystemDownloadInfo, requerying first so the rows show the
     * system's current state; a null cursor gives an empty list, which leaves the callers with
     * nothing to match.
     */
    private List<SystemDownloadInfo> buildRecords(Cursor cursor) {
        List<SystemDownloadInfo> result = new ArrayList<SystemDownloadInfo>();
        if (null != cursor) {
            cursor.requery();
            if (cursor.moveToFirst()) {
                do {
                    result.add(new SystemDownloadInfo(cursor));
                } while (cursor.moveToNext());
            }
        }
        return result;
    }

    /**
     * Sends each message code to one worker method, and since all of them share one looper they
     * run one at a time in posting order. The obj of 90001 is an OperationSession, of 90003 an app
     * id, and of 90004 and 90005 an array of system download ids.
     */
    class DownloadHandler extends Handler {

        public DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (90000 == msg.what) {
                syncDownloads();
            } else if (90001 == msg.what) {
                startSession((OperationSession) msg.obj);
            } else if (90002 == msg.what) {
                reconcileSessions();
            } else if (90003 == msg.what) {
                cancelSession((String) msg.obj);
            } else if (90004 == msg.what) {
                resumeDownloads((long[]) msg.obj);
            } else if (90005 == msg.what) {
                pauseDownloads((long[]) msg.obj);
            }
        }

    }

    /**
     * Reads the system records, matches the sessions against them and then starts queued
     * downloads. It runs once, from the constructor's message 90000, and leaves the cursor open
     * for later reconciles.
     */
    private void syncDownloads() {
        DownloadManager.Query query = new DownloadManager.Query();
        // 31 is the sum of DownloadManager's five STATUS flags (1, 2, 4, 8, 16), so rows of every
        // status are read.
        query.setFilterByStatus(31);
        try {
            cursor = downloadManager.query(query);
        } catch (Exception e) {
            // On failure the cursor stays as it was; without it no record is known, so the active
            // sessions below are left as they are rather than taken for lost.
            Log.e("download", "Could not open database");
        }
        // Records are keyed by their downloadId string, the same String.valueOf form used for the
        // session ids in the lookups below.
        List<SystemDownloadInfo> downloads = buildRecords(cursor);
        Map<String, SystemDownloadInfo> downloadMap = new HashMap<String, SystemDownloadInfo>();
        for (SystemDownloadInfo info : downloads) {
            downloadMap.put(info.downloadId, info);
        }
        SystemDownloadInfo primaryDownload = null;
        SystemDownloadInfo patchDownload = null;
        for (OperationSession session : sessionStore.getSessionsByStatus(null)) {
            // Only states strictly between DownloadQueue and DownloadFail are checked against the
            // system records, once they were read; failed sessions are dropped in the else branch.
            if (cursor != null && SessionState.DownloadFail.ordinal() > session.getStatus().ordinal()
                    && SessionState.DownloadQueue.ordinal() < session.getStatus().ordinal()) { // only sessions between queued
                                                                                             // and failed are synced here
                primaryDownload = downloadMap.get(String.valueOf(session.getDownloadId()));
                patchDownload = null;
                if (session.needsPatch()) {
                    // A session that needs a patch but has no patch id yet is skipped: it is
                    // neither synced nor cancelled.
                    if (session.getPatchDownloadId() == -1) {
                        continue;
                    } else {
                        patchDownload = downloadMap.get(String.valueOf(session.getPatchDownloadId()));
                    }
                }
                // A missing main record, or a missing patch record when a patch is needed, means
                // the system download is gone, so the whole session is cancelled and its rows are
                // deleted.
                if (primaryDownload == null || primaryDownload != null && patchDownload == null && session.needsPatch()) {
                    cancelSession(session.getAppId());
                    continue;
                } else {
                    if (primaryDownload != null) {
                        if (patchDownload != null) {
                            // The combined status is the first of Fail, Downloading, Pause and
                            // Success that either record reports; for example, a successful main
                            // and a downloading patch give Downloading. If none of them matches,
                            // the main record's status stands.
                            if (patchDownload.status.ordinal() == SessionState.DownloadFail.ordinal()
                                    || primaryDownload.status.ordinal() == SessionState.DownloadFail.ordinal()) {
                                primaryDownload.status = SessionState.DownloadFail;
                            } else if (patchDownload.status.ordinal() == SessionState.Downloading.ordinal()
                                    || primaryDownload.status.ordinal() == SessionState.Downloading.ordinal()) {
                                primaryDownload.status = SessionState.Downloading;
                            } else if (patchDownload.status.ordinal() == SessionState.DownloadPause.ordinal()
                                    || primaryDownload.status.ordinal() == SessionState.DownloadPause.ordinal()) {
                                primaryDownload.status = SessionState.DownloadPause;
                            } else if (patchDownload.status.ordinal() == SessionState.DownloadSuccess.ordinal()
                                    || primaryDownload.status.ordinal() == SessionState.DownloadSuccess.ordinal()) {
                                primaryDownload.status = SessionState.DownloadSuccess;
                            }

                            // Bytes and totals are summed only when both records report sizes:
                            // main 40 of 100 plus patch 10 of 50 becomes 50 of 150.
                            if (primaryDownload.bytesSoFar >= 0 && patchDownload.bytesSoFar >= 0 && primaryDownload.totalSize > 0
                                    && patchDownload.totalSize > 0) {
                                primaryDownload.bytesSoFar += patchDownload.bytesSoFar;// calculate the progress
                                                                                       // synthetically
                                primaryDownload.totalSize += patchDownload.totalSize;

                            }
                        }

                        session.updateProgress(context, primaryDownload.reason, primaryDownload.bytesSoFar,
                                primaryDownload.totalSize, primaryDownload.status, primaryDownload.downloadId);

                    }
                    // With a patch, Success here means that neither record is failed, downloading
                    // or paused and at least one of them succeeded.
                    if (primaryDownload.status == SessionState.DownloadSuccess) {
                        sessionStore.requestInstallQueue(session);
                    }
                }
            } else if (session.getStatus().ordinal() == SessionState.DownloadFail.ordinal()) {
                try {
                    // remove the session
                    // remove the underlying download too

                    sessionStore.removeSession(session.getAppId());

                    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    if (manager != null) {
                        long primaryId = session.getDownloadId();
                        if (primaryId > -1) {

                            manager.remove(primaryId);
                        }

                        long patchId = session.getPatchDownloadId();
                        if (patchId > -1) {
                            manager.remove(patchId);
                        }
                    }
                } catch (Exception e) {
                }
            }

        }

        downloads.clear();
        downloadMap.clear();

        if (cursor != null) {
            // The observer is registered only after this first sync, so later changes to the
            // download records trigger reconcileSessions through message 90002. If the query
            // failed, nothing is registered and only refresh posts that message.
            cursor.registerContentObserver(observer);
        }
        startQueuedDownloads();
    }

    /**
     * Posts a reconcile just as a content change would, and merges with one that is already
     * pending.
     */
    void refresh() {
        observer.onChange(false);
    }

    /**
     * Add session into session list and if it is first time, send a message to start it
     */
    public OperationSession getOrCreateSession(String appId) {
        OperationSession session = sessionStore.getSession(appId);
        if (session == null) {
            session = new OperationSession(sessionStore, context, appId);
            sessionStore.putSession(session);
            // Only a new session is posted for startSession. It is stored first, so a second call
            // for the same app id before the message is handled returns the same object.
            handler.sendMessage(handler.obtainMessage(90001, session));
        }
        return session;
    }

    /**
     * Begins the session and starts queued downloads.
     */
    private void startSession(OperationSession session) {
        session.begin(context);

        // A free slot is filled right away from the queue, which may include this session.
        startQueuedDownloads();
    }

    /**
     * Saves the Downloading sessions whose main id equals the first id in the array, then has
     * FirstRunSetup resume all the given ids; a null or empty array does nothing. Only the first
     * id is matched against sessions.
     */
    private void resumeDownloads(long[] downloads) {
        if (downloads == null || downloads.length <= 0) {
            return;
        }
        OperationSession[] sessions = sessionStore.getSessionsByStatus(new SessionState[] { SessionState.Downloading });
        for (OperationSession session : sessions) {
            if (session.getDownloadId() == downloads[0]) {
                session.save(context);
            }
        }
        FirstRunSetup.resume(downloadManager, downloads);
    }

    /**
     * Updates the progress of active sessions from the system download records.
     */
    private void reconcileSessions() {
        // This reuses the cursor opened in syncDownloads; if that query failed, no record is known
        // and the sessions are left as they are.
        List<SystemDownloadInfo> downloads = buildRecords(cursor);
        Map<String, SystemDownloadInfo> downloadMap = new HashMap<String, SystemDownloadInfo>();
        for (SystemDownloadInfo info : downloads) {
            downloadMap.put(info.downloadId, info);
        }
        SystemDownloadInfo primaryDownload = null;
        SystemDownloadInfo patchDownload = null;
        // The range is taken by enum ordinal, from just after DownloadQueue up to and including
        // InstallQueue, so reordering SessionState changes which sessions are reconciled.
        OperationSession[] sessions = sessionStore.filterSessions(new DownloadSessionManager2.SessionFilter() {
            @Override
            public boolean accept(OperationSession session) {
                if (session.getStatus().ordinal() > SessionState.DownloadQueue.ordinal()
                        && session.getStatus().ordinal() <= SessionState.InstallQueue.ordinal()) {
                    return true;
                }
                return false;
            }
        });
        for (OperationSession session : sessions) {
            // Sessions whose main download was never enqueued (id -1) are skipped, and so is every
            // session when no cursor is open.
            if (cursor != null && session.getDownloadId() != -1) {
                primaryDownload = downloadMap.get(String.valueOf(session.getDownloadId()));
                patchDownload = null;
                if (session.needsPatch()) {
                    if (session.getPatchDownloadId() == -1) {
                        continue;
                    } else {
                        patchDownload = downloadMap.get(String.valueOf(session.getPatchDownloadId()));
                    }
                }
                if (primaryDownload == null || primaryDownload != null && patchDownload == null && session.needsPatch()) {
                    cancelSession(session.getAppId());
                    continue;
                } else {
                    long oldBytes;
                    long oldTotal;
                    // The main record's own bytes and total are kept before merging; below they
                    // show whether the main file was already complete.
                    oldBytes = primaryDownload.bytesSoFar;
                    oldTotal = primaryDownload.totalSize;

                    if (primaryDownload != null) {
                        if (patchDownload != null) {// has patch to download
                            if (patchDownload.status.ordinal() == SessionState.DownloadFail.ordinal()
                                    || primaryDownload.status.ordinal() == SessionState.DownloadFail.ordinal()) {
                                primaryDownload.status = SessionState.DownloadFail;
                            } else if (patchDownload.status.ordinal() == SessionState.Downloading.ordinal()
                                    || primaryDownload.status.ordinal() == SessionState.Downloading.ordinal()) {
                                primaryDownload.status = SessionState.Downloading;
                            } else if (patchDownload.status.ordinal() == SessionState.DownloadPause.ordinal()
                                    || primaryDownload.status.ordinal() == SessionState.DownloadPause.ordinal()) {
                                primaryDownload.status = SessionState.DownloadPause;
                            } else if (patchDownload.status.ordinal() == SessionState.DownloadSuccess.ordinal()
                                    || primaryDownload.status.ordinal() == SessionState.DownloadSuccess.ordinal()) {
                                // A session already in InstallQueue keeps that state, so a later
                                // reconcile doesn't move it back to DownloadSuccess and request
                                // the install queue again.
                                if (session.getStatus().ordinal() == SessionState.InstallQueue.ordinal()) {
                                    primaryDownload.status = SessionState.InstallQueue;
                                } else {
                                    primaryDownload.status = SessionState.DownloadSuccess;
                                }
                            }

                            if (primaryDownload.bytesSoFar >= 0 && patchDownload.bytesSoFar >= 0 && primaryDownload.totalSize > 0
                                    && patchDownload.totalSize > 0) {
                                // If the main record reports 0 bytes, the value kept from an
                                // earlier pass is used instead, so the combined progress doesn't
                                // jump backwards. lastBytes keeps that value for each session.
                                if (primaryDownload.bytesSoFar <= 0) {
                                    Long last = lastBytes.get(session.getAppId());
                                    // For example, with 80 kept from an earlier pass and the patch
                                    // at 30, a main record showing 0 is reported as 110.
                                    primaryDownload.bytesSoFar = (last == null ? 0 : last) + patchDownload.bytesSoFar;
                                } else {
                                    lastBytes.put(session.getAppId(), primaryDownload.bytesSoFar);
                                    primaryDownload.bytesSoFar += patchDownload.bytesSoFar;// calculate the progress
                                                                                           // synthetically
                                }
                                primaryDownload.totalSize += patchDownload.totalSize;

                            }
                        }
                        session.updateProgress(context, primaryDownload.reason, primaryDownload.bytesSoFar,
                                primaryDownload.totalSize, primaryDownload.status, primaryDownload.downloadId);
                        // When the main record was already complete, for example 100 of 100,
                        // progress is reported a second time with the patch's reason and status,
                        // so the session ends with the patch's state; the bytes and total stay
                        // combined.
                        if (patchDownload != null && oldBytes > 0 && oldBytes == oldTotal) {
                            session.updateProgress(context, patchDownload.reason, primaryDownload.bytesSoFar,
                                    primaryDownload.totalSize, patchDownload.status, primaryDownload.downloadId);
                        }
                    }
                    // Unlike syncDownloads, this checks the session's status after updateProgress,
                    // not the merged record's status.
                    if (session.getStatus() == SessionState.DownloadSuccess) {
                        sessionStore.requestInstallQueue(session);
                    }
                }

            }
        }

        downloads.clear();
        downloadMap.clear();

        // A cancelled session may have left a slot free, so the queue is checked again.
        startQueuedDownloads();
    }

    /**
     * Drops the session from the store, deletes its app_id rows from the download table, and
     * removes its main and patch system downloads; an unknown app id does nothing. The error code
     * records why: 50006 when it was downloading, 50005 for any other state ordered before
     * DownloadSuccess, and none for later states.
     */
    private void cancelSession(String appId) {
        OperationSession session = sessionStore.getSession(appId);
        if (null != session) {
            // set error code for cancel reason
            if (session.getStatus() == SessionState.Downloading) {
                session.setErrorCode(50006);
            } else if (session.getStatus().ordinal() < SessionState.DownloadSuccess.ordinal()) {
                session.setErrorCode(50005);
            }
            sessionStore.removeSession(appId);
            long primaryId = session.getDownloadId();
            // remove db
            context.getContentResolver().delete(DbUris.DownloadTable.uri, "app_id=?",
                    new String[] { String.valueOf(session.getAppId()) });
            // remove underlying downloads
            if (primaryId > -1) {
                downloadManager.remove(primaryId);
            }
            long patchId = session.getPatchDownloadId();
            if (patchId > -1) {
                downloadManager.remove(patchId);
            }
        }
    }

    /**
     * Matches resumeDownloads but for paused sessions: it saves the DownloadPause sessions whose
     * main id equals the first id, then has FirstRunSetup pause all the given ids; a null or empty
     * array does nothing.
     */
    private void pauseDownloads(long[] downloads) {
        if (downloads == null || downloads.length <= 0) {
            return;
        }
        OperationSession[] sessions = sessionStore.getSessionsByStatus(new SessionState[] { SessionState.DownloadPause });
        for (OperationSession session : sessions) {
            if (session.getDownloadId() == downloads[0]) {
                session.save(context);
                session.getDownloadId();
            }
            // checks whether the main download has completed while a patch download exists
            if ((session.getPatchDownloadId()) > 0) {
                List<SystemDownloadInfo> records = buildRecords(cursor);
                Map<String, SystemDownloadInfo> downloadMap = new HashMap<String, SystemDownloadInfo>();
                for (SystemDownloadInfo info : records) {
                    downloadMap.put(info.downloadId, info);
                }
                long oldBytes;
                long oldTotal;

                SystemDownloadInfo primaryDownload = downloadMap.get(String.valueOf(session.getDownloadId()));
                SystemDownloadInfo patchDownload = downloadMap.get(String.valueOf(session.getPatchDownloadId()));
                if (primaryDownload != null) {
                    oldBytes = primaryDownload.bytesSoFar;
                    oldTotal = primaryDownload.totalSize;
                    if (patchDownload != null && oldBytes > 0 && oldBytes == oldTotal) {
                        session.getPatchDownloadId();
                    }
                }
            }
        }
        FirstRunSetup.pause(downloadManager, downloads);
    }

    /**
     * start queued sessions while fewer than two sessions are downloading or paused
     */
    private void startQueuedDownloads() {

        // Downloading and paused sessions both take a slot; with two already taken, no queued
        // session starts.
        int totalCount = sessionStore.getSessionsByStatus(new SessionState[] { SessionState.Downloading, SessionState.DownloadPause }).length;
        // If the current total has reached the maximum, don't do anything
        if (totalCount < 2) {
            OperationSession[] queuedSessions = sessionStore.getSessionsByStatus(new SessionState[] { SessionState.DownloadQueue });
            ArrayList<OperationSession> sessions = new ArrayList<OperationSession>(queuedSessions.length);
            for (OperationSession session : queuedSessions) {
                // Queued sessions with order -1 are never started here.
                if (-1 != session.getQueueOrder()) {
                    sessions.add(session);
                }
            }
            Collections.sort(sessions, new Comparator<OperationSession>() {

                @Override
                public int compare(OperationSession lhs, OperationSession rhs) {
                    // Sorted by ascending queue order: orders 5, 2 and 9 start in the order 2, 5,
                    // 9.
                    return lhs.getQueueOrder() - rhs.getQueueOrder();
                }

            });
            for (OperationSession session : sessions) {
                GameInfo info = GameInfo.load(context, session.getAppId());
                // A game whose info can't be loaded is skipped and stays queued.
                if (null == info) {
                    continue;
                }
                String title = info.getDisplayName();
                // The APK and the data package are files on the game's CDN host.
                String url = UrlBuilder.buildUrl(info.getImageHost(), "download", null, null, info.getGameApk());
                if (url != null) {
                    url = url.trim();
                }
                long downloadId;
                long patchId = -1L;
                downloadId = enqueueDownload(session.getAppId(), url, title);
                // If the main enqueue fails, the loop stops, so this session and all later ones
                // stay queued in their order for the next pass.
                if (downloadId == -1L) {
                    break;
                }
                // check if this item is a patch update
                String patchUrl = UrlBuilder.buildUrl(info.getImageHost(), "download", null, null, info.getPatchUrl());
                // A non-empty patch url marks the session as needing a patch, and its data package
                // is enqueued under the game title plus the data-package string.
                if (patchUrl != null && !("").equals(patchUrl)) {
                    session.setNeedsPatch(true);
                    patchUrl = patchUrl.trim();
                    patchId = enqueueDownload(session.getAppId(), patchUrl, title + context.getString(R.string.data_package));
                    // If the patch enqueue fails, the main download already enqueued is removed
                    // again, and the session stays queued.
                    if (patchId == -1L) {
                        downloadManager.remove(downloadId);
                        break;
                    }
                }
                // The ids and the Downloading state are set only after every enqueue has
                // succeeded, then saved through the session; a session without a patch keeps patch
                // id -1.
                session.setDownloadId(downloadId);
                session.setPatchDownloadId(patchId);
                session.setStatus(SessionState.Downloading);

                session.save(context);
                // The count includes this session: with one active before, this start takes the
                // second slot and ends the loop.
                totalCount += 1;
                if (totalCount >= 2)
                    break;
            }
            sessions.clear();
        }
    }

}
