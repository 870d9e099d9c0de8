/*
 * Horizontal pager whose pages are screenWidth-wide ScreenShotView items inside listLayout, so
 * page i begins at scroll offset i * screenWidth. listLayout takes focus and sends key events to
 * onKey. Left and right move selectedIndex one page with a smooth scroll and report it through
 * onPositionReset. Center, enter and button A try to open a video for the current page.
 * setScreenShots reuses the page views, adding pages when needed and hiding extras, binds each
 * shot, and reports the count through onPositionChanged.
 */
package com.xiaomi.mibox.gamecenter.ui.gamedetail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.model.ScreenShot;
import com.xiaomi.mibox.gamecenter.model.ImageRequest;

import java.util.ArrayList;

import unnamed.LoadingViewFactory;

public class ScreenShotListView extends HorizontalScrollView implements View.OnKeyListener {
    /**
     * Starts at ScreenLayout.itemGap, and initLayout pre-creates that many hidden pages.
     */
    protected int itemCount = ScreenLayout.itemGap;
    protected LinearLayout listLayout;
    protected SparseArray<ScreenShotView> thumbViews = new SparseArray<ScreenShotView>(4);
    private int selectedIndex = 0;
    private ScrollCallback positionListener;
    private long lastKeyTime;

    public ScreenShotListView(Context context) {
        super(context);
        initLayout(context);
    }

    private void initLayout(Context context) {
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Making the inner layout focusable is what lets it receive D-pad keys through this
        // listener.
        listLayout.setFocusable(true);
        listLayout.setFocusableInTouchMode(true);
        listLayout.setOnKeyListener(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(listLayout, params);
        addThumbViews(0, itemCount);
    }

    private String cdnUrl;
    /**
     * Acts only when the current page holds a shot of type 2. It sends a VIDEO_PLAY intent whose
     * data is the cdnUrl joined to videoPath with a "/" separator, or videoPath alone when cdnUrl
     * is empty. A failure to start the activity is logged, and the page animation with code 0
     * still plays. Any other page plays animation code -1 on the whole list instead.
     */
    private void openSelectedVideo() {
        final ScreenShotView videoThumb = thumbViews.get(selectedIndex);
        if (videoThumb != null) {
            ScreenShot videoScreenShot = videoThumb.getScreenShot();
            if (videoScreenShot != null && videoScreenShot.type == 2) {
                Intent intent = new Intent();
                intent.setAction("mitv.intent.action.VIDEO_PLAY");
                if (!TextUtils.isEmpty(cdnUrl)) {
                    intent.setData(Uri.parse(cdnUrl + "/" + videoScreenShot.videoPath));
                } else {
                    intent.setData(Uri.parse(videoScreenShot.videoPath));
                }
                try {
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LoadingViewFactory.playKeyAnimation(videoThumb, 0);
                return;
            }
        }
        LoadingViewFactory.playKeyAnimation(this, -1);
    }

    protected void addThumbViews(int addFrom, int addTo) {
        // New pages take keys continuing from the current pool size, so existing keys are never
        // overwritten.
        int positionIndex = thumbViews.size();
        for (int i = addFrom; i < addTo; i++) {
            ScreenShotView item = new ScreenShotView(getContext());
            item.setVisibility(View.INVISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenLayout.screenWidth, ScreenLayout.designHeight);
            listLayout.addView(item, params);
            thumbViews.put(positionIndex, item);
            positionIndex++;
        }
    }

    /**
     * The thumbnail the detail page already loaded, if still held in memory, stands in until the
     * full-size shot arrives.
     */
    protected void bindThumb(ScreenShotView screenShotView, ScreenShot image, String cdn) {
        screenShotView.bindScreenShot(image,
                ImageRequest.create(cdn, ScreenLayout.codeTag, "jpeg", image.url).getBitmap(), cdn);
    }

    public void setScreenShots(ArrayList<ScreenShot> newScreenShots, String cdn) {
        // cdnUrl is stored even when the list is null. In that case nothing else changes and no
        // count is reported.
        cdnUrl = cdn;
        if (newScreenShots != null) {
            final int newCount = newScreenShots.size();
            // For example, 4 pages and 6 shots adds pages 4 and 5. If there are 4 pages, itemCount
            // is 4 and 2 shots arrive, pages 2 and 3 are set INVISIBLE instead.
            if (newCount > thumbViews.size()) {
                addThumbViews(thumbViews.size(), newCount);
            } else if (newCount < itemCount) {
                for (int i = newCount; i < itemCount; i++) {
                    thumbViews.get(i).setVisibility(View.INVISIBLE);
                }
            }
            itemCount = newCount;
            for (int i = 0; i < newCount; i++) {
                ScreenShotView item = thumbViews.get(i);
                item.setVisibility(View.VISIBLE);
                bindThumb(item, newScreenShots.get(i), cdn);
            }
            if (positionListener != null) {
                // The count is reported after binding. ScreenShotActivity passes it on to resize
                // the dot row.
                positionListener.onPositionChanged(itemCount);
            }
        }
    }

    /**
     * A list with zero or one item counts as being at both the start and the end.
     */
    public boolean isAtStart() {
        return itemCount <= 1 || selectedIndex == 0;
    }

    public boolean isAtEnd() {
        return itemCount <= 1 || selectedIndex == itemCount - 1;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down events get a real timestamp. Others get 0 and never reach the throttle
        // check.
        long keyTime;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            keyTime = System.currentTimeMillis();
        } else {
            keyTime = 0L;
        }
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Swallow key presses arriving within 250 ms of the previous one
            if (Math.abs(lastKeyTime - keyTime) < 250) {
                return true;
            }
            lastKeyTime = keyTime;
            if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode || KeyEvent.KEYCODE_F11 == keyCode) {
                handled = true;
                // On the last page there is no scroll. The pressed view plays the -1 animation
                // instead, and the listener is not called.
                if (selectedIndex < itemCount - 1) {
                    selectedIndex++;
                    View ui = thumbViews.get(selectedIndex);
                    // selectedIndex changes at once, and the view scrolls one page width smoothly.
                    // The index and the scroll position stay in step only while every move is
                    // exactly one page.
                    this.smoothScrollBy(ScreenLayout.screenWidth, 0);
                    LoadingViewFactory.playKeyAnimation(ui, keyCode);
                    if (positionListener != null) {
                        positionListener.onPositionReset(selectedIndex);
                    }

                } else {
                    LoadingViewFactory.playKeyAnimation(v, -1);
                }
            } else if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode || KeyEvent.KEYCODE_F10 == keyCode) {
                handled = true;
                if (selectedIndex > 0) {
                    selectedIndex--;
                    View ui = thumbViews.get(selectedIndex);
                    this.smoothScrollBy(-ScreenLayout.screenWidth, 0);
                    LoadingViewFactory.playKeyAnimation(ui, keyCode);
                    if (positionListener != null) {
                        positionListener.onPositionReset(selectedIndex);
                    }
                } else {
                    LoadingViewFactory.playKeyAnimation(v, -1);
                }
            } else if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_BUTTON_A == keyCode) {
                // These keys are consumed even when the page holds no video.
                openSelectedVideo();
                handled = true;
            }
        }
        // Unhandled keys, and every non-down event, return false so the framework can process them
        // further.
        return handled;
    }

    public void setOnSeekBarListener(ScrollCallback positionListener) {
        this.positionListener = positionListener;
    }

    /**
     * Scrolls to the page of the given index, for example 3 * screenWidth to reach index 3.
     */
    public void setSelectedPos(int selectedPos) {
        // Asking for the index that is already selected does nothing, and no callback fires. Other
        // indexes jump with scrollTo, without animation, and notify the listener so the dots and
        // arrows update.
        if (selectedPos != selectedIndex) {
            selectedIndex = selectedPos;
            this.scrollTo(selectedIndex * ScreenLayout.screenWidth, 0);
            if (positionListener != null) {
                positionListener.onPositionReset(selectedIndex);
            }
        }
    }
}
