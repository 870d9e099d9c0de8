/*
 * Receives whether a gamepad was found among connected HID devices.
 */
package com.xiaomi.mibox.gamecenter.bluetooth;

/**
 * 连接结果回调
 */
public interface ConnectResultCallback {
    public void onConnectResult(boolean isSuccess);
}
