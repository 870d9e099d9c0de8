package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.Collection;

import com.xiaomi.mibox.gamecenter.log.GameLog;
import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mibox.gamecenter.model.GameVersion;

/**
 * Shared helpers: collections, the encodings of the cache files, file names, sizes, storage,
 * network and packages.
 */
public class CacheCleanupPolicy {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * XORs data with the key repeated; the same call restores the original.
     */
    public static byte[] crypt(byte[] data, byte[] key) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    /**
     * Encoding of the game table's data column: the UTF-8 bytes in Base64.
     */
    public static String encodeData(String data) {
        try {
            return Base64.encodeToString(data.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static String decode(String data) {
        try {
            return new String(Base64.decode(data, Base64.NO_WRAP), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * The MD5 of the url in hex, used as the name of the file that caches it.
     */
    public static String toFileName(String url) {
        return Md5Util.encode(url);
    }

    /**
     * Bytes in MB, written with the given format, e.g. "%.2f" gives "12.50MB".
     */
    public static String formatSize(long size, String format, Context context) {
        return String.format(context.getResources().getConfiguration().locale, format, size / 1024f / 1024f) + "MB";
    }

    public static String formatDownloadCount(Resources res, long count) {
        return NumberFormat.getInstance(res.getConfiguration().locale).format(count);
    }

    public static long getAvailableBytes(String path) {
        StatFs fs = new StatFs(path);
        return (long) fs.getAvailableBlocks() * fs.getBlockSize();
    }

    public static void handleInsufficientSpace(GameInfo game) {
        GameLog.error("CacheCleanupPolicy", "not enough space to unpack the data of " + game.getPackageName());
    }

    /**
     * A device that already holds a user id has registered and is not registered again.
     */
    public static boolean isForceClear(String userId) {
        return !TextUtils.isEmpty(userId);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Makes sure the public download directory exists.
     */
    public static void prepare() {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
    }

    /**
     * A download that could not be queued is worth another try when a stale file of that name was
     * in the way and is now deleted.
     */
    public static boolean isRetryable(String fileName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        return file.exists() && file.delete();
    }

    /**
     * Starts the app's launcher activity; a non-null target is passed on as the "target" extra.
     */
    public static void openApp(Context context, String packageName, String target) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return;
        }
        if (target != null) {
            intent.putExtra("target", target);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * There is something to clean when the cache directory holds files.
     */
    public static boolean shouldClean(Context context) {
        File dir = context.getCacheDir();
        String[] names = dir == null ? null : dir.list();
        return names != null && names.length > 0;
    }

    /**
     * The installed apps as the game list request names them: the package names and, in the same
     * order, their version codes, each joined with commas.
     */
    public static Pair<String, String> buildKeyPair(Collection<GameVersion> apps) {
        StringBuilder packages = new StringBuilder();
        StringBuilder keys = new StringBuilder();
        for (GameVersion app : apps) {
            if (packages.length() > 0) {
                packages.append(',');
                keys.append(',');
            }
            packages.append(app.packageName);
            keys.append(app.versionCode);
        }
        return new Pair<String, String>(packages.toString(), keys.toString());
    }
}
