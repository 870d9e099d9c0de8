/*
 * Runs a dialog-sized activity that searches for a Bluetooth gamepad, pairs and connects it, and
 * returns it to the caller as the "bluetooth_device" result extra. onCreate builds the views,
 * turns the adapter on if it is off, asks for the HID host profile proxy and registers a broadcast
 * receiver. Discovery starts only once that proxy arrives, together with a spinning icon and a 15
 * s timeout. From then on the receiver drives the flow: a found gamepad cancels discovery and the
 * timeout, and is then paired or connected depending on its bond state; a finished bond leads to a
 * connect; a reported connection shows success and schedules the result.
 */
package com.xiaomi.mibox.gamecenter.ui.operator;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothProfile.ServiceListener;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mibox.gamecenter.AppHandler;
import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.bluetooth.BluetoothHelper;
import com.xiaomi.mibox.gamecenter.ui.QBaseActivity;

import unnamed.LoadingViewFactory;

public class AddHandlerDialog extends QBaseActivity {
	private RelativeLayout dialogLayout;
	private Animation rotateAnimation;
	private ImageView loadingIcon;
	private ImageView successIcon;
	private ImageView searchIcon;
	private TextView hintText;
	private TextView searchingText;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothStateReceiver stateReceiver;
	/**
	 * HID host proxy set by profileListener; it is null until the proxy connects and again after
	 * it disconnects, and it is what every pair and connect call receives.
	 */
	private BluetoothInputDevice inputProfile;
	/**
	 * The connected gamepad, set just before returnResultTask is scheduled so the result carries
	 * it.
	 */
	private BluetoothDevice foundDevice;
	private Handler uiHandler = new Handler();
	/**
	 * Set once a gamepad reports connected; after that onKeyDown swallows the confirm keys.
	 */
	private boolean deviceConnected = false;

	/**
	 * Returns foundDevice under the "bluetooth_device" extra with RESULT_OK and closes the dialog.
	 */
	private Runnable returnResultTask = new Runnable() {
		@Override
		public void run() {
			// Runs 3 s after a gamepad connects, so the success icon and text stay visible before
			// the dialog closes. It is posted on AppHandler's handler, not uiHandler, so removing
			// callbacks from uiHandler does not cancel it.
			Intent resultData = new Intent();
			resultData.putExtra("bluetooth_device", foundDevice);
			setResult(RESULT_OK, resultData);
			finish();
		}
	};

	// discovery timeout task
	private Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			// Fires unless a found gamepad removed it first; the dialog closes without setResult,
			// so the caller gets the default RESULT_CANCELED.
			BluetoothHelper.stopDiscovery();
			finish();
		}
	};
	
	/**
	 * Receives the proxy requested in onCreate. Both callbacks lock this listener object, so
	 * setting and clearing inputProfile do not interleave.
	 */
	private ServiceListener profileListener = new ServiceListener() {
		@SuppressLint("InlinedApi")
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			synchronized (this) {
				switch (profile) {
				case BluetoothProfile.HID_HOST:
					// A proxy that arrives after the dialog was closed is only closed again.
					if (isDestroyed()) {
						bluetoothAdapter.closeProfileProxy(BluetoothProfile.HID_HOST, proxy);
					} else if (proxy instanceof BluetoothInputDevice) {
						// Discovery and the timeout start only here, so nothing is searched for
						// until a proxy is held for the later pair and connect calls.
						inputProfile = (BluetoothInputDevice) proxy;
						BluetoothHelper.startDiscovery();
						viewStartAnimation(loadingIcon);
						// 15 * 1000 = 15000 ms before timeoutTask stops discovery and closes the
						// dialog.
						uiHandler.postDelayed(timeoutTask, 15 * 1000);
					}
					break;
				}
			}
		}

		@SuppressLint("InlinedApi")
		@Override
		public void onServiceDisconnected(int profile) {
			synchronized (this) {
				switch (profile) {
				case BluetoothProfile.HID_HOST:
					// Pair or connect calls made after this receive a null proxy.
					inputProfile = null;
					break;
				}
			}
		}
	};

	// Here we listen to bluetooth state of input devices
	@SuppressLint("InlinedApi")
	private class BluetoothStateReceiver extends BroadcastReceiver {
		/**
		 * Intents with no device extra are dropped before any action is checked.
		 */
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			final String action = intent.getAction();
			final BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device == null) {
				return;
			}

			if (BluetoothInputDevice.ACTION_CONNECTION_STATE_CHANGED
					.equals(action)) {
				// A missing state defaults to STATE_DISCONNECTED, which no case handles, so only a
				// gamepad reaching STATE_CONNECTED has any effect.
				switch (intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
						BluetoothProfile.STATE_DISCONNECTED)) {
				case BluetoothProfile.STATE_CONNECTED:
					if (LoadingViewFactory.isGamepad(device)) {
						// View updates are posted to uiHandler, which is bound to the thread that
						// constructed the activity.
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								viewStopAnimation(loadingIcon);
								loadingIcon.setVisibility(View.GONE);
								successIcon.setVisibility(View.VISIBLE);
								searchingText
										.setText(R.string.add_handler_small_hint_success);
							}
						});
						// foundDevice and deviceConnected are set before the delayed task is
						// posted, so the task reads this device.
						foundDevice = device;
						deviceConnected = true;
						// 3 * 1000 = 3000 ms of success display before the result is returned.
						AppHandler.getInstance().postDelayed(returnResultTask, 3 * 1000);
					}
					break;
				}
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Unnamed devices are skipped as well, since the hint text shows the device name.
				if (device.getName() == null
						|| !LoadingViewFactory.isGamepad(device)) {
					return;
				}
				// Discovery stops at the first named gamepad found. Removing timeoutTask keeps the
				// dialog open while pairing and connecting go on.
				if (bluetoothAdapter.isDiscovering()) {
					bluetoothAdapter.cancelDiscovery();
				}
				uiHandler.removeCallbacks(timeoutTask);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						hintText.setText(getString(
								R.string.add_handler_hint_searched,
								device.getName()));
						searchingText
								.setText(R.string.add_handler_small_hint_matching);
					}
				});
				// An unbonded gamepad is paired here and connected later, when
				// ACTION_BOND_STATE_CHANGED reports BOND_BONDED; an already bonded one is
				// connected straight away. A device still in BOND_BONDING gets neither call.
				int bondState = device.getBondState();
				if (BluetoothDevice.BOND_NONE == bondState) {
					BluetoothHelper.pairDevice(inputProfile, device);
				} else if (BluetoothDevice.BOND_BONDED == bondState) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							searchingText
									.setText(R.string.add_handler_small_hint_match);
						}
					});
					BluetoothHelper.connectDevice(inputProfile, device);
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
					.equals(action)) {
				// Only a gamepad reaching BOND_BONDED matters here; this finishes the
				// pair-then-connect path begun in the ACTION_FOUND branch.
				switch (device.getBondState()) {
				case BluetoothDevice.BOND_BONDED:
					if (LoadingViewFactory.isGamepad(device)) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								searchingText
										.setText(R.string.add_handler_small_hint_match);
							}
						});
						BluetoothHelper.connectDevice(inputProfile, device);
					}
					break;
				}
			}
		}
	}

	@Override
	protected String getPageName() {
		return null;
	}

	/**
	 * Register a receiver for bluetooth state of input devices
	 */
	@SuppressLint("InlinedApi")
	private void registerStateReceiver() {
		// Set up the filter to be notified of certain Bluetooth events
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothInputDevice.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Kept in stateReceiver so unregisterStateReceiver can remove it in onDestroy.
		stateReceiver = new BluetoothStateReceiver();
		registerReceiver(stateReceiver, filter);
	}

	/**
	 * Unregister the receiver for bluetooth state of input devices
	 */
	private void unregisterStateReceiver() {
		// The null check makes a second call do nothing. stateReceiver is cleared only after a
		// successful unregister, and a failure is printed rather than rethrown.
		if (stateReceiver != null) {
			try {
				unregisterReceiver(stateReceiver);
				stateReceiver = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void buildLayout() {
		// Builds the view tree in code: the hint text on top, then a row of the spinner, the
		// hidden success icon and the status text, and a search icon pinned to the bottom, in a
		// dialog sized from ScreenLayout.
		dialogLayout = new RelativeLayout(this);
		dialogLayout.setBackgroundResource(R.drawable.dialog_bg);
		Resources resources = getResources();

		// hintText
		hintText = new TextView(this);
		// The id 0x100 lets the icon row be placed BELOW this text.
		hintText.setId(0x100);
		hintText.setTextColor(Color.WHITE);
		hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, resources
				.getInteger(R.integer.add_handler_hint_text_font_size));
		hintText.setText(R.string.add_handler_hint);
		hintText.getPaint().setFakeBoldText(false);
		RelativeLayout.LayoutParams hintTextLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		hintTextLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Margins set on layout params are in pixels, not dp.
		hintTextLayout.topMargin = 100;
		dialogLayout.addView(hintText, hintTextLayout);

		// Create a linear layout to hold the loading Icon and texts
		LinearLayout iconContentLayout = new LinearLayout(this);
		iconContentLayout.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		contentLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		contentLayoutParams.addRule(RelativeLayout.BELOW, 0x100);
		contentLayoutParams.topMargin = 20;
		dialogLayout.addView(iconContentLayout, contentLayoutParams);

		// loading animation icon
		loadingIcon = new ImageView(this);
		loadingIcon.setImageResource(R.drawable.handler_loading);
		LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		iconLayout.gravity = Gravity.CENTER_VERTICAL;
		iconContentLayout.addView(loadingIcon, iconLayout);

		// connect success icon, by default hide it
		successIcon = new ImageView(this);
		successIcon.setImageResource(R.drawable.handler_connect_success);
		successIcon.setVisibility(View.GONE);
		LinearLayout.LayoutParams successIconLayout = new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		successIconLayout.gravity = Gravity.CENTER_VERTICAL;
		iconContentLayout.addView(successIcon, successIconLayout);

		// searching text
		searchingText = new TextView(this);
		searchingText.setTextColor(resources.getColor(R.color.text_color_white_70));
		searchingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, resources
				.getInteger(R.integer.add_handler_small_hint_text_font_size));
		searchingText.setText(R.string.add_handler_small_hint_searching);
		LinearLayout.LayoutParams searchingTextLayout = new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		searchingTextLayout.gravity = Gravity.CENTER_VERTICAL;
		searchingTextLayout.leftMargin = 20;
		iconContentLayout.addView(searchingText, searchingTextLayout);

		// searching icon
		searchIcon = new ImageView(this);
		searchIcon.setBackgroundResource(R.drawable.handler_start_searching);
		RelativeLayout.LayoutParams searchIconLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		searchIconLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		searchIconLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		dialogLayout.addView(searchIcon, searchIconLayout);

		ViewGroup.LayoutParams dialogLayoutParams = new ViewGroup.LayoutParams(
				ScreenLayout.dialogWidth, ScreenLayout.dialogHeight);
		setContentView(dialogLayout, dialogLayoutParams);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		buildLayout();
		// Without an adapter no proxy is requested, so discovery never starts and the dialog stays
		// on its searching text; the receiver is still registered.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			if (!bluetoothAdapter.isEnabled()) {
				bluetoothAdapter.enable();
			}
			bluetoothAdapter.getProfileProxy(this, profileListener,
					BluetoothProfile.HID_HOST);
		}
		registerStateReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterStateReceiver();
		// inputProfile is set only after a proxy was requested from a non-null adapter, so
		// bluetoothAdapter is non-null on this path.
		if (inputProfile != null) {
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.HID_HOST,
					inputProfile);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Enter, D-pad center and gamepad A count as confirm keys. Once a gamepad is connected
		// they are consumed, so they do nothing during the 3 s wait; before that they stop
		// discovery and then go on to the default handling.
		if (KeyEvent.KEYCODE_ENTER == keyCode
				|| KeyEvent.KEYCODE_DPAD_CENTER == keyCode
				|| KeyEvent.KEYCODE_BUTTON_A == keyCode) {
			if (deviceConnected) {
				return true;
			} else {
				BluetoothHelper.stopDiscovery();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
    /**
     * Spins the view a full turn about its own center every 800 ms at a constant rate, repeating
     * without end. The animation is built once and reused until viewStopAnimation drops it.
     */
    public void viewStartAnimation(View loadingView) {
        if (rotateAnimation == null) {
            rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setDuration(800);
        }
        loadingView.startAnimation(rotateAnimation);
    }
    
    /**
     * Does nothing if no animation was built; otherwise it clears the view's animation and drops
     * the instance, so the next start builds a new one.
     */
    public void viewStopAnimation(View loadingView) {
        if (rotateAnimation != null) {
            loadingView.clearAnimation();
            rotateAnimation = null;
        }
    }

}
