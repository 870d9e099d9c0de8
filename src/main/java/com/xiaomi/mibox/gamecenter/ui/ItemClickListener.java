package com.xiaomi.mibox.gamecenter.ui;

import com.xiaomi.mibox.gamecenter.model.GameInfo;

/**
 * Receives tile clicks, and loadMore when the grid wants the next page; loadMore returns true
 * when a next page was requested.
 */
public interface ItemClickListener {

    public void onItemClick(GameInfo item, int index);

    public boolean loadMore();

}
