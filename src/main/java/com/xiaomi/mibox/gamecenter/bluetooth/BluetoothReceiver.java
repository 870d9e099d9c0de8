/*
 * Turns input-device connection broadcasts into listener calls for gamepads only: a connected
 * gamepad is reported as added and a disconnected one as removed, while other devices and other
 * states produce no call.
 */
package com.xiaomi.mibox.gamecenter.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.LoadingViewFactory;

/**
 * 监听输入设备的连接状态，手柄连上或断开时通知 BluetoothDeviceListener
 */
public class BluetoothReceiver extends BroadcastReceiver {
    private BluetoothDeviceListener listener;

    public BluetoothReceiver(BluetoothDeviceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action reaching this receiver is ignored.
        if (!BluetoothInputDevice.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // A broadcast without a device, or a device that LoadingViewFactory.isGamepad rejects,
        // produces no call.
        if (device == null || !LoadingViewFactory.isGamepad(device)) {
            return;
        }
        // A missing state counts as disconnected, so such a broadcast reports the gamepad removed;
        // connecting and disconnecting states fall to default and are dropped.
        switch (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)) {
            case BluetoothProfile.STATE_CONNECTED:
                listener.onDeviceAdded(device);
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                listener.onDeviceRemoved(device);
                break;
            default:
                break;
        }
    }
}
