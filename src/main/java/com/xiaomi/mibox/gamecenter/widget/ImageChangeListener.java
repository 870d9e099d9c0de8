package com.xiaomi.mibox.gamecenter.widget;

import android.graphics.Bitmap;

/**
 * Told each time an image view receives a loaded bitmap.
 */
public interface ImageChangeListener {
    void onImageChanged(Bitmap bitmap);
}
