/*
 * Full-screen screenshot viewer. It reads the screenshot list, a CDN prefix and a starting index
 * from the intent. It stacks a ScreenShotListView, left and right arrows and a
 * QSeekBarPositionView on a black background. It registers itself as the list's ScrollCallback,
 * passes the page count and the selected page on to the dots, and shows or hides each arrow
 * depending on whether the list is at an end. A starting index above 0 is applied 200 ms after
 * onResume while the list is hidden.
 */
package com.xiaomi.mibox.gamecenter.ui.gamedetail;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xiaomi.mibox.gamecenter.AppHandler;
import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.model.ScreenShot;
import com.xiaomi.mibox.gamecenter.ui.QBaseActivity;
import com.xiaomi.mitv.api.system.StatusBarController;

import java.util.ArrayList;

public class ScreenShotActivity extends QBaseActivity implements ScrollCallback {
    private RelativeLayout viewerLayout;
    private ScreenShotListView screenShotListView;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private QSeekBarPositionView seekBarPosition;
    private ArrayList<ScreenShot> screenShots;
    private String cdn;
    private int selectedPosition;

    private void initViews() {
        viewerLayout = new RelativeLayout(this);
        viewerLayout.setBackgroundColor(Color.BLACK);
        setContentView(viewerLayout);
        viewerLayout.setKeepScreenOn(true);
        screenShotListView = new ScreenShotListView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        viewerLayout.addView(screenShotListView, layoutParams);
        leftArrow = new ImageView(this);
        // The left arrow starts transparent because the list begins at index 0. The right arrow
        // starts visible and keeps that state until the first onPositionReset call.
        leftArrow.setAlpha(0.0F);
        leftArrow.setBackgroundResource(R.drawable.arrow_left);
        RelativeLayout.LayoutParams leftArrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        leftArrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
        viewerLayout.addView(leftArrow, leftArrowParams);

        rightArrow = new ImageView(this);
        rightArrow.setBackgroundResource(R.drawable.arrow_right);
        RelativeLayout.LayoutParams rightArrowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rightArrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rightArrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        viewerLayout.addView(rightArrow, rightArrowParams);

        seekBarPosition = new QSeekBarPositionView(this);
        RelativeLayout.LayoutParams dotsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dotsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        dotsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        dotsParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.gamedetail_margin_40);
        viewerLayout.addView(seekBarPosition, dotsParams);

    }

    @Override
    public void onPositionChanged(int newPosition) {
        // Called by the list with its new item count, which the dots use as their number of dots.
        seekBarPosition.onPositionChanged(newPosition);
    }

    @Override
    public void onPositionReset(int newPagePosition) {
        seekBarPosition.onPositionReset(newPagePosition);
        // Arrows are faded through alpha, not hidden through visibility. With zero or one item,
        // both isAtStart and isAtEnd are true, so both arrows disappear.
        if (screenShotListView.isAtStart()) {
            leftArrow.setAlpha(0.0F);
        } else {
            leftArrow.setAlpha(1.0F);
        }
        if (screenShotListView.isAtEnd()) {
            rightArrow.setAlpha(0.0F);
        } else {
            rightArrow.setAlpha(1.0F);
        }
    }

    @Override
    protected String getPageName() {
        return "游戏大图";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenShots = getIntent().getParcelableArrayListExtra("screen_shots");
        cdn = getIntent().getStringExtra("cdn");
        selectedPosition = getIntent().getIntExtra("selected_position", 0);
        initViews();
        // The listener is registered before setScreenShots, so the page-count callback made there
        // already reaches the dots.
        screenShotListView.setOnSeekBarListener(this);
        screenShotListView.setScreenShots(screenShots, cdn);
        // The list is kept invisible while it still shows page 0, before the delayed jump moves
        // it.
        if (selectedPosition > 0) {
            screenShotListView.setAlpha(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A failure to hide the status bar is logged and the screen carries on.
            StatusBarController.hideStatusBar(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (selectedPosition > 0) {
            // After 200 ms the list jumps to the requested page and is shown again. Setting
            // selectedPosition to -1 stops a later onResume from repeating the jump.
            AppHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    screenShotListView.setSelectedPos(selectedPosition);
                    selectedPosition = -1;
                    screenShotListView.setAlpha(1);
                }
            }, 200);
        }
    }
}
