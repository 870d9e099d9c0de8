/*
 * Runs all session bookkeeping on one private background thread, driven by three message codes, so
 * the private methods below never run concurrently with each other. Code 10000, posted once at
 * construction, purges finished or already-installed sessions. Code 10001 promotes DownloadSuccess
 * sessions to InstallQueue. Both end by posting the highest-state eligible session as code 10002,
 * whose handler syncs it, purges it when it ends in Success, InstallPause or DownloadFail, and
 * posts 10001 again, so work cycles until nothing eligible remains.
 */
package com.xiaomi.mibox.gamecenter.downloadmanager;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.xiaomi.mibox.gamecenter.db.DbUris;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * 负责清理已经执行完的session，并将状态为DownloadSuccess的session加入安装队列
 */
final class SessionScheduler {
    /**
     * Each removal from this store below is preceded by deleting the matching DownloadTable row,
     * keeping memory and database in step.
     */
    private DownloadSessionManager2 sessionStore;
    private Context context;
    private MessageHandler handler;

    public SessionScheduler(Context context, DownloadSessionManager2 sessionStore) {
        this.sessionStore = sessionStore;
        this.context = context;
        // The thread must be started before getLooper is read, since an unstarted thread has no
        // looper; all messages then run here in posting order.
        final HandlerThread handlerThread = new HandlerThread("");
        handlerThread.start();
        handler = new MessageHandler(handlerThread.getLooper());
        // 10000: 清理已完成的session
        handler.sendEmptyMessage(10000);
    }

    /**
     * True only when the package is installed with a versionCode at or above the requested one; a
     * missing package makes getPackageInfo throw, which is caught and read as false. Example:
     * installed 12, required 10 gives true; installed 9 gives false.
     */
    private boolean isInstalledAtVersion(String packageName, int versionCode) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo != null && packageInfo.versionCode >= versionCode;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Removes sessions that finished successfully or whose package is already installed
     * at the required version, then dispatches the next session.
     */
    private void processFinishedDownloads() {
        // Only sessions whose state is declared after DownloadFail in the enum are examined, the
        // same filter dispatchNextSession uses.
        for (OperationSession session : sessionStore.filterSessions(new DownloadSessionManager2.SessionFilter() {
            @Override
            public boolean accept(OperationSession element) {
                return element.getStatus().ordinal() > OperationSession.SessionState.DownloadFail.ordinal();
            }
        })) {
            if (session.getStatus() == OperationSession.SessionState.Success) {
                // 删除session
                context.getContentResolver().delete(DbUris.DownloadTable.uri, "app_id=" + session.getAppId(),null);
                sessionStore.removeSession(session.getAppId());
            } else if (isInstalledAtVersion(session.getPackageName(), session.getVersionCode())) {
                // 已经安装过
                session.setStatus(OperationSession.SessionState.Success);
                session.save(context);
                // 删除session
                context.getContentResolver().delete(DbUris.DownloadTable.uri, "app_id=" + session.getAppId(),null);
                sessionStore.removeSession(session.getAppId());
            }
        }
        // Runs even when nothing was purged, so leftover work resumes right after startup.
        dispatchNextSession();
    }

    // 把之前状态是DownloadSuccess的session，现在变为InstallQueue，等待安装队列执行
    private void queueInstalls() {
        // Each session is saved as InstallQueue before dispatching, so the new state is seen by
        // the filter and sort in dispatchNextSession.
        for (OperationSession session : sessionStore.getSessionsByStatus(
                new OperationSession.SessionState[]{OperationSession.SessionState.DownloadSuccess})) {
            session.setStatus(OperationSession.SessionState.InstallQueue);
            session.save(context);
        }
        dispatchNextSession();
    }

    private void dispatchNextSession() {
        OperationSession[] allSessions = sessionStore.filterSessions(new DownloadSessionManager2.SessionFilter() {
            @Override
            public boolean accept(OperationSession element) {
                return element.getStatus().ordinal() > OperationSession.SessionState.DownloadFail.ordinal();
            }
        });

        // Returning here posts no 10002, which ends the 10001/10002 cycle.
        if (allSessions.length == 0) {
            return;
        }
        // Copy into ArrayList to make it sortable
        ArrayList<OperationSession> sortedSessions = new ArrayList<OperationSession>();
        for (OperationSession session : allSessions) {
            sortedSessions.add(session);
        }
        // Sort by session state, the larger the ordinal the earlier
        Collections.sort(sortedSessions, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareSessions((OperationSession) lhs, (OperationSession) rhs);
            }

            int compareSessions(OperationSession s1, OperationSession s2) {
                // Sort by state in descending order
                return s2.getStatus().ordinal() - s1.getStatus().ordinal();
            }
        });

        // 遍历排序后的session，移除暂停标记不为0的InstallPause状态
        Iterator<OperationSession> it = sortedSessions.iterator();
        while (it.hasNext()) {
            OperationSession session = it.next();
            // A paused install is skipped only while its error code is non-zero; a zero code keeps
            // it eligible.
            if (session.getStatus() == OperationSession.SessionState.InstallPause && session.getErrorCode() != 0) {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // sortedSessions.remove would raise inside this loop.
                it.remove();
            }
        }

        if (sortedSessions.size() == 0) {
            // No session to execute
            return;
        }
        // A queued 10001 can be dropped because handling the 10002 posted next sends its own 10001
        // afterwards, so the queue pass still happens.
        if (handler.hasMessages(10001)) {
            handler.removeMessages(10001);
        }
        // 10002: 处理排在最前的session
        handler.sendMessage(handler.obtainMessage(10002, sortedSessions.get(0)));
    }

    // 用于从外部触发安装队列处理
    void requestInstallQueue() {
        // Only posts the message; the work runs later on the handler thread, so callers on any
        // thread return at once.
        handler.sendEmptyMessage(10001);
    }

    class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (10000 == msg.what) {
                processFinishedDownloads();
            } else if (10001 == msg.what) {
                queueInstalls();
            } else if (10002 == msg.what) {
                // The branches below read the state of the session sync returns, not of msg.obj.
                OperationSession session = new SessionSyncer(context, ((OperationSession) msg.obj)).sync();
                // Success, InstallPause and DownloadFail get identical cleanup; any other state
                // leaves the session in the store for a later pass to pick again.
                if (session.getStatus() == OperationSession.SessionState.Success) {
                    // 删除session
                    context.getContentResolver().delete(DbUris.DownloadTable.uri, "app_id=" + session.getAppId(),null);
                    sessionStore.removeSession(session.getAppId());
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    // This return also skips the 10001 post at the end, so the cycle stops here.
                    if (downloadManager == null) {
                        return;
                    }
                    long firstDownloadId = session.getDownloadId();
                    // Only ids above -1 are passed to remove; the main and patch downloads are
                    // removed independently.
                    if (firstDownloadId > -1) {
                        downloadManager.remove(firstDownloadId);
                    }
                    long secondDownloadId = session.getPatchDownloadId();
                    if (secondDownloadId > -1) {
                        downloadManager.remove(secondDownloadId);
                    }
                } else if (session.getStatus() == OperationSession.SessionState.InstallPause || session.getStatus() == OperationSession.SessionState.DownloadFail) {
                    // 删除session
                    context.getContentResolver().delete(DbUris.DownloadTable.uri, "app_id=" + session.getAppId(),null);
                    sessionStore.removeSession(session.getAppId());
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    if (downloadManager == null) {
                        return;
                    }
                    long firstDownloadId = session.getDownloadId();
                    if (firstDownloadId > -1) {
                        downloadManager.remove(firstDownloadId);
                    }
                    long secondDownloadId = session.getPatchDownloadId();
                    if (secondDownloadId > -1) {
                        downloadManager.remove(secondDownloadId);
                    }
                }
                // Reached after every 10002 except the early returns, so queueInstalls runs again
                // and dispatches the next session.
                sendEmptyMessage(10001);
            }
        }
    }
}
