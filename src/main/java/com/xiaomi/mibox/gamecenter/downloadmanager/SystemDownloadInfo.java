/*
 * Copies one DownloadManager query row, at the cursor's current position, into plain fields and
 * maps the system status to a session state.
 */
package com.xiaomi.mibox.gamecenter.downloadmanager;

import android.app.DownloadManager;
import android.database.Cursor;

final class SystemDownloadInfo {
    String downloadId;
    int reason;
    long bytesSoFar;
    long totalSize;
    OperationSession.SessionState status;
    public SystemDownloadInfo(final Cursor cursor) {
        // 匹配结果游标的字段
        final int idColumnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
        final int reasonColumnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
        final int bytesSoFarColumnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
        final int totalSizeColumnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
        final int statusColumnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);

        downloadId = cursor.getString(idColumnIndex);
        reason = cursor.getInt(reasonColumnIndex);
        bytesSoFar = cursor.getLong(bytesSoFarColumnIndex);
        totalSize = cursor.getLong(totalSizeColumnIndex);

        int sysStatus = cursor.getInt(statusColumnIndex);
        // The system reason code is shifted by 50000 whatever the status; for example
        // ERROR_INSUFFICIENT_SPACE (1006) is stored as 51006.
        reason += 50000;
        //设置状态
        switch (sysStatus) {
            // Pending and running both map to Downloading, so a queued download reports the same
            // as one in progress.
            case DownloadManager.STATUS_PENDING:
            case DownloadManager.STATUS_RUNNING:
                status = OperationSession.SessionState.Downloading;
                break;
            case DownloadManager.STATUS_PAUSED:
                status = OperationSession.SessionState.DownloadPause;
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                status = OperationSession.SessionState.DownloadSuccess;
                break;
            case DownloadManager.STATUS_FAILED:
                status = OperationSession.SessionState.DownloadFail;
                break;
        }
    }

    @Override
    public String toString() {
        return "SystemDownload: DownloadID:" + downloadId + "Status:" + status.toString();
    }

}
