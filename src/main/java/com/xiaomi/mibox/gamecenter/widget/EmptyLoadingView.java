package com.xiaomi.mibox.gamecenter.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.loader.ResultListener;

/**
 * Covers a list while its loader runs: a spinner while nothing is shown yet, the empty text when
 * the load ended without data, and nothing (GONE) once there is data.
 */
public class EmptyLoadingView extends RelativeLayout implements ResultListener {
    private ProgressBar progressBar;
    private TextView emptyText;
    private boolean loadingShown = true;

    public EmptyLoadingView(Context context) {
        super(context);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(progressBar, params);

        emptyText = new TextView(context);
        emptyText.setTextColor(Color.WHITE);
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.text_font_size_32));
        emptyText.setText(R.string.text_list_empty);
        emptyText.setVisibility(View.GONE);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(emptyText, params);
    }

    /**
     * With false the view stays blank while loading instead of showing the spinner.
     */
    public void setLoadingShown(boolean shown) {
        loadingShown = shown;
        if (emptyText.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    public void setEmptyText(String text) {
        emptyText.setText(text);
    }

    private void startLoading() {
        setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        progressBar.setVisibility(loadingShown ? View.VISIBLE : View.GONE);
    }

    /**
     * hasData hides the view. Otherwise the spinner stays while more loading is to come, else the
     * empty text replaces it.
     */
    public void stopLoading(boolean hasData, boolean loading) {
        if (hasData) {
            setVisibility(View.GONE);
        } else if (loading) {
            startLoading();
        } else {
            setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the listener is attached; a loader with no data is about to load.
     */
    @Override
    public void onStatusChanged(boolean hasData, boolean loading) {
        stopLoading(hasData, true);
    }

    /**
     * Called as each load task starts.
     */
    @Override
    public void onLoadStarted(boolean hasData) {
        stopLoading(hasData, true);
    }

    /**
     * Called as each load task ends; pending is true while the loader has tasks left.
     */
    @Override
    public void onLoadFinished(boolean hasData, boolean pending) {
        stopLoading(hasData, pending);
    }
}
