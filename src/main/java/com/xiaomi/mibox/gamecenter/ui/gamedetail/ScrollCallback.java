package com.xiaomi.mibox.gamecenter.ui.gamedetail;

/**
 * Reports a scroll position that changed or was reset.
 */
public interface ScrollCallback {
    void onPositionChanged(int i);

    void onPositionReset(int i);
}
