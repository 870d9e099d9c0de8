/*
 * Runs one session's install step and blocks the calling thread until it ends. A session that
 * needs its data package first moves to Unzipping and is extracted, stopping at InstallPause with
 * the extractor's code on failure. It then moves to Installing, listens for package-added
 * broadcasts and starts the install, silently through FirstRunSetup.installPackage when that is
 * allowed, or else through the system installer screen. The install observer or the matching
 * broadcast wakes the wait through the shared lock; with neither within ten minutes the session
 * stops with error 40008.
 */
package com.xiaomi.mibox.gamecenter.downloadmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

import unnamed.AppConstants;
import unnamed.FirstRunSetup;

/**
 * The install step of one session: unpacks its data package, installs its APK and waits for the
 * result, so the session comes back finished (Success) or stopped (InstallPause with its error).
 */
final class SessionSyncer {
    private Context context;
    private OperationSession session;
    // Stays at MIN_VALUE until the install is reported
    private int installResult = Integer.MIN_VALUE;
    /**
     * Guards installResult: the observer and the receiver set it and notify under this lock while
     * sync waits on it.
     */
    private final Object lock = new Object();

    SessionSyncer(Context context, OperationSession session) {
        this.context = context;
        this.session = session;
    }

    private class InstallObserver extends IPackageInstallObserver.Stub {
        @Override
        public void packageInstalled(String packageName, int returnCode) {
            // Any return code, failing or not, is taken as the result and ends the wait.
            reportResult(returnCode);
        }
    }

    /**
     * Tells of the package arriving when the system installer has it.
     */
    private class PackageAddedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches on the package name alone, so any arrival of that package, whoever installed
            // it, counts as a success.
            if (session.getPackageName().equals(intent.getData().getSchemeSpecificPart())) {
                reportResult(PackageManager.INSTALL_SUCCEEDED);
            }
        }
    }

    /**
     * notifyAll wakes sync's wait; the value set here is what sync reads once the lock is free
     * again.
     */
    private void reportResult(int result) {
        synchronized (lock) {
            installResult = result;
            lock.notifyAll();
        }
    }

    OperationSession sync() {
        if (session.needsPatch()) {
            session.setStatus(OperationSession.SessionState.Unzipping);
            session.save(context);
            // A non-zero code from the extractor becomes the session's error code and ends the
            // step before any install starts.
            int rc = DownloadExtractor.extractPackage(context, session);
            if (rc != 0) {
                session.setErrorCode(rc);
                session.setStatus(OperationSession.SessionState.InstallPause);
                return session;
            }
        }
        session.setStatus(OperationSession.SessionState.Installing);
        session.save(context);
        File apk = new File(DownloadExtractor.queryDownloadedPath(context, session.getDownloadId()));
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        PackageAddedReceiver receiver = new PackageAddedReceiver();
        // Registered before the install starts so that a quick arrival of the package is not
        // missed.
        context.registerReceiver(receiver, filter);
        // The install starts while the lock is held, so a result reported before wait begins
        // blocks in reportResult until wait releases the lock, and it is not lost.
        synchronized (lock) {
            // Installs as DownloadPlugActivity does: silently where allowed, else through the
            // system installer, whose result comes as the package's arrival.
            boolean silent = AppConstants.canInstallSilently;
            if (silent) {
                try {
                    // Throws SecurityException without INSTALL_PACKAGES; the catch then switches
                    // to the installer-screen path.
                    context.enforceCallingOrSelfPermission("android.permission.INSTALL_PACKAGES", null);
                    FirstRunSetup.installPackage(context.getPackageManager(), Uri.fromFile(apk), new InstallObserver(),
                            PackageManager.INSTALL_REPLACE_EXISTING, context.getPackageName());
                } catch (Throwable e) {
                    e.printStackTrace();
                    silent = false;
                }
            }
            if (!silent) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            try {
                // Skips waiting when a result has already arrived; otherwise the wait gives up
                // after 600000 ms, ten minutes, and an interrupt also ends it with whatever result
                // is set.
                if (installResult == Integer.MIN_VALUE) {
                    lock.wait(600000L);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Unregistered once the wait is over, whatever the result.
        context.unregisterReceiver(receiver);
        // Only INSTALL_SUCCEEDED counts as success; any other return code gives error 40006, and
        // no result at all gives 40008.
        if (installResult == PackageManager.INSTALL_SUCCEEDED) {
            session.setStatus(OperationSession.SessionState.Success);
        } else {
            // no result in time: the install was cancelled
            session.setErrorCode(installResult == Integer.MIN_VALUE ? 40008 : 40006);
            session.setStatus(OperationSession.SessionState.InstallPause);
        }
        return session;
    }
}
