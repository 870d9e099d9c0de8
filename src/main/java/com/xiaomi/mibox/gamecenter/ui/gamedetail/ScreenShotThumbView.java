/*
 * A single screenshot cell: the image is stretched to fill the cell (FIT_XY), with a play icon
 * centred on top for video entries. bind keeps the shot and asks ImageLoader to show its image
 * from the CDN, with a placeholder drawable while it loads. It shows the play icon only for shots
 * of type 2.
 */
package com.xiaomi.mibox.gamecenter.ui.gamedetail;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.data.ImageLoader;
import com.xiaomi.mibox.gamecenter.model.ScreenShot;
import com.xiaomi.mibox.gamecenter.model.ImageRequest;

import unnamed.DrawableCache;

public class ScreenShotThumbView extends RelativeLayout {
    private ImageView image;
    private ImageView videoIcon;
    private ScreenShot screenShot;

    public ScreenShotThumbView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(image, imageParams);
        videoIcon = new ImageView(context);
        videoIcon.setVisibility(View.GONE);
        RelativeLayout.LayoutParams playButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        playButtonParams.addRule(CENTER_IN_PARENT);
        addView(videoIcon, playButtonParams);
    }

    public void bind(ScreenShot newScreenShot, String cdn) {
        screenShot = newScreenShot;
        // A null shot hides the play icon but leaves whatever image was shown before.
        if (newScreenShot == null) {
            videoIcon.setVisibility(View.GONE);
        } else {
            ImageLoader.getInstance().display(image,
                    ImageRequest.create(cdn, ScreenLayout.codeTag, "jpeg", newScreenShot.url),
                    R.drawable.place_holder_default);
            if (2 == newScreenShot.type) {
                // The play icon comes from the shared DrawableCache and is set as the view's
                // background rather than its image.
                videoIcon.setBackgroundDrawable(DrawableCache.getInstance().getDrawable(R.drawable.video_thumb));
                videoIcon.setVisibility(View.VISIBLE);
            } else {
                videoIcon.setVisibility(View.GONE);
            }
        }
    }
}
