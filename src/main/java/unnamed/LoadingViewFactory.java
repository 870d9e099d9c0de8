package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.xiaomi.mibox.gamecenter.widget.EmptyLoadingView;

/**
 * Shared view helpers: the full-area loading view, the key bump played on a focused view, the
 * gamepad test for Bluetooth devices, and game launching.
 */
public class LoadingViewFactory {

    private static final String TAG = "LoadingViewFactory";

    /**
     * Adds a loading view that fills the parent, drawn over the views added before it. It starts
     * in the loading state.
     */
    public static EmptyLoadingView create(Context context, ViewGroup parent) {
        EmptyLoadingView loadingView = new EmptyLoadingView(context);
        parent.addView(loadingView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        return loadingView;
    }

    /**
     * keyCode -1 means focus could not move: the view shakes sideways. Any other key gives a short
     * pulse of the view that took the key.
     */
    public static void playKeyAnimation(View view, int keyCode) {
        if (view == null) {
            return;
        }
        Animation animation;
        if (keyCode == -1) {
            animation = new TranslateAnimation(0, 8, 0, 0);
            animation.setInterpolator(new CycleInterpolator(2));
            animation.setDuration(200);
        } else {
            animation = new ScaleAnimation(1f, 1.05f, 1f, 1.05f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setRepeatCount(1);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setDuration(100);
        }
        view.startAnimation(animation);
    }

    /**
     * True for a device whose Bluetooth class is a peripheral of the joystick or gamepad kind.
     */
    public static boolean isGamepad(BluetoothDevice device) {
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        if (bluetoothClass == null
                || bluetoothClass.getMajorDeviceClass() != BluetoothClass.Device.Major.PERIPHERAL) {
            return false;
        }
        // Peripheral minor class bits 2..5: 0x04 joystick, 0x08 gamepad.
        int kind = bluetoothClass.getDeviceClass() & 0x3C;
        return kind == 0x04 || kind == 0x08;
    }

    /**
     * True when an input device with this vendor and product id reports gamepad or joystick
     * input.
     */
    public static boolean isGamepad(int vid, int pid) {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice inputDevice = InputDevice.getDevice(id);
            if (inputDevice != null && inputDevice.getVendorId() == vid && inputDevice.getProductId() == pid) {
                int sources = inputDevice.getSources();
                if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                        || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts the game's launcher activity from the given activity. from names the calling page for
     * the log.
     */
    public static void launchGame(Activity activity, String packageName, String from) {
        launchApp(activity, packageName, from);
    }

    /**
     * Starts the app's launcher activity; outside an activity it opens in a new task. Nothing
     * happens when the package has no launcher activity.
     */
    public static void launchApp(Context context, String packageName, String from) {
        Intent intent = packageName == null ? null
                : context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Log.w(TAG, from + ": no launcher activity for " + packageName);
            return;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
