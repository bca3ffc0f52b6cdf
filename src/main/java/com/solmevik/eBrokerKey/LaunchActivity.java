package com.solmevik.eBrokerKey;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.solmevik.eBrokerKey.business.activity.InitDisclaimerActivity;
import com.solmevik.eBrokerKey.frame.activity.AppActivity;

/**
 * Guide of the first start. The count falls once a second; at 0, or on a tap on it, the terms
 * screen opens and the guide closes.
 */
public class LaunchActivity extends AppActivity {
    /** Bound by LaunchActivity_ViewBinding. */
    TextView count;
    private int seconds = 3;
    private boolean opened;
    private Handler handler = new Handler();
    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            seconds--;
            if (seconds <= 0) {
                openDisclaimer();
                return;
            }
            count.setText(getString(R.string.guide_skip, seconds));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch);
        ButterKnife.bind(this);
        count.setText(getString(R.string.guide_skip, seconds));
        handler.postDelayed(tick, 1000);
    }

    /** Wired to the count view by LaunchActivity_ViewBinding. */
    void onClick() {
        openDisclaimer();
    }

    /** Opens the terms screen once, whichever of the tap and the count comes first. */
    private void openDisclaimer() {
        if (opened) return;
        opened = true;
        handler.removeCallbacks(tick);
        startActivity(new Intent(this, InitDisclaimerActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(tick);
    }
}
