/*
 * Tests the gamepad-pairing dialog. setUp gives the app its usual start and registers a HID host
 * profile proxy on the shadow Bluetooth adapter. The first test acts as the radio: it broadcasts a
 * found, unbonded device and checks that discovery stopped. It then reports the device bonded and
 * expects the dialog to finish with RESULT_OK and the device in its result. The second test lets
 * time pass with nothing found and expects a cancel after fifteen seconds.
 */
package com.xiaomi.mibox.gamecenter.ui.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AddHandlerDialogTest {
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        CheckHandlerDialogTest.setUpApp();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Registers a HID host proxy on the shadow adapter, which the dialog can obtain when it
        // connects the bonded gamepad.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_HOST,
                new BluetoothInputDevice(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void findsBondsAndConnectsAGamepad() {
        AddHandlerDialog dialog = Robolectric.buildActivity(AddHandlerDialog.class).setup().get();
        // Discovery is already running once the dialog has been set up, with no further action
        // from the test.
        assertTrue(adapter.isDiscovering());

        // The radio finds an unbonded gamepad, then reports it bonded once the dialog asked to.
        BluetoothDevice gamepad = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(gamepad).setName("Pad");
        shadowOf(gamepad).setBluetoothClass(new BluetoothClass(0x0508));
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, gamepad);
        dialog.sendBroadcast(found);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog stops discovery as soon as it finds the device, before bonding starts.
        assertFalse(adapter.isDiscovering());
        // The bond state is set on the device before the broadcast, so a receiver that reads it
        // from the device sees the new value.
        shadowOf(gamepad).setBondState(BluetoothDevice.BOND_BONDED);
        Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bonded.putExtra(BluetoothDevice.EXTRA_DEVICE, gamepad);
        dialog.sendBroadcast(bonded);

        shadowOf(Looper.getMainLooper()).idle();
        // Runs posted work that is due within 3 s, such as a delayed finish after connecting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ShadowActivity shadow = shadowOf(dialog);
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(gamepad, shadow.getResultIntent().getParcelableExtra("bluetooth_device"));
    }

    @Test
    public void givesUpAfterFifteenSeconds() {
        AddHandlerDialog dialog = Robolectric.buildActivity(AddHandlerDialog.class).setup().get();
        // At 14 s the dialog is still open. One more second reaches the 15 s limit, after which it
        // finishes with RESULT_CANCELED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(dialog.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
    }
}
