/*
 * Activity that Umeng opens for notification clicks. It shows the index layout and logs the body
 * extra of each message passed to onMessage.
 */
package com.solmevik.eBrokerKey;

import android.content.Intent;
import android.os.Bundle;

import com.umeng.message.UmengNotifyClickActivity;
import com.solmevik.eBrokerKey.common.util.log.LogUtils;

public class MipushTestActivity extends UmengNotifyClickActivity {
    private static String TAG = MipushTestActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index);
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        // getStringExtra gives null when the intent has no body extra.
        String body = intent.getStringExtra("body");
        LogUtils.i(TAG, body);
    }
}
