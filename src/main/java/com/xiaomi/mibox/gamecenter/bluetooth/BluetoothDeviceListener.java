/*
 * Callback pair for a Bluetooth device being added or removed, each given that device.
 */
package com.xiaomi.mibox.gamecenter.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * 提供一个监听蓝牙设备链接和断开的监听
 */
public interface BluetoothDeviceListener {
    public void onDeviceAdded(BluetoothDevice device);

    public void onDeviceRemoved(BluetoothDevice device);
}
