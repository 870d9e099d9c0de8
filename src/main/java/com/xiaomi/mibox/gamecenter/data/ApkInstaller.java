/*
 * Downloads an apk over HTTP into the app's cache directory and installs it. It either calls the
 * package manager with an observer that reports back, or hands the file to the system installer.
 * In the first path, downloadAndInstall blocks on lock until InstallObserver.packageInstalled
 * stores the result, deletes the file and calls notifyAll, or until ten minutes pass.
 * installResult and lock are shared between the calling thread and that callback.
 */
package com.xiaomi.mibox.gamecenter.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import unnamed.AppConstants;
import unnamed.CacheCleanupPolicy;
import unnamed.FirstRunSetup;

public final class ApkInstaller {
  // Stays at MIN_VALUE until the install observer reports a result
  private int installResult = Integer.MIN_VALUE;
  /**
   * The observer writes installResult before it takes this monitor, so the woken caller reads the
   * new value.
   */
  private Object lock = new Object();

  /**
   * Keeps the downloaded file so it can be removed once the package manager has reported a result.
   */
  private class InstallObserver extends IPackageInstallObserver.Stub {
    private File apkFile;

    public InstallObserver(File apkFile) {
      super();
      this.apkFile = apkFile;
    }

    @Override
    public void packageInstalled(String packageName, int result) {
      installResult = result;
      if (apkFile != null) {
        // The file is deleted whatever the result code, so a failed install leaves no apk in the
        // cache.
        apkFile.delete();
      }
      synchronized (lock) {
        lock.notifyAll();
      }
    }
  }

  /**
   * Downloads the apk and installs it. Returns the install result, or an error code:
   * 1001 no context, 1002 empty url, 1003 no file name, 1004 HTTP or download error, 1005 install call failed.
   * Where silent installs are not allowed the system installer is started and the result stays unknown.
   */
  public int downloadAndInstall(Context context, String url) {
    if (context == null) {
      return 1001;
    }
    if (TextUtils.isEmpty(url)) {
      return 1002;
    }
    // If no name can be derived from the url, no cache file can be built, and the method returns
    // 1003.
    String fileName = CacheCleanupPolicy.toFileName(url);
    if (TextUtils.isEmpty(fileName)) {
      return 1003;
    }
    File file = new File(context.getCacheDir(), fileName + ".apk");
    AndroidHttpClient client = AndroidHttpClient.newInstance("");
    FileOutputStream fos = null;
    try {
      HttpGet get = new HttpGet(url);
      HttpResponse response = client.execute(get);
      // Any status other than 200 returns 1004 before the output file is opened.
      if (response.getStatusLine().getStatusCode() != 200) {
        return 1004;
      }
      InputStream in = response.getEntity().getContent();
      fos = new FileOutputStream(file);
      byte[] buf = new byte[128];
      int len = -1;
      while ((len = in.read(buf)) != -1) {
        fos.write(buf, 0, len);
      }
      in.close();
      fos.close();
    } catch (Exception e) {
      e.printStackTrace();
      // A partly written file is removed so that it is never passed to the installer.
      file.delete();
      return 1004;
    } finally {
      try {
        // the response's stream goes with the client
        if (fos != null) {
          fos.close();
        }
        client.close();
      } catch (Exception e) {
      }
    }
    Uri uri = Uri.fromFile(file);
    if (AppConstants.canInstallSilently) {
      try {
        // Mode 644 lets the package manager read a file that sits in the app's private cache
        // directory. A failure here is ignored, and the install is still tried.
        Process process = Runtime.getRuntime().exec(
            "chmod 644 " + file.getAbsolutePath());
        process.waitFor();
      } catch (Exception e) {
      }
      try {
        // Throws SecurityException when neither the caller nor this app holds INSTALL_PACKAGES.
        // That exception, like any failure of the install call, returns 1005.
        context.enforceCallingOrSelfPermission(
            "android.permission.INSTALL_PACKAGES", null);
        FirstRunSetup.installPackage(context.getPackageManager(), uri,
            new InstallObserver(file),
            PackageManager.INSTALL_REPLACE_EXISTING, context.getPackageName());
      } catch (Throwable e) {
        e.printStackTrace();
        return 1005;
      }
      synchronized (lock) {
        try {
          // Checking under the lock covers an observer that already ran before this point.
          // Otherwise the wait ends on notifyAll, on interruption or after 600000 ms, and
          // installResult can still be MIN_VALUE.
          if (installResult == Integer.MIN_VALUE) {
            lock.wait(600000L);
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    } else {
      // as DownloadPlugActivity does: the system installer asks the user
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, "application/vnd.android.package-archive");
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // NEW_TASK is set because the context passed in may not be an Activity.
      context.startActivity(intent);
    }

    return installResult;
  }

}
