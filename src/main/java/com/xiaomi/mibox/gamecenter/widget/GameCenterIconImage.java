package com.xiaomi.mibox.gamecenter.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Game icon that reports each loaded bitmap to its listener, so a page can reuse the icon.
 */
public class GameCenterIconImage extends ImageView {
    private ImageChangeListener listener;

    public GameCenterIconImage(Context context) {
        super(context);
    }

    public void setOnImageChangedListener(ImageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if (listener != null) {
            listener.onImageChanged(bitmap);
        }
    }
}
