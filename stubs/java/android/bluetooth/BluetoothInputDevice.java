// Stand-in for the ROM's hidden HID host profile proxy android.bluetooth.BluetoothInputDevice,
// which android-all lacks (its SDK successor is BluetoothHidHost). A run hands one out as the
// HID_HOST proxy of the adapter (Robolectric: shadowOf(adapter).setProfileProxy(HID_HOST, it))
// and fills the vendor/product ids of its devices with setHidIds.
package android.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BluetoothInputDevice implements BluetoothProfile {
    public static final String ACTION_CONNECTION_STATE_CHANGED =
            "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED";

    private final Context context;
    private final List<BluetoothDevice> connected = new ArrayList<>();
    private final Map<BluetoothDevice, int[]> hidIds = new HashMap<>();

    public BluetoothInputDevice(Context context) {
        this.context = context;
    }

    public void setHidIds(BluetoothDevice device, int vid, int pid) {
        hidIds.put(device, new int[] {vid, pid});
    }

    /** Connects the device and broadcasts the state change, as the platform does. */
    public boolean connect(BluetoothDevice device) {
        if (connected.contains(device)) {
            return false;
        }
        connected.add(device);
        Intent intent = new Intent(ACTION_CONNECTION_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_PREVIOUS_STATE, STATE_DISCONNECTED);
        intent.putExtra(EXTRA_STATE, STATE_CONNECTED);
        context.sendBroadcast(intent);
        return true;
    }

    public int getHidVid(BluetoothDevice device) {
        return hidIds.get(device)[0];
    }

    public int getHidPid(BluetoothDevice device) {
        return hidIds.get(device)[1];
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        return new ArrayList<>(connected);
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        List<BluetoothDevice> devices = new ArrayList<>();
        for (int state : states) {
            if (state == STATE_CONNECTED) {
                devices.addAll(connected);
            }
        }
        return devices;
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        return connected.contains(device) ? STATE_CONNECTED : STATE_DISCONNECTED;
    }

    @Override
    public void onServiceConnected(IBinder service) {
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }
}
