package com.xiaomi.mibox.gamecenter.ui.mine;

import android.view.View;

/**
 * Callback invoked with the view on which a user action happened.
 */
public interface ViewAction {

	/**
	 * Called when user action
	 * 
	 * @param view the view of the action 
	 */
	public void perform(View view);
}
