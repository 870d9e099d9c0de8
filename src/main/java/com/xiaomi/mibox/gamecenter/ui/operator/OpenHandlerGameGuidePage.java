/*
 * Shows a dialog-sized guide page with a hint and two buttons, offering to connect a game
 * controller before launching a game. "Connect now" opens `AddHandlerDialog` for a result with
 * request code 768; an OK result launches the game named by the "package_name" extra and closes
 * the page. Any other result closes the page without launching. "No handler" opens
 * `PictureActivity` and closes this page, and it is hidden when the "bonded" extra is true.
 */
package com.xiaomi.mibox.gamecenter.ui.operator;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.ui.PictureActivity;
import com.xiaomi.mibox.gamecenter.ui.QBaseActivity;

import unnamed.LoadingViewFactory;
import unnamed.ViewRecycler;

/**
 * This page show up after user launches a game and no handler is connected
 *
 */
public class OpenHandlerGameGuidePage extends QBaseActivity {

	/**
	 * Root layout
	 */
	private RelativeLayout rootLayout;

	/**
	 * Hint view
	 */
	private TextView hintView;

	/**
	 * Connect button
	 */
	private Button connectButton;

	/**
	 * No handler button
	 */
	private Button noHandlerButton;

	private String packageName;

	@Override
	protected String getPageName() {
		return "手柄指引";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();

		// The package name is only needed later, in `onActivityResult`, once the connect dialog
		// reports success.
		packageName = getIntent().getStringExtra("package_name");
		if (getIntent().getBooleanExtra("bonded", false)) {
			// GONE frees the button's space, so the connect button is left alone in the centred
			// row.
			noHandlerButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (rootLayout != null) {
			ViewRecycler.recycle(rootLayout);
			rootLayout = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result, for example backing out of `AddHandlerDialog`, closes the guide
		// without launching the game.
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		// 768 is the request code used by `connectClickListener`.
		if (768 == requestCode) {
			LoadingViewFactory.launchGame(this, packageName, "OpenHandlerGameGuidePage");
			finish();
		}
	}

	/**
	 * Initialize views
	 */
	private void initViews() {

		rootLayout = new RelativeLayout(this);
		rootLayout.setBackgroundResource(R.drawable.dialog_bg);

		// The root is given the fixed dialog size from `ScreenLayout` instead of filling the
		// window.
		LayoutParams layoutParams = new LayoutParams(ScreenLayout.dialogWidth,
				ScreenLayout.dialogHeight);

		setContentView(rootLayout, layoutParams);

		Resources res = getResources();

		hintView = new TextView(this);
		hintView.setTextColor(Color.WHITE);
		hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				res.getInteger(R.integer.add_handler_hint_text_font_size));
		hintView.setText(R.string.hint_no_connected_handler);
		hintView.getPaint().setFakeBoldText(true);

		RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Layout margins are in pixels, so the hint sits 210 px below the top of the dialog.
		rLayoutParams.topMargin = 210;
		rootLayout.addView(hintView, rLayoutParams);

		LinearLayout buttonsLayout = new LinearLayout(this);
		buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
		rLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The buttons sit 320 px down plus the hint's font-size integer; with a size of 40 that
		// gives 360 px.
		rLayoutParams.topMargin = 320
				+ res.getInteger(R.integer.add_handler_hint_text_font_size);
		rootLayout.addView(buttonsLayout, rLayoutParams);

		connectButton = new Button(this);
		connectButton.setOnClickListener(connectClickListener);
		connectButton.setBackgroundResource(R.drawable.small_common_button);
		connectButton.setTextColor(Color.WHITE);
		connectButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				res.getInteger(R.integer.text_font_size_36));
		connectButton.setText(R.string.button_text_connect_now);

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonsLayout.addView(connectButton, llp);

		noHandlerButton = new Button(this);
		noHandlerButton.setBackgroundResource(R.drawable.small_common_button);
		noHandlerButton.setTextColor(Color.WHITE);
		noHandlerButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				res.getInteger(R.integer.text_font_size_36));
		noHandlerButton.setText(R.string.button_text_no_handler);
		noHandlerButton.setOnClickListener(noHandlerClickListener);

		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// A 40 px gap separates the second button from the connect button.
		llp.leftMargin = 40;
		buttonsLayout.addView(noHandlerButton, llp);
	}

	/**
	 * Connected listener
	 */
	private OnClickListener connectClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(OpenHandlerGameGuidePage.this, AddHandlerDialog.class);
			OpenHandlerGameGuidePage.this.startActivityForResult(intent, 768);
		}
	};

	/**
	 * No handler listener
	 */
	private OnClickListener noHandlerClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Jump to the picture guide page
			Intent intent = new Intent(OpenHandlerGameGuidePage.this,
					PictureActivity.class);
			// The picture page receives info value 0.
			intent.putExtra("com.xiaomi.mibox.gamecenter.PictureActivity.info", 0);
			OpenHandlerGameGuidePage.this.startActivity(intent);
			// The guide finishes, so BACK from the picture page does not return here.
			finish();
		}
	};
}
