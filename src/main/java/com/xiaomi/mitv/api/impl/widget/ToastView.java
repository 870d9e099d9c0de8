/*
 * Draws a toast as an overlay window added straight through the WindowManager, with a centred text
 * bubble and four image decorations stacked in one FrameLayout. show() cancels any exit animators
 * still running, detaches the view if attached, adds it as a non-focusable, non-touchable
 * TYPE_TOAST window at the bottom centre, and plays animateIn. hide() plays animateOut, and the
 * end of its last animator removes the window. Children start invisible and are made visible by
 * ShowOnStartListener when their animator begins.
 */
package com.xiaomi.mitv.api.impl.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mibox.gamecenter.R;

import java.util.ArrayList;

public class ToastView extends FrameLayout{
    
    /**
     * Decorations: the short and long middle images flash in and out, and the two side images
     * slide between the text centre and its edges.
     */
    private ImageView shortMiddleView, longMiddleView, rightSideView, leftSideView;
    private TextView messageView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    /**
     * Exit animators from the latest hide; show cancels them and then clears the list.
     */
    private ArrayList<Animator> outAnimators = new ArrayList<Animator>();
    
    
    public ToastView(Context context) {
        super(context);
        initViews();
    }

    public ToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ToastView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }
    
    /**
     * Measures with spec 0 (mode UNSPECIFIED, size 0) only when no height has been measured yet,
     * so the natural size is available before the first layout; a view whose natural height really
     * is 0 is measured again on every call.
     */
    private int getMeasuredHeightOf(View view){
        if(view.getMeasuredHeight() == 0){
            view.measure(0, 0);
        }
        return view.getMeasuredHeight();
    }
    
    /**
     * Same rule as getMeasuredHeightOf, for the width.
     */
    private int getMeasuredWidthOf(View view){
        if(view.getMeasuredWidth() == 0){
            view.measure(0, 0);
        }
        return view.getMeasuredWidth();
    }

    private void initViews(){
        // NOT_FOCUSABLE and NOT_TOUCHABLE let key and touch input go to whatever lies beneath the
        // toast; KEEP_SCREEN_ON holds the display on while the window is attached.
        this.windowManager = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
        this.windowParams = new WindowManager.LayoutParams();
        this.windowParams.height = LayoutParams.WRAP_CONTENT;
        this.windowParams.width = LayoutParams.WRAP_CONTENT;
        this.windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
                                  WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | 
                                  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // TRANSLUCENT keeps the transparent parts of the drawables see-through instead of filling
        // them.
        this.windowParams.format = PixelFormat.TRANSLUCENT;
        this.windowParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        // With no offsets, this gravity puts the window against the bottom edge, centred
        // horizontally.
        this.windowParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        
        // Every child is centred in the frame and starts INVISIBLE; children draw in the order
        // they are added, so the text bubble, added last, sits above the decorations.
        this.shortMiddleView = new ImageView(this.getContext());
        FrameLayout.LayoutParams shortMiddleLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        shortMiddleLayoutParams.gravity = Gravity.CENTER;
        this.shortMiddleView.setLayoutParams(shortMiddleLayoutParams);
        this.shortMiddleView.setImageResource(R.drawable.mitv_toast_light_middle_short);
        this.shortMiddleView.setVisibility(View.INVISIBLE);
        this.addView(shortMiddleView);
        
        this.longMiddleView = new ImageView(this.getContext());
        FrameLayout.LayoutParams longMiddleLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        longMiddleLayoutParams.gravity = Gravity.CENTER;
        this.longMiddleView.setLayoutParams(longMiddleLayoutParams);
        this.longMiddleView.setImageResource(R.drawable.mitv_toast_light_middle_long);
        this.longMiddleView.setVisibility(View.INVISIBLE);
        this.addView(longMiddleView);
        
        this.leftSideView = new ImageView (this.getContext());
        FrameLayout.LayoutParams leftSideLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        leftSideLayoutParams.gravity = Gravity.CENTER;
        this.leftSideView.setLayoutParams(leftSideLayoutParams);
        // Both sides use the same drawable; they differ only in the X positions the animators give
        // them.
        this.leftSideView.setImageResource(R.drawable.mitv_toast_light_two_side);
        this.leftSideView.setVisibility(View.INVISIBLE);
        this.addView(leftSideView);
        
        this.rightSideView = new ImageView (this.getContext());
        FrameLayout.LayoutParams rightSideLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightSideLayoutParams.gravity = Gravity.CENTER;
        this.rightSideView.setLayoutParams(rightSideLayoutParams);
        this.rightSideView.setImageResource(R.drawable.mitv_toast_light_two_side);
        this.rightSideView.setVisibility(View.INVISIBLE);
        this.addView(rightSideView);
        
        this.messageView = new TextView (this.getContext());
        FrameLayout.LayoutParams messageLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        messageLayoutParams.gravity = Gravity.CENTER;
        this.messageView.setLayoutParams(messageLayoutParams);
        this.messageView.setTextColor(Color.WHITE);
        this.messageView.setGravity(Gravity.CENTER);
        this.messageView.setBackgroundResource(R.drawable.mitv_toast_bg);
        this.messageView.setVisibility(View.INVISIBLE);
        // The dimension is already converted to pixels, so COMPLEX_UNIT_PX stops it from being
        // scaled a second time.
        this.messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getContext().getResources().getDimension(R.dimen.mitv_toast_text_size));

        this.addView(messageView);
    }
    
    private void removeFromWindow(){
        // Acts only when attached; an exception from removeView is caught, so the decoration reset
        // below still runs.
        if(this.getParent() != null){
            try{
                this.windowManager.removeView(this);
            }catch(Exception e){
                
            }
            // Sets the decorations to GONE but leaves messageView untouched; each one becomes
            // VISIBLE again when an animator on it starts.
            this.rightSideView.setVisibility(View.GONE);
            this.leftSideView.setVisibility(View.GONE);
            this.longMiddleView.setVisibility(View.GONE);
            this.shortMiddleView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Timeline: the short middle flashes from 0 to 150 ms and the long middle from 75 to 225 ms.
     * From 150 to 300 ms the text widens from zero while both sides slide out from its centre. The
     * alpha runs 0→1→0, so each middle ends fully transparent after its flash.
     */
    private void animateIn(){
        ObjectAnimator shortMiddleAnimator = ObjectAnimator.ofFloat(this.shortMiddleView, "alpha", 0, 1, 0);
        shortMiddleAnimator.setDuration(150);
        shortMiddleAnimator.addListener(new ShowOnStartListener(this.shortMiddleView));
        shortMiddleAnimator.start();
        
        ObjectAnimator longMiddleAnimator = ObjectAnimator.ofFloat(this.longMiddleView, "alpha", 0, 1, 0);
        longMiddleAnimator.setStartDelay(75);
        longMiddleAnimator.setDuration(150);
        longMiddleAnimator.addListener(new ShowOnStartListener(this.longMiddleView));
        longMiddleAnimator.start();
        

        // The pivot sits at the text centre so scaleX grows evenly to both sides; measured sizes
        // are used because the window may not have been laid out yet.
        this.messageView.setPivotX(getMeasuredWidthOf(this.messageView)/2);
        this.messageView.setPivotY(getMeasuredHeightOf(this.messageView)/2);
        // The text stays transparent while the bubble is narrow, and the update listener below
        // restores white once the animation is more than 90% through.
        this.messageView.setTextColor(Color.TRANSPARENT);
        
        ObjectAnimator messageAnimator = ObjectAnimator.ofFloat(this.messageView, "scaleX", 0, 1);
        messageAnimator.setInterpolator(new DecelerateInterpolator());
        messageAnimator.setStartDelay(150);
        messageAnimator.setDuration(150);
        messageAnimator.start();
        messageAnimator.addListener(new ShowOnStartListener(this.messageView));
        messageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if(animation.getAnimatedFraction() > 0.9){
                    messageView.setTextColor(Color.WHITE);
                }
            }
            
        });
        
        // The left side moves its X from half the text width to 0. For example, a 400 px wide text
        // moves it 200 → 0 while it grows vertically from 0.6 to 1 and its alpha falls from 1 to
        // 0.7.
        PropertyValuesHolder leftMove = PropertyValuesHolder.ofFloat("X", new float[]{getMeasuredWidthOf(this.messageView)/2, 0});
        PropertyValuesHolder leftFadeIn = PropertyValuesHolder.ofFloat("alpha", 1, 0.7f);
        PropertyValuesHolder leftScaleIn = PropertyValuesHolder.ofFloat("scaleY", new float[]{0.6f, 1});
        this.leftSideView.setPivotY(getMeasuredHeightOf(this.leftSideView)/2);
        ObjectAnimator leftArrowAnimator = ObjectAnimator.ofPropertyValuesHolder(this.leftSideView, leftMove, leftFadeIn, leftScaleIn);
        leftArrowAnimator.setInterpolator(new DecelerateInterpolator());
        leftArrowAnimator.setStartDelay(150);
        leftArrowAnimator.setDuration(150);
        leftArrowAnimator.addListener(new ShowOnStartListener(this.leftSideView));
        // The side is made INVISIBLE when its slide ends, so it is only visible during the 150 ms
        // sweep.
        leftArrowAnimator.addListener(new HideOnEndListener(this.leftSideView));
        leftArrowAnimator.start();
        
        
        // The right side ends at the text width minus its own width, so its right edge meets the
        // text's right edge; with a 400 px text and a 40 px side it moves 200 → 360.
        PropertyValuesHolder rightMove = PropertyValuesHolder.ofFloat("X", new float[]{getMeasuredWidthOf(this.messageView)/2,
                getMeasuredWidthOf(this.messageView) - getMeasuredWidthOf(this.rightSideView)});
        PropertyValuesHolder rightFadeIn = PropertyValuesHolder.ofFloat("alpha", 1, 0.7f);
        PropertyValuesHolder rightScaleIn = PropertyValuesHolder.ofFloat("scaleY", new float[]{0.6f, 1});
        this.rightSideView.setPivotY(getMeasuredHeightOf(this.rightSideView)/2);
        ObjectAnimator rightArrowAnimator = ObjectAnimator.ofPropertyValuesHolder(this.rightSideView, rightMove, rightFadeIn, rightScaleIn);
        rightArrowAnimator.setInterpolator(new DecelerateInterpolator());
        rightArrowAnimator.setStartDelay(150);
        rightArrowAnimator.setDuration(150);
        rightArrowAnimator.addListener(new ShowOnStartListener(this.rightSideView));
        rightArrowAnimator.addListener(new HideOnEndListener(this.rightSideView));
        rightArrowAnimator.start();
        
    }

    /**
     * Sets the target INVISIBLE when its animator ends; the other callbacks do nothing. Under the
     * Animator contract onAnimationEnd also follows cancel(), so a cancelled slide hides the view
     * as well.
     */
    private static class HideOnEndListener implements Animator.AnimatorListener{
        public View target;
        
        public HideOnEndListener(View target){
            this.target = target;
        }

        @Override
        public void onAnimationCancel(Animator arg0) {
            
        }

        @Override
        public void onAnimationEnd(Animator arg0) {
            this.target.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animator arg0) {
            
        }

        @Override
        public void onAnimationStart(Animator arg0) {
            
        }
        
    }
    
    /**
     * Sets the target VISIBLE when its animator starts. This is how each child gets shown, whether
     * it started INVISIBLE or was set GONE by removeFromWindow.
     */
    private static class ShowOnStartListener implements Animator.AnimatorListener{
        public View target;
        public ShowOnStartListener(View target){
            this.target = target;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            
        }

        @Override
        public void onAnimationStart(Animator animation) {
            this.target.setVisibility(View.VISIBLE);
        }
        
    }
    
    /**
     * Attached only to the long middle's exit animator. Since onAnimationEnd also runs after
     * cancel(), the cancel loop in show triggers removeFromWindow at once, before the new addView.
     */
    private Animator.AnimatorListener dismissListener = new Animator.AnimatorListener() {
        
        @Override
        public void onAnimationStart(Animator animation) {
            
        }
        
        @Override
        public void onAnimationRepeat(Animator animation) {
            
        }
        
        @Override
        public void onAnimationEnd(Animator animation) {
            removeFromWindow();
        }
        
        @Override
        public void onAnimationCancel(Animator animation) {
            
        }
    };

    /**
     * Reverses animateIn starting from each view's current values, so a hide that interrupts the
     * entrance continues from the pose the views are in. In the first 150 ms the sides return to
     * the text centre while fading to 0 and shrinking to 0.6, and the text narrows to zero. Both
     * middles then flash from 150 to 300 ms, and the end of the long middle's flash removes the
     * window.
     */
    private void animateOut(){
        PropertyValuesHolder leftMove = PropertyValuesHolder.ofFloat("X", new float[]{this.leftSideView.getX(), getMeasuredWidthOf(this.messageView)/2 });
        PropertyValuesHolder leftFadeOut = PropertyValuesHolder.ofFloat("alpha", this.leftSideView.getAlpha(), 0);
        PropertyValuesHolder leftScaleOut = PropertyValuesHolder.ofFloat("scaleY", new float[]{this.leftSideView.getScaleY(), 0.6f});
        this.leftSideView.setPivotY(getMeasuredHeightOf(this.leftSideView)/2);
        ObjectAnimator leftArrowOutAnimator = ObjectAnimator.ofPropertyValuesHolder(this.leftSideView, leftMove, leftFadeOut, leftScaleOut);
        leftArrowOutAnimator.setInterpolator(new DecelerateInterpolator());
        leftArrowOutAnimator.setDuration(150);
        leftArrowOutAnimator.addListener(new ShowOnStartListener(this.leftSideView));
        leftArrowOutAnimator.start();
        // Recorded so a show that comes during the exit can cancel it.
        outAnimators.add(leftArrowOutAnimator);
        
        
        PropertyValuesHolder rightMove = PropertyValuesHolder.ofFloat("X", new float[]{this.rightSideView.getX(), getMeasuredWidthOf(this.messageView)/2 });
        PropertyValuesHolder rightFadeOut = PropertyValuesHolder.ofFloat("alpha", this.rightSideView.getAlpha(), 0);
        PropertyValuesHolder rightScaleOut = PropertyValuesHolder.ofFloat("scaleY", new float[]{this.rightSideView.getScaleY(), 0.6f});
        this.rightSideView.setPivotY(getMeasuredHeightOf(this.rightSideView)/2);
        ObjectAnimator rightArrowOutAnimator = ObjectAnimator.ofPropertyValuesHolder(this.rightSideView, rightMove, rightFadeOut, rightScaleOut);
        rightArrowOutAnimator.setInterpolator(new DecelerateInterpolator());
        rightArrowOutAnimator.setDuration(150);
        rightArrowOutAnimator.addListener(new ShowOnStartListener(this.rightSideView));
        rightArrowOutAnimator.start();
        outAnimators.add(rightArrowOutAnimator);
       
        this.messageView.setPivotX(getMeasuredWidthOf(this.messageView)/2);
        this.messageView.setPivotY(getMeasuredHeightOf(this.messageView)/2);
        // White is not restored here; the next animateIn brings the text colour back once its
        // scale is nearly complete.
        this.messageView.setTextColor(Color.TRANSPARENT);
        ObjectAnimator messageOutAnimator = ObjectAnimator.ofFloat(this.messageView, "scaleX", this.messageView.getScaleX(), 0);
        messageOutAnimator.setInterpolator(new DecelerateInterpolator());
        messageOutAnimator.setDuration(150);
        messageOutAnimator.addListener(new ShowOnStartListener(this.messageView));
        messageOutAnimator.start();
        outAnimators.add(messageOutAnimator);

        
        ObjectAnimator shortMiddleOutAnimator = ObjectAnimator.ofFloat(this.shortMiddleView, "alpha", 0, 1, 0);
        shortMiddleOutAnimator.setStartDelay(150);
        shortMiddleOutAnimator.setDuration(150);
        shortMiddleOutAnimator.addListener(new ShowOnStartListener(this.shortMiddleView));
        shortMiddleOutAnimator.start();
        outAnimators.add(shortMiddleOutAnimator);
        
        ObjectAnimator longMiddleOutAnimator = ObjectAnimator.ofFloat(this.longMiddleView, "alpha", 0, 1, 0);
        longMiddleOutAnimator.setStartDelay(150);
        longMiddleOutAnimator.setDuration(150);
        longMiddleOutAnimator.addListener(new ShowOnStartListener(this.longMiddleView));
        // Only this animator removes the window. It and the short middle both end at 300 ms (150
        // ms delay plus 150 ms), the latest point in the exit.
        longMiddleOutAnimator.addListener(this.dismissListener);
        longMiddleOutAnimator.start();
        outAnimators.add(longMiddleOutAnimator);
    }
    
    public void show(){
        // An exit still running from the last hide is cancelled, so its end does not remove this
        // showing. Detaches first so a second show on an attached view does not fail with an
        // already-added error.
        for (Animator animator : outAnimators) {
            animator.cancel();
        }
        outAnimators.clear();
        this.removeFromWindow();
        this.windowManager.addView(this, this.windowParams);
        // Runs straight after addView, before any layout pass, so the geometry comes from
        // getMeasuredWidthOf and getMeasuredHeightOf.
        this.animateIn();
    }

    public void hide(){
        // Returns at once; the window stays attached until the exit's last animator ends, about
        // 300 ms later.
        this.animateOut();
    }
    
    public void setText(CharSequence charSequence) {
        // Changes only the bubble text; the animators read its size from the measured width when
        // they are built.
        this.messageView.setText(charSequence);
        
    }
    
    
}
