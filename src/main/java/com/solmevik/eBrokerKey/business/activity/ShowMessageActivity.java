/*
 * Shows the "message" extra in a padded TextView built in code, with no layout resource.
 */
package com.solmevik.eBrokerKey.business.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.solmevik.eBrokerKey.frame.activity.AppActivity;

/**
 * Shows the text of the "message" extra.
 */
public class ShowMessageActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // Converts 16 dp to pixels: a density of 2.0 gives 32 px, and Math.round handles
        // fractional densities.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        // When the extra is missing, getStringExtra returns null, and TextView shows that as empty
        // text.
        text.setText(getIntent().getStringExtra("message"));
        setContentView(text);
    }
}
