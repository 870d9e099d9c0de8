package com.xiaomi.mibox.gamecenter.ui;

import com.xiaomi.mibox.gamecenter.model.GameInfo;

/**
 * isActive lets the caller check whether the listener should still receive clicks.
 */
public interface ItemClickListener {

    public void onItemClick(GameInfo item, int index);

    public boolean isActive();

}
