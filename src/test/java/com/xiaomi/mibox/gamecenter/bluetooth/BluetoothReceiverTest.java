/*
 * Supplies device(), which the Bluetooth tests share to make a remote device of a given Bluetooth
 * class. It also checks that BluetoothReceiver, registered for HID connection-state broadcasts,
 * passes the gamepad's connect and disconnect to its listener and not the keyboard's connect. The
 * listener keeps a list of connected addresses, so the list after each broadcast shows which
 * listener calls were made.
 */
package com.xiaomi.mibox.gamecenter.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReceiverTest {

    /**
     * Package-private so that BluetoothInputDetectorTest can build its devices with it; the class
     * is set on the device's shadow.
     */
    static BluetoothDevice device(String address, int bluetoothClass) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setBluetoothClass(new BluetoothClass(bluetoothClass));
        return device;
    }

    @Test
    public void followsGamepadConnectAndDisconnect() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> connected = new ArrayList<>();
        context.registerReceiver(new BluetoothReceiver(new BluetoothDeviceListener() {
            public void onDeviceAdded(BluetoothDevice device) {
                connected.add(device.getAddress());
            }

            public void onDeviceRemoved(BluetoothDevice device) {
                connected.remove(device.getAddress());
            }
        }), new IntentFilter(BluetoothInputDevice.ACTION_CONNECTION_STATE_CHANGED));
        // Not registered as a profile proxy here; its connect() alone has to raise the broadcasts
        // the receiver handles, since none are sent by hand before the first assertion.
        BluetoothInputDevice hid = new BluetoothInputDevice(context);
        BluetoothDevice gamepad = device("00:11:22:33:44:55", 0x0508);
        hid.connect(gamepad);
        hid.connect(device("00:11:22:33:44:66", 0x0540)); // a keyboard
        // Delivers the pending broadcasts before the list is read.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("00:11:22:33:44:55"), connected);

        // The disconnect is broadcast by hand, with the device and STATE_DISCONNECTED as extras.
        Intent disconnect = new Intent(BluetoothInputDevice.ACTION_CONNECTION_STATE_CHANGED);
        disconnect.putExtra(BluetoothDevice.EXTRA_DEVICE, gamepad);
        disconnect.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        context.sendBroadcast(disconnect);
        ShadowLooper.idleMainLooper();
        assertEquals(0, connected.size());
    }
}
