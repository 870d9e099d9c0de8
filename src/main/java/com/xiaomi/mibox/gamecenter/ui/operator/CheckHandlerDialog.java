/*
 * Shows a dialog-sized activity with two choices for the game named by the "package_name" intent
 * extra: launch it now, or first open the system add-gamepad screen. That screen is started for a
 * result. RESULT_OK launches the game and closes this dialog, while RESULT_CANCELED shows a
 * failure toast and leaves the dialog open for another try. Each button calls a private method,
 * and the whole layout is built in code.
 */
package com.xiaomi.mibox.gamecenter.ui.operator;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.ui.QBaseActivity;
import com.xiaomi.mitv.api.impl.widget.Toast;

import unnamed.LoadingViewFactory;

public class CheckHandlerDialog extends QBaseActivity {
	private OnClickListener openGameListener = new OnClickListener() {
		public void onClick(View v) {
			launchGame();
		}
	};

	private OnClickListener connectListener = new OnClickListener() {
		public void onClick(View v) {
			openGamepadSettings();
		}
	};

	/**
	 * Returns false for every key, so key events on the buttons go on to the normal click
	 * handling.
	 */
	private OnKeyListener keyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			return false;
		}
	};
	
	/**
	 * Read in onCreate from the "package_name" extra; it is null if the caller leaves the extra
	 * out.
	 */
	private String packageName;

	/**
	 * Stacks an image, a message and a row of two buttons; the row is placed under the message
	 * through the message's id.
	 */
	private void buildLayout() {
		RelativeLayout rootLayout = new RelativeLayout(this);
		rootLayout.setBackgroundResource(R.drawable.dialog_bg);
		Resources resources = getResources();

		// noGameHandler image
		ImageView checkHandlerImage = new ImageView(this);
		checkHandlerImage.setBackgroundResource(R.drawable.img_check_handler);
		RelativeLayout.LayoutParams checkHandlerImageLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		checkHandlerImageLayoutParams
				.addRule(RelativeLayout.CENTER_HORIZONTAL);
		checkHandlerImageLayoutParams.topMargin = 80;
		rootLayout.addView(checkHandlerImage, checkHandlerImageLayoutParams);

		// Id 1 exists only so the button row can use the BELOW rule against this text.
		int checkHandlerTextID = 1;
		TextView checkHandlerText = new TextView(this);
		checkHandlerText.setId(checkHandlerTextID);
		checkHandlerText.setTextColor(Color.WHITE);
		checkHandlerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, resources
				.getInteger(R.integer.add_handler_hint_text_font_size));
		checkHandlerText.setText(R.string.txt_check_handler_dialog);
		checkHandlerText.getPaint().setFakeBoldText(false);
		RelativeLayout.LayoutParams checkHandlerTextLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		checkHandlerTextLayoutParams
				.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The 400 px top margin puts the message below the image, whose own top margin is 80 px;
		// no layout rule links the two.
		checkHandlerTextLayoutParams.topMargin = 400;
		rootLayout.addView(checkHandlerText, checkHandlerTextLayoutParams);

		// Create a linear layout to hold the two buttons
		LinearLayout buttonsLayout = new LinearLayout(this);
		buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams buttonsLayoutLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonsLayoutLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buttonsLayoutLayout.addRule(RelativeLayout.BELOW, checkHandlerTextID);
		buttonsLayoutLayout.topMargin = 25;
		buttonsLayoutLayout.bottomMargin = 80;
		rootLayout.addView(buttonsLayout, buttonsLayoutLayout);

		Button openGameButton = new Button(this);
		openGameButton.setBackgroundResource(R.drawable.small_common_button);
		openGameButton.setText(getString(R.string.btn_open_game));
		openGameButton.setTextColor(Color.WHITE);
		openGameButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, resources
				.getInteger(R.integer.text_font_size_36));
		openGameButton.setOnKeyListener(keyListener);
		openGameButton.setOnClickListener(openGameListener);
		openGameButton.getPaint().setFakeBoldText(true);
		// Weight 1 on both buttons splits the row's spare width evenly, and this 100 px right
		// margin sets the gap between them.
		LinearLayout.LayoutParams openGameButtonLayout = new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT, 1);
		openGameButtonLayout.rightMargin = 100;
		buttonsLayout.addView(openGameButton, openGameButtonLayout);

		Button connectButton = new Button(this);
		connectButton.setBackgroundResource(R.drawable.small_common_button);
		connectButton.setText(getString(R.string.btn_connect_handler));
		connectButton.setTextColor(Color.WHITE);
		connectButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, resources
				.getInteger(R.integer.text_font_size_36));
		connectButton.setOnKeyListener(keyListener);
		connectButton.setOnClickListener(connectListener);
		connectButton.getPaint().setFakeBoldText(true);
		LinearLayout.LayoutParams connectButtonLayout = new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT, 1);
		buttonsLayout.addView(connectButton, connectButtonLayout);

		ViewGroup.LayoutParams dialogLayoutParams = new ViewGroup.LayoutParams(
				ScreenLayout.dialogWidth, ScreenLayout.dialogHeight);
		setContentView(rootLayout, dialogLayoutParams);
	}

	@Override
	protected String getPageName() {
		return null;
	}

	private void openGamepadSettings() {
		Intent intent = new Intent("com.xiaomi.mitv.settings.ADD_GAMEPAD");
		// Request code 1 is not checked in onActivityResult, which acts on the result code alone.
		startActivityForResult(intent, 1);
	}
	
	private void launchGame() {
		LoadingViewFactory.launchGame(this, packageName, "CheckHandlerDialog");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			launchGame();
			finish();
		} else if (resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(this,
					getString(R.string.toast_connect_gamepad_fail),
					0).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		buildLayout();
		// packageName is read after the layout is built. A click cannot reach launchGame before
		// onCreate returns, so the value is set in time.
		packageName = getIntent().getStringExtra("package_name");
	}
	
}
