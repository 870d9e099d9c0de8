/*
 * Shows a two-item vertical menu over a dimmed background and returns the confirmed choice to the
 * caller. The menu is driven by the D-pad or page keys rather than by per-item view focus: the
 * container layout takes focus and keys, `selectedIndex` records the chosen row, and a separate
 * focus image is moved or slid over that row. `focusReady` is cleared while the image moves, and
 * the key listener swallows keys until it is set again. `initViews` must run first because it
 * builds the items and registers both listeners. Confirming sends the index back with RESULT_OK
 * after a 200 ms delay and finishes.
 */
package com.xiaomi.mibox.gamecenter.ui.operator;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.xiaomi.mibox.gamecenter.AppHandler;
import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.ui.QBaseActivity;

import unnamed.LoadingViewFactory;
import unnamed.ViewRecycler;

/**
 * Connected handler operation menu, allow 'Cancel the connection" operation
 *
 */
public class ConnectedHanlderOperatorActivity extends QBaseActivity {

	/**
	 * Root layout
	 */
	private RelativeLayout rootLayout;

	/**
	 * Menu
	 */
	private LinearLayout menuLayout;

	/**
	 * Focus image view
	 */
	private ImageView focusImage;

	/**
	 * Focused view
	 */
	private TextView focusedView;

	/**
	 * Menu index currently selected
	 */
	private int selectedIndex = 1;

	/**
	 * Menu item views
	 */
	private SparseArray<TextView> itemViews = new SparseArray<TextView>(2);

	/**
	 * Cache variable Array
	 */
	private int[] location = new int[2];

	/**
	 * Whether the focus image is ready to move again
	 */
	private boolean focusReady = true;

	@Override
	protected String getPageName() {
		return "连接手柄";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (rootLayout != null) {
			// `rootLayout` is assigned only in `initViews` during `onCreate`, so the null check
			// covers a destroy that happens before the view tree was built.
			ViewRecycler.recycle(rootLayout);
		}
	}

	/**
	 * Activity transition animation
	 *
	 * @param enterAnim enter animation
	 * @param exitAnim exit animation
	 */
	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		// Both arguments are ignored: every transition routed through here uses no enter animation
		// and the fade-out resource for exit.
		super.overridePendingTransition(0, R.anim.switcher_fade_out);
	}

	/**
	 * Move focus to a view
	 *
	 * @param view the menu item to focus
	 */
	private void moveFocusTo(TextView view) {
		if (view != null) {
			// Cleared before any move; the jump branch sets it back at once, while the animated
			// branch sets it back only when the animator ends or is cancelled.
			focusReady = false;

			// Reuses the shared `location` array, which receives the item's window coordinates.
			view.getLocationInWindow(location);

			// The bottom item (index 1) uses a vertical offset of 19 and the top item uses 18. For
			// example, a bottom item at window (100, 300) puts the focus image at (74, 281).
			int offset = 1 == selectedIndex ? 19 : 18;
			final float x = location[0]
					- 26;
			float y = location[1] - offset;

			// On the first placement there is no previous position to slide from, so the image
			// jumps straight to the target.
			if (focusedView == null) {
				focusImage.setX(x);
				focusImage.setY(y);
				focusImage.setVisibility(View.VISIBLE);

				focusReady = true;
			} else {
				focusImage.setVisibility(View.VISIBLE);
				// X and y are animated together over 60 ms, so the image moves diagonally in a
				// single step.
				AnimatorSet set = new AnimatorSet();
				set.playTogether(ObjectAnimator.ofFloat(focusImage, "x", x),
						ObjectAnimator.ofFloat(focusImage, "y", y));
				set.setDuration(60);
				set.addListener(new AnimatorListener() {

					@Override
					public void onAnimationStart(Animator arg0) {
					}

					@Override
					public void onAnimationRepeat(Animator arg0) {
					}

					@Override
					public void onAnimationEnd(Animator arg0) {
						focusReady = true;
					}

					@Override
					public void onAnimationCancel(Animator arg0) {
						focusReady = true;
					}
				});
				set.start();
			}
			// This is updated as soon as the move starts, so a later call always takes the
			// animated branch.
			focusedView = view;
		}
	}

	/**
	 * Initialize views
	 */
	private void initViews() {

		rootLayout = new RelativeLayout(this);
		rootLayout.setBackgroundResource(R.drawable.dialog_bg_mask);

		menuLayout = new LinearLayout(this);
		menuLayout.setOrientation(LinearLayout.VERTICAL);
		// The items themselves are never made focusable, so this container receives both focus
		// changes and keys for the whole menu.
		menuLayout.setFocusable(true);
		menuLayout.setFocusableInTouchMode(true);
		menuLayout.setOnKeyListener(keyListener);
		menuLayout.setOnFocusChangeListener(focusChangeListener);
		LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootLayout.addView(menuLayout, rlp);

		Resources res = getResources();

		TextView menuItem = new TextView(this);
		menuItem.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				res.getInteger(R.integer.choice_item_text_font_size));
		menuItem.setPadding(ScreenLayout.popListItemLeftMargin, 0, 0, 0);
		menuItem.setText(R.string.cancel_connect);
		menuItem.setTextColor(Color.WHITE);
		menuItem.setGravity(Gravity.CENTER_VERTICAL);
		menuItem.setBackgroundResource(R.drawable.list_top_normal);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		menuLayout.addView(menuItem, llp);
		// Key 0 is the top "cancel connect" row and key 1 is the bottom "cancel" row; because
		// `selectedIndex` starts at 1, the bottom row is selected first.
		itemViews.put(0, menuItem);

		menuItem = new TextView(this);
		menuItem.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				res.getInteger(R.integer.choice_item_text_font_size));
		menuItem.setPadding(ScreenLayout.popListItemLeftMargin, 0, 0, 0);
		menuItem.setText(R.string.cancel);
		menuItem.setTextColor(Color.WHITE);
		menuItem.setGravity(Gravity.CENTER_VERTICAL);
		menuItem.setBackgroundResource(R.drawable.list_bottom_normal);
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		menuLayout.addView(menuItem, llp);
		itemViews.put(1, menuItem);

		focusImage = new ImageView(this);
		focusImage.setImageResource(R.drawable.list_focus);
		// The image stays hidden until the menu first gains focus and `moveFocusTo` positions it.
		focusImage.setVisibility(View.INVISIBLE);
		rlp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// It is added after `menuLayout`, so it draws on top of the items.
		rootLayout.addView(focusImage, rlp);

		setContentView(rootLayout);

	}

	/**
	 * Focus change listener
	 */
	private OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Move focus image view to the menu currently selected
			if (hasFocus) {
				// `focusedView` is not cleared when focus is lost, so regaining focus slides the
				// image from its old spot instead of jumping.
				moveFocusTo(itemViews.get(selectedIndex));
			} else {
				if (focusImage != null) {
					focusImage.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	/**
	 * Key listener
	 */
	private OnKeyListener keyListener = new OnKeyListener() {

		@Override
		public boolean onKey(View v, final int keyCode, KeyEvent event) {
			boolean handled = false;

			// While a move is running, every event is consumed, key-up events included.
			if (!focusReady) {// Disable key event while focus animation playing
				handled = true;
			} else {
				// Only key-down events act; a key-up arriving while ready leaves `handled` false.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {

					if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode
							|| KeyEvent.KEYCODE_PAGE_DOWN == keyCode) {// Move focus downward
						// At index 0 a down key selects row 1; at the bottom the current row plays
						// the key animation with -1 instead of the key code, and the selection
						// stays put.
						if (selectedIndex == 0) {
							selectedIndex = 1;
							TextView itemView = itemViews.get(selectedIndex);
							LoadingViewFactory.playKeyAnimation(itemView, keyCode);
							moveFocusTo(itemView);
						} else {
							LoadingViewFactory.playKeyAnimation(itemViews.get(selectedIndex), -1);
						}
						handled = true;
					} else if (KeyEvent.KEYCODE_DPAD_UP == keyCode
							|| KeyEvent.KEYCODE_PAGE_UP == keyCode) {// Move focus upward
						// This mirrors the down case: from row 1 it moves to row 0, and at the top
						// it only plays the -1 animation.
						if (1 == selectedIndex) {
							selectedIndex = 0;
							TextView itemView = itemViews.get(selectedIndex);
							LoadingViewFactory.playKeyAnimation(itemView, keyCode);
							moveFocusTo(itemView);
						} else {
							LoadingViewFactory.playKeyAnimation(itemViews.get(selectedIndex), -1);
						}
						handled = true;
					} else if (KeyEvent.KEYCODE_ENTER == keyCode
							|| KeyEvent.KEYCODE_DPAD_CENTER == keyCode
							|| KeyEvent.KEYCODE_BUTTON_A == keyCode) {// Press key
																			// A or
																			// ENTER

						// Return the selected index to the caller, as it was when confirmed
						final int confirmedIndex = selectedIndex;
						// The result is set and the activity finished on `AppHandler` 200 ms
						// later, so the key press is consumed now. The caller reads extra "index"
						// as 0 or 1.
						AppHandler.getInstance().postDelayed(new Runnable() {

							@Override
							public void run() {
								Intent data = new Intent();
								data.putExtra("index", confirmedIndex);
								setResult(Activity.RESULT_OK, data);
								finish();
							}
						}, 200);
						handled = true;
					}
				}
			}

			// Keys not matched above, such as BACK, return false so that default handling still
			// applies.
			return handled;
		}
	};
}
