package unnamed;

import android.app.ActivityThread;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's first-run step and its calls into the platform's installer, download manager and HID
 * profile.
 */
public final class FirstRunSetup {

    /**
     * Makes the directory that downloads go to.
     */
    public static void run() {
        CacheCleanupPolicy.prepare();
    }

    /**
     * Installs the APK at packageUri without asking the user, which needs the permission to install
     * packages. The observer hears the result on the main thread; the package name is not known
     * here, so it gets null.
     */
    public static void installPackage(PackageManager pm, Uri packageUri, final IPackageInstallObserver observer, int flags,
            String installerPackageName) throws IOException {
        final PackageInstaller installer = pm.getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.installFlags |= flags;
        params.setInstallerPackageName(installerPackageName);
        final int sessionId = installer.createSession(params);
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override
            public void onCreated(int id) {
            }

            @Override
            public void onBadgingChanged(int id) {
            }

            @Override
            public void onActiveChanged(int id, boolean active) {
            }

            @Override
            public void onProgressChanged(int id, float progress) {
            }

            @Override
            public void onFinished(int id, boolean success) {
                if (id != sessionId) {
                    return;
                }
                installer.unregisterSessionCallback(this);
                try {
                    observer.packageInstalled(null,
                            success ? PackageManager.INSTALL_SUCCEEDED : PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }, new Handler(Looper.getMainLooper()));
        PackageInstaller.Session session = installer.openSession(sessionId);
        InputStream in = new FileInputStream(packageUri.getPath());
        OutputStream out = session.openWrite("base.apk", 0, -1);
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        session.fsync(out);
        out.close();
        in.close();
        // The result comes to the callback above; the status intent that commit needs goes nowhere.
        session.commit(PendingIntent.getBroadcast(ActivityThread.currentApplication(), sessionId,
                new Intent("com.xiaomi.mibox.gamecenter.INSTALL_STATUS"), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        session.close();
    }

    public static void pause(DownloadManager downloadManager, long[] ids) {
        invoke(downloadManager, "pauseDownload", ids);
    }

    public static void resume(DownloadManager downloadManager, long[] ids) {
        invoke(downloadManager, "resumeDownload", ids);
    }

    /**
     * Pausing and resuming are calls of the ROM's download manager that the SDK's lacks; where they
     * are missing nothing happens.
     */
    private static void invoke(DownloadManager downloadManager, String name, long[] ids) {
        try {
            DownloadManager.class.getMethod(name, long[].class).invoke(downloadManager, (Object) ids);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isHidDevice(BluetoothInputDevice inputDevice, BluetoothDevice device) {
        return inputDevice.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED;
    }
}
