/*
 * Shows a splash screen for one second, then opens the guide screen LaunchActivity on the first
 * run or IndexActivity otherwise, and closes itself. onCreate picks the target with
 * AppContext.isFristStart() and posts a delayed message. The handler starts the chosen activity,
 * and onDestroy drops any message still pending.
 */
package com.solmevik.eBrokerKey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class AppSplash extends Activity {
    /*** 跳转到新手引导 */
    private static final int SWITCH_GUIDACTIVITY = 1001;

    /*** 跳转系统主界面 */
    private static final int SWITCH_MAINACTIVITY = 1000;

    /**
     * Built with no Looper argument while the activity is created, so it runs on the main thread
     * and the switch happens on the UI thread.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SWITCH_MAINACTIVITY:
                    Intent intent = new Intent();
                    intent.setClass(AppSplash.this, IndexActivity.class);
                    startActivity(intent);
                    // Finishing takes the splash off the back stack, so Back from the next screen
                    // does not return here.
                    AppSplash.this.finish();
                    break;
                case SWITCH_GUIDACTIVITY:
                    Intent i = new Intent();
                    i.setClass(AppSplash.this, LaunchActivity.class);
                    startActivity(i);
                    AppSplash.this.finish();
                    break;
            }
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //判断程序第一次运行
        AppContext.getInstance();
        if (AppContext.isFristStart()) {
            mHandler.sendEmptyMessageDelayed(SWITCH_GUIDACTIVITY, 1000);
        } else {
            mHandler.sendEmptyMessageDelayed(SWITCH_MAINACTIVITY, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash closed within its second opens nothing.
        mHandler.removeCallbacksAndMessages(null);
    }
}
