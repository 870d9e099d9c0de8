/*
 * Static wrappers around the default BluetoothAdapter for discovery, bonding and HID connection.
 * Each method checks or cancels discovery before acting. The boolean results come straight from
 * the adapter or device calls, or are false when nothing was done.
 */
package com.xiaomi.mibox.gamecenter.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothInputDevice;

/**
 * 包含有关蓝牙的一些操作类
 */
public final class BluetoothHelper {

    /**
     * 停止蓝牙搜索
     */
    public static boolean stopDiscovery() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null != bluetoothAdapter && bluetoothAdapter.isDiscovering()) {
            return bluetoothAdapter.cancelDiscovery();
        } else {
            return false;
        }
    }

    @SuppressLint({"NewApi"})
    public static boolean pairDevice(BluetoothInputDevice inputDevice, BluetoothDevice device) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null != bluetoothAdapter && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // Discovery is cancelled first because an ongoing scan slows bonding; the result tells
        // whether the bond request was started.
        return device.createBond();
    }

    /**
     * 搜索蓝牙设备
     */
    public static boolean startDiscovery() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null != bluetoothAdapter && !bluetoothAdapter.isDiscovering()) {
            // Besides scanning, this makes the adapter visible and connectable to other devices
            // for 30000 ms (30 seconds).
            bluetoothAdapter.setDiscoverableTimeout(java.time.Duration.ofMillis(30000));
            bluetoothAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
            return bluetoothAdapter.startDiscovery();
        } else {
            return false;
        }
    }

    /**
     * 连接蓝牙设备
     */
    public static boolean connectDevice(BluetoothInputDevice inputDevice, BluetoothDevice device) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null != bluetoothAdapter && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // inputDevice must be a live HID_HOST proxy, such as the one BluetoothInputDetector
        // obtains; a null value throws here.
        return inputDevice.connect(device);
    }
}
