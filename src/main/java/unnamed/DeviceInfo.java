package unnamed;

import android.os.Build;

/**
 * The device description sent as "ua" when the device registers.
 */
public class DeviceInfo {
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.DEVICE + "; Android " + Build.VERSION.RELEASE;
    }
}
