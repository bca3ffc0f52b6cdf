/*
 * Shows the disclaimer page, bundled as an HTML asset, in a WebView under a toolbar whose back
 * arrow closes the screen. Link clicks stay inside the WebView, and the hardware back key steps
 * back through the WebView's history before leaving the screen.
 */
package com.solmevik.eBrokerKey.business.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solmevik.eBrokerKey.R;
import com.solmevik.eBrokerKey.frame.activity.AppActivity;

public class DisclaimerActivity extends AppActivity {
    protected static final String TAG = "DisclaimerActivity";
    @BindView(R.id.toolbarTitle)
    TextView toolbarTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.webView)
    WebView mWebview;
    private WebSettings mWebSettings;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disclaimer);
        ButterKnife.bind(this);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbarTitle.setText(R.string.disclaimer);
        initWebViewMess();
    }

    private void initWebViewMess() {
        mWebSettings = mWebview.getSettings();
        // JavaScript is turned on, so scripts in the loaded page and in any page it links to will
        // run.
        mWebSettings.setJavaScriptEnabled(true);//支持js
        mWebview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.setWebViewClient(new WebViewClient() {
            // Loading the URL here and returning true keeps followed links in this WebView instead
            // of handing them to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        Configuration config = getResources().getConfiguration();
        String language = config.locale.getLanguage();
        // Every branch of this locale check loads the same asset, so the language and country
        // currently have no effect on which page is shown.
        if (language.endsWith("zh")) {
            String country = config.locale.getCountry();
            if (country.equals("CN")) {
                mWebview.loadUrl("file:///android_asset/eBroker_TC_en.html");
            } else {
                mWebview.loadUrl("file:///android_asset/eBroker_TC_en.html");
            }
        } else {
            mWebview.loadUrl("file:///android_asset/eBroker_TC_en.html");
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the WebView has history, back navigates within it and the event is consumed; once
        // the history is empty, the default handling closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebview.canGoBack()) {
            mWebview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
