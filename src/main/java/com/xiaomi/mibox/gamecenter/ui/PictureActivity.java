/*
 * Shows a full-screen guide page picked by an integer intent extra, laid out in code with no XML.
 * Only type 0 adds content: a centred image above a hint text, stacked in a vertical column. Any
 * other type shows the guide background alone. Pressing B or Select closes the page, and every
 * other key goes to the default Activity handling.
 */
package com.xiaomi.mibox.gamecenter.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mibox.gamecenter.R;

public class PictureActivity extends Activity {
    private RelativeLayout rootLayout;
    private int infoType;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Intent intent = getIntent();
        // The default of 0 means a launch without this extra still shows the type-0 page.
        infoType = intent.getIntExtra("com.xiaomi.mibox.gamecenter.PictureActivity.info", 0);
        rootLayout = new RelativeLayout(this);
        rootLayout.setBackgroundResource(R.drawable.guide_bg);
        Resources resources = getResources();
        ImageView image = new ImageView(this);
        image.setId(52);
        TextView text = new TextView(this);
        text.setTextColor(resources.getColor(R.color.common_text_color));
        // For any other value, the image and text are built but never attached, so the page shows
        // only the background.
        if (infoType == 0) {
            LinearLayout container = new LinearLayout(this);
            container.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams containerLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            containerLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The container is only centred horizontally, so this top margin is what places the
            // column vertically.
            containerLayout.topMargin = resources.getDimensionPixelOffset(R.dimen.picture_page_margin_245);
            rootLayout.addView(container, containerLayout);
            image.setBackgroundResource(R.drawable.handler_url);
            LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imageLayout.gravity = Gravity.CENTER_HORIZONTAL;
            container.addView(image, imageLayout);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, resources.getInteger(R.integer.operator_guide_secondary_text_size));
            text.setText(R.string.hint_purcharge_handler);
            text.setGravity(Gravity.CENTER_HORIZONTAL);
            // The first argument is extra pixels added to each line's height, and the multiplier
            // of 1 keeps the normal line height.
            text.setLineSpacing(resources.getDimensionPixelOffset(R.dimen.gamedetail_margin_top_20), 1f);
            LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textLayout.topMargin = resources.getDimensionPixelOffset(R.dimen.picture_page_margin_74);
            textLayout.gravity = Gravity.CENTER_HORIZONTAL;
            container.addView(text, textLayout);
        }
        setContentView(rootLayout);
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent keyEvent) {
        boolean rc = false;
        // Events that are not key-down skip the B/Select check and go straight to the default
        // handling.
        switch (keyEvent.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (keycode) {
                    case KeyEvent.KEYCODE_BUTTON_B:
                    case KeyEvent.KEYCODE_BUTTON_SELECT:
                        // Returning true consumes the key, so the superclass does not handle the
                        // same press a second time.
                        rc = true;
                        finish();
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
}
