package com.xiaomi.mibox.gamecenter.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Screenshot image that tells its listener when the loaded screenshot arrives; the image loaders
 * hand it bitmaps through setBitmap.
 */
public class ScreenShotImageViewEX extends ImageView {

    public interface OnBindListener {
        void onImageBound(Bitmap bm);
    }

    private OnBindListener onBindListener;

    public ScreenShotImageViewEX(Context context) {
        super(context);
    }

    public void setOnBindListener(OnBindListener listener) {
        this.onBindListener = listener;
    }

    public void setBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
        if (onBindListener != null) {
            onBindListener.onImageBound(bitmap);
        }
    }
}
