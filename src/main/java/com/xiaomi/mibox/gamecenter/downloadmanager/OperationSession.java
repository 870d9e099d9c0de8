package com.xiaomi.mibox.gamecenter.downloadmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.mibox.gamecenter.db.DbUris;
import com.xiaomi.mibox.gamecenter.model.GameInfo;

/**
 * One game's way from download to install, kept as a row of the download table. Every status
 * change goes through the store, which broadcasts it; a copy read from a parcel has no store.
 */
public class OperationSession implements Parcelable {

    /**
     * Callers compare ordinals, so the order is part of the meaning.
     */
    public enum SessionState {
        DownloadQueue, Downloading, DownloadPause, DownloadFail, DownloadSuccess, InstallQueue, Unzipping,
        Installing, InstallPause, InstallNext, Uninstall, Success, Remove
    }

    private DownloadSessionManager2 store;
    private String appId;
    private String packageName;
    private int versionCode;
    private SessionState status = SessionState.DownloadQueue;
    private long downloadId = -1;
    private long patchDownloadId = -1;
    private boolean needsPatch;
    // the system download's reason while downloading, the install error once installing
    private int errorCode;
    // -1 until the session has begun
    private int queueOrder = -1;
    private long downloadedBytes;
    private long totalBytes;
    private int unzipProgress;

    OperationSession(DownloadSessionManager2 store, Context context, String appId) {
        this.store = store;
        this.appId = appId;
        GameInfo game = GameInfo.load(context, appId);
        if (game != null) {
            packageName = game.getPackageName();
            versionCode = game.versionCode;
        }
    }

    /**
     * Reads a row of the download table in the order of DbColumns.downloadColumns.
     */
    OperationSession(DownloadSessionManager2 store, Cursor cursor) {
        this.store = store;
        appId = cursor.getString(1);
        packageName = cursor.getString(3);
        versionCode = cursor.getInt(4);
        status = SessionState.values()[cursor.getInt(5)];
        downloadId = cursor.getLong(6);
        patchDownloadId = cursor.getLong(7);
        needsPatch = patchDownloadId != -1;
        errorCode = cursor.getInt(8);
        queueOrder = cursor.getInt(9);
    }

    private OperationSession(Parcel in) {
        appId = in.readString();
        packageName = in.readString();
        versionCode = in.readInt();
        status = SessionState.values()[in.readInt()];
        downloadId = in.readLong();
        patchDownloadId = in.readLong();
        needsPatch = in.readInt() != 0;
        errorCode = in.readInt();
        queueOrder = in.readInt();
        downloadedBytes = in.readLong();
        totalBytes = in.readLong();
        unzipProgress = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(packageName);
        dest.writeInt(versionCode);
        dest.writeInt(status.ordinal());
        dest.writeLong(downloadId);
        dest.writeLong(patchDownloadId);
        dest.writeInt(needsPatch ? 1 : 0);
        dest.writeInt(errorCode);
        dest.writeInt(queueOrder);
        dest.writeLong(downloadedBytes);
        dest.writeLong(totalBytes);
        dest.writeInt(unzipProgress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OperationSession> CREATOR = new Creator<OperationSession>() {
        @Override
        public OperationSession createFromParcel(Parcel source) {
            return new OperationSession(source);
        }

        @Override
        public OperationSession[] newArray(int size) {
            return new OperationSession[size];
        }
    };

    /**
     * Takes the next place in the download queue and adds the session's row.
     */
    void begin(Context context) {
        queueOrder = (int) (System.currentTimeMillis() / 1000);
        context.getContentResolver().insert(DbUris.DownloadTable.uri, toContentValues());
    }

    /**
     * Writes the session's ids and status to its row.
     */
    void save(Context context) {
        context.getContentResolver().update(Uri.withAppendedPath(DbUris.DownloadTable.uri, appId), toContentValues(),
                null, null);
    }

    private ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("app_id", appId);
        values.put("package_name", packageName);
        values.put("version_code", versionCode);
        values.put("status", status.ordinal());
        values.put("download_id", downloadId);
        values.put("patch_download_id", patchDownloadId);
        values.put("error_code", errorCode);
        values.put("queue_order", queueOrder);
        return values;
    }

    /**
     * Takes the merged figures of the system download records; the row is written when the status
     * changes.
     */
    void updateProgress(Context context, int reason, long bytesSoFar, long totalSize, SessionState status,
            String systemDownloadId) {
        errorCode = reason;
        downloadedBytes = bytesSoFar;
        totalBytes = totalSize;
        boolean changed = this.status != status;
        setStatus(status);
        if (changed) {
            save(context);
        }
    }

    /**
     * The store sees the old status while it broadcasts the change.
     */
    void setStatus(SessionState status) {
        store.updateStatus(this, status);
        this.status = status;
    }

    public SessionState getStatus() {
        return status;
    }

    public String getAppId() {
        return appId;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public long getDownloadId() {
        return downloadId;
    }

    void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    /**
     * The data package's download, -1 when there is none.
     */
    public long getPatchDownloadId() {
        return patchDownloadId;
    }

    void setPatchDownloadId(long patchDownloadId) {
        this.patchDownloadId = patchDownloadId;
    }

    boolean needsPatch() {
        return needsPatch;
    }

    void setNeedsPatch(boolean needsPatch) {
        this.needsPatch = needsPatch;
    }

    void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    int getErrorCode() {
        return errorCode;
    }

    int getQueueOrder() {
        return queueOrder;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    void setUnzipProgress(int unzipProgress) {
        this.unzipProgress = unzipProgress;
    }

    public int getUnzipProgress() {
        return unzipProgress;
    }
}
