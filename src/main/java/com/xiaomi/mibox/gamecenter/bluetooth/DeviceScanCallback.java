/*
 * Receives each found gamepad address, and onNoDeviceFound after the scan.
 */
package com.xiaomi.mibox.gamecenter.bluetooth;

/**
 * 扫描回调
 */
public interface DeviceScanCallback {
    public void onDeviceFound(String address);

    public void onNoDeviceFound();
}
