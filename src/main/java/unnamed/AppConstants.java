package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * Facts about this app and device, set once by init when the application starts.
 */
public class AppConstants {
    public static final String PLATFORM_ID = "1";
    public static final int sdkVersion = Build.VERSION.SDK_INT;
    public static final String DEVICE = Build.DEVICE;
    public static boolean SUPPORT_BLUETOOTH;
    public static boolean canInstallSilently;
    public static int versionCode;
    public static String VERSION_NAME;
    public static String IMEI;
    public static String CLIENT_ID;
    public static String MAC_WIFI;
    private static boolean firstRun;

    public static void init(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
            VERSION_NAME = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        CLIENT_ID = context.getPackageName();
        SUPPORT_BLUETOOTH = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
        // Silent installs need the system permission to install packages.
        canInstallSilently = context.checkCallingOrSelfPermission("android.permission.INSTALL_PACKAGES")
                == PackageManager.PERMISSION_GRANTED;
        IMEI = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi == null ? null : wifi.getConnectionInfo();
        MAC_WIFI = wifiInfo == null ? null : wifiInfo.getMacAddress();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        firstRun = sp.getBoolean("first_run", true);
        if (firstRun) {
            sp.edit().putBoolean("first_run", false).apply();
        }
    }

    /**
     * True only in the process that started the app for the first time after install.
     */
    public static boolean isFirstRun() {
        return firstRun;
    }

    /**
     * The download database gives the file path as "local_filename" before Android 7.
     */
    public static boolean useLocalFilenameColumn() {
        return sdkVersion < Build.VERSION_CODES.N;
    }

    /**
     * The system keeps a tenth of /data free for itself; where that tenth reaches the large
     * reserve (515899392 bytes), installs keep the large reserve free as well.
     */
    public static boolean reserveExtraSpace() {
        StatFs fs = new StatFs("/data");
        return (long) fs.getBlockCount() * fs.getBlockSize() / 10 >= 515899392L;
    }
}
