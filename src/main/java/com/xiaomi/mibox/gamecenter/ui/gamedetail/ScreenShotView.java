/*
 * Shows one screenshot as a tile: the image is stretched to fill the layout, a centred icon is
 * overlaid for video screenshots, and a loading view is hidden once an image arrives.
 * bindScreenShot stores the item and asks ImageLoader for an image sized to the screen width, with
 * a placeholder shown while it loads. When a bitmap is set, the image view calls onImageBound,
 * which stops and hides the loading view. getScreenShot returns the last bound item, or null after
 * null was bound.
 */
package com.xiaomi.mibox.gamecenter.ui.gamedetail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.data.ImageLoader;
import com.xiaomi.mibox.gamecenter.model.ScreenShot;
import com.xiaomi.mibox.gamecenter.model.ImageRequest;
import com.xiaomi.mibox.gamecenter.widget.EmptyLoadingView;
import com.xiaomi.mibox.gamecenter.widget.ScreenShotImageViewEX;

import unnamed.DrawableCache;
import unnamed.LoadingViewFactory;

public class ScreenShotView extends RelativeLayout implements ScreenShotImageViewEX.OnBindListener {
    private ScreenShotImageViewEX screenShotImage;
    private ImageView videoIcon;
    private EmptyLoadingView loadingView;
    private ScreenShot screenShot;

    public ScreenShotView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        this.screenShotImage = new ScreenShotImageViewEX(context);
        // Registering this view as the bind listener is what routes loaded bitmaps to
        // onImageBound.
        this.screenShotImage.setOnBindListener(this);
        this.screenShotImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // The image fills the tile; FIT_XY stretches it to that box.
        LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(this.screenShotImage, imageParams);

        this.videoIcon = new ImageView(context);
        this.videoIcon.setVisibility(GONE);
        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The icon stays hidden until a video screenshot is bound.
        iconParams.addRule(CENTER_IN_PARENT);
        addView(this.videoIcon, iconParams);

        // The factory receives this layout; the indicator starts hidden.
        this.loadingView = LoadingViewFactory.create(context, this);
        this.loadingView.setLoadingShown(false);
    }

    public ScreenShot getScreenShot() {
        return this.screenShot;
    }

    @Override
    public void onImageBound(Bitmap bm) {
        this.loadingView.stopLoading(true, false);
        this.loadingView.setVisibility(GONE);
    }

    /**
     * A null screenshot only hides the icon and returns without loading, so the image from the
     * previous bind stays on screen. The request is built from size, a width tag of "w" plus the
     * screen width (a 1920-pixel screen gives "w1920"), and the screenshot URL.
     */
    public void bindScreenShot(ScreenShot screenShot, Bitmap defaultBitmap, String size) {
        this.screenShot = screenShot;
        if (this.screenShot == null) {
            this.videoIcon.setVisibility(GONE);
            return;
        }
        // A supplied bitmap is shown at once and is also passed as a BitmapDrawable to the loader.
        // Without one, the loader falls back to the default placeholder resource.
        if (defaultBitmap != null) {
            this.screenShotImage.setImageBitmap(defaultBitmap);
            ImageLoader.getInstance().displayDrawable(this.screenShotImage, ImageRequest.build(size, "w" + ScreenLayout.screenWidth, this.screenShot.url), new BitmapDrawable(getResources(), defaultBitmap));
        } else {
            ImageLoader.getInstance().display(this.screenShotImage, ImageRequest.build(size, "w" + ScreenLayout.screenWidth, this.screenShot.url), R.drawable.place_holder_default);
        }
        // type 2 marks a video screenshot, shown with a play overlay
        if (2 == this.screenShot.type) {
            this.videoIcon.setBackgroundDrawable(DrawableCache.getInstance().getDrawable(R.drawable.video_screen_shot));
            this.videoIcon.setVisibility(VISIBLE);
            return;
        }
        // Every non-video type hides the icon, so a reused tile does not keep the overlay from an
        // earlier video item.
        this.videoIcon.setVisibility(GONE);
    }
}
