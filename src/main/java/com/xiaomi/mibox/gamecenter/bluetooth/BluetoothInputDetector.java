/*
 * Asks the system for the HID_HOST profile proxy and checks whether a gamepad is among the
 * connected HID devices. The constructor chosen decides the mode: the DeviceScanCallback one
 * reports each gamepad address, and the ConnectResultCallback one reports a single true or false.
 * Both register an anonymous ServiceListener whose onServiceConnected runs later, once the proxy
 * is ready. It stores the proxy in inputDevice, scans getConnectedDevices and then closes the
 * proxy. A device counts as a gamepad if LoadingViewFactory.isGamepad accepts it directly, or if
 * FirstRunSetup.isHidDevice accepts it and its HID vendor and product IDs pass
 * LoadingViewFactory.isGamepad.
 */
package com.xiaomi.mibox.gamecenter.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.List;

import unnamed.FirstRunSetup;
import unnamed.LoadingViewFactory;

/**
 * BluetoothInput 连接测试
 */
public class BluetoothInputDetector {
    /**
     * Set only by the scan constructor and null in connect mode, hence the null checks before each
     * call.
     */
    private DeviceScanCallback callback;
    /**
     * Set only by the connect constructor; null in scan mode.
     */
    private ConnectResultCallback resultCallback;
    /**
     * Profile proxy from the latest onServiceConnected; cleared when the HID_HOST service
     * disconnects.
     */
    private BluetoothInputDevice inputDevice;
    /**
     * Default adapter captured in the constructor and used later to close the proxy. If it is
     * null, no proxy is requested and no callback ever fires.
     */
    private BluetoothAdapter adapter;
    private BluetoothProfile.ServiceListener deviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Locks the listener object itself, which serializes this listener's connect and
            // disconnect callbacks.
            synchronized (this) {
                switch (profile) {
                    case BluetoothProfile.HID_HOST:
                        if (proxy instanceof BluetoothInputDevice) {
                            inputDevice = (BluetoothInputDevice) proxy;
                        }

                        // With no proxy there is no device list, so the scan ends here.
                        if (null == inputDevice) {
                            return;
                        }
                        List<BluetoothDevice> devices = inputDevice.getConnectedDevices();
                        if (null != devices) {
                            for (BluetoothDevice device : devices) {
                                if (LoadingViewFactory.isGamepad(device)) {
                                    if (null != callback) {
                                        callback.onDeviceFound(device.getAddress());
                                    }
                                    // Skipping the ID check means a device matched by
                                    // isGamepad(device) is reported only once.
                                    continue;
                                }
                                if (FirstRunSetup.isHidDevice(inputDevice, device)) {
                                    // Failures from getHidVid or getHidPid are swallowed, so that
                                    // device goes unreported and the loop carries on.
                                    try {
                                        if (LoadingViewFactory.isGamepad(inputDevice.getHidVid(device), inputDevice.getHidPid(device))) {
                                            if (null != callback) {
                                                callback.onDeviceFound(device.getAddress());
                                            }
                                        }
                                    } catch (Exception e) {
                                        // do nothing.
                                    }
                                }
                            }
                        }
                        // The proxy is only needed for this one scan, so it is released once the
                        // list has been walked.
                        adapter.closeProfileProxy(BluetoothProfile.HID_HOST, proxy);
                        if (null != callback) {
                            callback.onNoDeviceFound();
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            synchronized (this) {
                switch (profile) {
                    case BluetoothProfile.HID_HOST:
                        inputDevice = null;
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private BluetoothProfile.ServiceListener connectListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            synchronized (this) {
                switch (profile) {
                    case BluetoothProfile.HID_HOST:
                        if (proxy instanceof BluetoothInputDevice) {
                            inputDevice = (BluetoothInputDevice) proxy;
                        }
                        // A HID proxy is required; the scan below stops at the first gamepad.
                        if (null != inputDevice) {
                            List<BluetoothDevice> devices = inputDevice.getConnectedDevices();
                            if (null != devices) {
                                for (BluetoothDevice device : devices) {
                                    if (LoadingViewFactory.isGamepad(device)) {
                                        // The first gamepad wins: the proxy is closed and success
                                        // is reported once, then the method returns before any
                                        // later device is looked at.
                                        adapter.closeProfileProxy(BluetoothProfile.HID_HOST, proxy);
                                        if (null != resultCallback) {
                                            resultCallback.onConnectResult(true);
                                        }
                                        return;
                                    }
                                    if (FirstRunSetup.isHidDevice(inputDevice, device)) {
                                        try {
                                            if (LoadingViewFactory.isGamepad(inputDevice.getHidVid(device), inputDevice.getHidPid(device))) {
                                                adapter.closeProfileProxy(BluetoothProfile.HID_HOST, proxy);
                                                if (null != resultCallback) {
                                                    resultCallback.onConnectResult(true);
                                                }
                                                return;
                                            }
                                        } catch (Exception e) {
                                            // do nothing.
                                        }
                                    }
                                }
                            }
                            // Reached only when no connected device passed either gamepad check,
                            // for example with an empty or null device list.
                            adapter.closeProfileProxy(BluetoothProfile.HID_HOST, proxy);
                            if (null != resultCallback) {
                                resultCallback.onConnectResult(false);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            synchronized (this) {
                switch (profile) {
                    case BluetoothProfile.HID_HOST:
                        inputDevice = null;
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Scan mode turns Bluetooth on if it is off, then requests the HID_HOST proxy, whose arrival
     * drives deviceListener.
     */
    public BluetoothInputDetector(Context context, DeviceScanCallback callback) {
        this.callback = callback;

        adapter = BluetoothAdapter.getDefaultAdapter();
        if (null != adapter) {
            if (!adapter.isEnabled()) {
                adapter.enable();
            }
            adapter.getProfileProxy(context, deviceListener, BluetoothProfile.HID_HOST);
        }
    }

    /**
     * Connect mode uses the same setup, but the proxy goes to connectListener, which reports
     * through resultCallback.
     */
    public BluetoothInputDetector(Context context, ConnectResultCallback callback) {
        this.resultCallback = callback;

        adapter = BluetoothAdapter.getDefaultAdapter();
        if (null != adapter) {
            if (!adapter.isEnabled()) {
                adapter.enable();
            }
            adapter.getProfileProxy(context, connectListener, BluetoothProfile.HID_HOST);
        }
    }
}
