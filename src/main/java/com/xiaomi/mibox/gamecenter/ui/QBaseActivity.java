/*
 * Abstract base for the game centre's screens, sharing setup and lifecycle behaviour. onCreate
 * builds a root RelativeLayout with a cached background and keeps the screen on. It starts a login
 * if the account manager is not ready. It also creates a WeakHandler only when a subclass opts in.
 * onResume reports the page name through c and shows the status bar, and onPause calls c again and
 * hides the status bar. onStart fades in the two optional images and onStop blanks them. onCreate
 * never calls setContentView, so a subclass has to attach rootLayout itself.
 */
package com.xiaomi.mibox.gamecenter.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xiaomi.mibox.gamecenter.AppHandler;
import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.model.ImageRequest;
import com.xiaomi.mistatistic.sdk.c;
import com.xiaomi.mitv.api.system.StatusBarController;

import java.lang.ref.WeakReference;

import unnamed.AccountLoginManager;
import unnamed.DrawableCache;

public abstract class QBaseActivity extends FragmentActivity {
    protected RelativeLayout rootLayout;

    protected ImageView backgroundImage;
    protected ImageView overlayImage;

    protected QBaseActivity.WeakHandler handler;

    protected boolean enabled = false;
    protected abstract String getPageName();
    /**
     * A subclass returns true to get a handler; otherwise handler stays null.
     */
    protected boolean usesHandler() { return false; }

    /**
     * Called through WeakHandler for each message that arrives while the activity is still
     * reachable.
     */
    protected void onMessage(Message message) { }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change rebuilds the activity, so onCreate runs again and builds a new
        // layout.
        recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        if (usesHandler()) {
            handler = new WeakHandler(this);
        }
        rootLayout = new RelativeLayout(this);
        // Set background drawable
        DrawableCache cache = DrawableCache.getInstance();
        rootLayout.setBackgroundDrawable(cache.getDrawable(R.drawable.main_bg));
        rootLayout.setKeepScreenOn(true);
        // Checking isReady first means a rebuilt activity does not start another login once the
        // account is ready.
        if (!AccountLoginManager.getInstance().isReady()) {
        	AccountLoginManager.getInstance().login(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        //MiStat统计接口
        c.a();
        
        // Errors from the status bar controller are only printed, so pausing still completes.
        try {
			StatusBarController.hideStatusBar(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent keyEvent) {
        boolean rc = false;
        switch (keyEvent.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (keycode) {
                    case KeyEvent.KEYCODE_BUTTON_B:
                    case KeyEvent.KEYCODE_BUTTON_SELECT: {
                        // The key is consumed at once, while finish runs 50 ms later on
                        // AppHandler.
                        rc = true;

                        // Finish after a short delay
                        AppHandler.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 50);
                    }
                    break;
                    default:
                        rc = super.onKeyDown(keycode, keyEvent);

                        break;
                }
                break;
            default:
                rc = super.onKeyDown(keycode, keyEvent);
                break;
        }

        return rc;
    }

    @Override
    public boolean onKeyUp(int keycode, KeyEvent keyEvent) {
        return super.onKeyUp(keycode, keyEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //MiStat统计接口
        c.a(QBaseActivity.this, getPageName());
        
        try {
			StatusBarController.showStatusBar(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    @Override
    public void onStart() {
        super.onStart();
        // The alpha animators are given only an end value, so each starts from the image's current
        // alpha. After onStop that value is 0, giving an 800 ms fade from 0 to 1.
        fadeInImages();
    }

    @Override
    public void onStop() {
        super.onStop();
        hideImages();
    }

    protected void hideImages() {
        // Both images must exist; if either is null, neither is changed.
        if (backgroundImage != null && overlayImage != null) {
            backgroundImage.setAlpha(0.0f);
            overlayImage.setAlpha(0.0f);
        }
    }

    protected void fadeInImages() {
        if (backgroundImage != null && overlayImage != null) {
            ObjectAnimator backgroundImageAnimator =
                    ObjectAnimator.ofFloat(backgroundImage, "alpha", 1.0f);
            ObjectAnimator overlayImageAnimator =
                    ObjectAnimator.ofFloat(overlayImage, "alpha", 1.0f);

            AnimatorSet set = new AnimatorSet();
            set.playTogether(backgroundImageAnimator, overlayImageAnimator);
            set.setDuration(800);
            set.start();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Both caches are cleared at every trim level, because level is not checked.
        DrawableCache cache = DrawableCache.getInstance();
        cache.clear();

        ImageRequest.clearCache();

        super.onTrimMemory(level);
    }

    /**
     * A static class holding only a weak reference, so queued messages do not keep a closed
     * activity in memory.
     */
    public static final class WeakHandler extends Handler {
        private WeakReference<QBaseActivity> activityRef;

        public WeakHandler(QBaseActivity activity) {
            super();
            activityRef = new WeakReference<QBaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // If the activity has already been collected, the message is dropped.
            if (activityRef.get() != null) {
                activityRef.get().onMessage(message);
            }
        }
    }

}
