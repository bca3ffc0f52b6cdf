/*
 * Shows a centred spinner and a message over a list, both switched by one int state. The tap
 * listener is stored once and forwarded only in the error and empty states, so taps while loading
 * or hidden do nothing.
 */
package com.solmevik.eBrokerKey.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solmevik.eBrokerKey.R;

/**
 * Covers a list while it loads, fails or is empty. Types: 1 network error, 2 loading, 3 no data,
 * 4 hidden. A tap in states 1 and 3 calls the layout click listener.
 */
public class AppEmptyLayout extends LinearLayout {
    private ProgressBar progress;
    private TextView text;
    /**
     * The layout starts in the loading state, and the constructor's setErrorType(2) makes the
     * views match it.
     */
    private int errorType = 2;
    private View.OnClickListener listener;

    public AppEmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        inflate(context, R.layout.app_empty_layout, this);
        progress = findViewById(R.id.emptyProgress);
        text = findViewById(R.id.emptyText);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((errorType == 1 || errorType == 3) && listener != null) {
                    listener.onClick(v);
                }
            }
        });
        setErrorType(2);
    }

    public void setErrorType(int type) {
        errorType = type;
        // GONE, not INVISIBLE, so the hidden layout also gives up its space.
        setVisibility(type == 4 ? GONE : VISIBLE);
        progress.setVisibility(type == 2 ? VISIBLE : GONE);
        if (type == 1) {
            text.setText(R.string.empty_network_error);
        } else if (type == 3) {
            text.setText(R.string.empty_no_data);
        } else {
            // Every type other than 1 and 3 lands here. For example, type 5 stays visible with the
            // loading text but no spinner, and type 4 sets the loading text while hidden.
            text.setText(R.string.loading);
        }
    }

    public void setOnLayoutClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }
}
