/*
 * Receives notices that a scroll position changed or was reset.
 */
package com.xiaomi.mibox.gamecenter.ui.gamedetail;

public interface ScrollCallback {
    void onPositionChanged(int count);

    void onPositionReset(int position);
}
