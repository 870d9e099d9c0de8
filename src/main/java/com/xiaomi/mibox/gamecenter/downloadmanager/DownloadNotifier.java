package com.xiaomi.mibox.gamecenter.downloadmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.mitv.api.impl.widget.Toast;

/**
 * Tells the user why a download or an install stopped, with the reason text that
 * DownloadSessionManager2 holds for the session's code; toasts are shown on the given looper.
 */
final class DownloadNotifier extends Handler {
    private Context context;

    DownloadNotifier(Looper looper, Context context) {
        super(looper);
        this.context = context;
    }

    void notifyStatusChanged(OperationSession session, OperationSession.SessionState status) {
        if (status != OperationSession.SessionState.DownloadPause && status != OperationSession.SessionState.InstallPause) {
            return;
        }
        final String message = DownloadSessionManager2.getReasonMessage(session.getErrorCode());
        if (message != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, 0).show();
                }
            });
        }
    }
}
