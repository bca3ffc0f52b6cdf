/*
 * Runs the QR scan screen. A callback on the capture view ends the screen with result code 1001,
 * carrying either the read text or a failure type. The pick button opens the gallery with
 * IndexActivity.REQUEST_IMAGE, and a chosen image's URI is passed back as result 1002. Each path
 * calls setResult before finish, so the caller gets one result. Leaving by the toolbar arrow sets
 * no result, so the caller sees the default RESULT_CANCELED.
 */
package com.solmevik.eBrokerKey.business.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.solmevik.eBrokerKey.IndexActivity;
import com.solmevik.eBrokerKey.R;
import com.solmevik.eBrokerKey.frame.activity.AppActivity;
import com.uuzuche.lib_zxing.activity.CaptureView;
import com.uuzuche.lib_zxing.activity.CodeUtils;

/**
 * Scans a QR code with the camera, or lets the user pick an image of one. Results for the index:
 * 1001 with result_type 1 and result_string when a code was read, result_type 2 when it was not;
 * 1002 with the picked image's URI as data, which the index decodes.
 */
public class ScanActivity extends AppActivity {
    protected static final String TAG = "ScanActivity";
    @BindView(R.id.toolbarTitle)
    TextView toolbarTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.captureView)
    CaptureView captureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        // Hides the default title, because toolbarTitle shows it instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbarTitle.setText(R.string.scan_title);
        // The result codes are 1001 and 1002, not RESULT_OK, so the caller has to compare against
        // these values.
        captureView.setAnalyzeCallback(new CodeUtils.AnalyzeCallback() {
            @Override
            public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
                Intent data = new Intent();
                data.putExtra("result_type", 1);
                data.putExtra("result_string", result);
                setResult(1001, data);
                finish();
            }

            @Override
            public void onAnalyzeFailed() {
                Intent data = new Intent();
                data.putExtra("result_type", 2);
                // The failure result carries no result_string extra, so the caller must check
                // result_type before reading the text.
                setResult(1001, data);
                finish();
            }
        });
    }

    @OnClick(R.id.pickBn)
    public void onViewClicked() {
        // ACTION_PICK on the external images content URI asks a gallery app to return one image.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Uses the index's request code, so this screen and the index agree on the value.
        startActivityForResult(intent, IndexActivity.REQUEST_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without data, leaves the scan screen open and scanning.
        if (requestCode == IndexActivity.REQUEST_IMAGE && resultCode == RESULT_OK && data != null) {
            Intent result = new Intent();
            // Only the URI is forwarded; decoding it is left to the receiver.
            result.setData(data.getData());
            setResult(1002, result);
            finish();
        }
    }
}
