package com.xiaomi.mibox.gamecenter.widget;

import android.content.Context;

/**
 * The summary line under a big cover tile.
 */
public class BigItemSummaryView extends SummaryView {

    public BigItemSummaryView(Context context) {
        super(context);
    }

    public void setSummary(String size, String downloadCount) {
        setSizeText(size);
        setDownloadCountText(downloadCount);
    }
}
