/*
 * Checks how BluetoothInputDetector reports HID gamepads to the callback it is built with. Each
 * test connects devices through hid, which is registered as the default adapter's HID_HOST proxy.
 * It then builds a detector and compares the callback calls gathered in results with the expected
 * sequence. A keyboard is connected in every test, so the detector has to pick a gamepad out from
 * among the HID devices, either by its Bluetooth class or by vendor and product ids that match a
 * device listed by the InputManager shadow.
 */
package com.xiaomi.mibox.gamecenter.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothInputDetectorTest {
    private Context context;
    private BluetoothInputDevice hid;
    /**
     * Holds the callback arguments in call order: Booleans from connect results, or addresses and
     * the "end" marker from a scan.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        hid = new BluetoothInputDevice(context);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HID_HOST, hid);
    }

    private ConnectResultCallback connectResult() {
        return new ConnectResultCallback() {
            public void onConnectResult(boolean isSuccess) {
                results.add(isSuccess);
            }
        };
    }

    private void connectKeyboard() {
        BluetoothDevice keyboard = BluetoothReceiverTest.device("00:11:22:33:44:66", 0x0540);
        hid.connect(keyboard);
        // Ids 0x046d and 0xc31c match no input device added in these tests, so neither its class
        // nor its ids make the keyboard a gamepad.
        hid.setHidIds(keyboard, 0x046d, 0xc31c);
    }

    @Test
    public void findsAGamepadByItsIdsBeforeOpen() {
        // A HID device of no gamepad class, whose ids are those of a gamepad the system has.
        shadowOf(context.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
                .setId(7).setVendorId(0x2717).setProductId(0x3144).setSources(InputDevice.SOURCE_GAMEPAD).build());
        connectKeyboard();
        // Built without device(), so no Bluetooth class is set; only its ids, equal to input
        // device 7's, can mark it as a gamepad.
        BluetoothDevice pad = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        hid.connect(pad);
        hid.setHidIds(pad, 0x2717, 0x3144);
        new BluetoothInputDetector(context, connectResult());
        // A single true, and it is read with no looper run after construction.
        assertEquals(List.of(true), results);
    }

    @Test
    public void countsTheConnectedGamepads() {
        connectKeyboard();
        // No HID ids are set for this device, so its class alone has to identify it.
        hid.connect(BluetoothReceiverTest.device("00:11:22:33:44:55", 0x0508));
        new BluetoothInputDetector(context, new DeviceScanCallback() {
            public void onDeviceFound(String address) {
                results.add(address);
            }

            public void onNoDeviceFound() {
                results.add("end");
            }
        });
        // The keyboard's address is left out, and onNoDeviceFound still comes after the found
        // address.
        assertEquals(List.of("00:11:22:33:44:55", "end"), results);
    }

    @Test
    public void reportsNoneWhenNoGamepadIsConnected() {
        connectKeyboard();
        new BluetoothInputDetector(context, connectResult());
        // With only the keyboard connected, the connect callback gets one false.
        assertEquals(List.of(false), results);
    }
}
