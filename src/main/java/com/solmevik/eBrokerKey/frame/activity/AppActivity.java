package com.solmevik.eBrokerKey.frame.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.solmevik.eBrokerKey.AppManager;

import java.util.concurrent.Future;

/**
 * Base of the app's screens: keeps them on the AppManager stack, shows a wait dialog, and cancels
 * the request held in client when the screen closes.
 */
public class AppActivity extends AppCompatActivity {
    protected Future<?> client;
    private ProgressDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
    }

    public void showWaitDialog(int resId) {
        if (waitDialog == null) {
            waitDialog = new ProgressDialog(this);
            waitDialog.setCancelable(false);
        }
        waitDialog.setMessage(getString(resId));
        waitDialog.show();
    }

    public void hideWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (client != null) {
            client.cancel(true);
        }
        hideWaitDialog();
        AppManager.getAppManager().removeActivity(this);
    }
}
