/*
 * First-run terms screen that shows the same bundled HTML asset, with agree and disagree buttons
 * and a checkbox. Its views and clicks are wired by the companion
 * InitDisclaimerActivity_ViewBinding, which ButterKnife.bind installs. The checkbox writes
 * AppContext.setNOShowTc on every toggle. Agree replaces the task with IndexActivity, and disagree
 * resets that flag to false and closes.
 */
package com.solmevik.eBrokerKey.business.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.solmevik.eBrokerKey.AppContext;
import com.solmevik.eBrokerKey.IndexActivity;
import com.solmevik.eBrokerKey.R;
import com.solmevik.eBrokerKey.frame.activity.AppActivity;

public class InitDisclaimerActivity extends AppActivity {
    protected static final String TAG = "InitDisclaimerActivity";
    TextView toolbarTitle;
    Toolbar toolbar;
    WebView mWebview;
    CheckBox checkbox;
    private WebSettings mWebSettings;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.init_disclaimer);
        ButterKnife.bind(this);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTitle.setText(R.string.disclaimer);
        initWebViewMess();
        // The flag is saved on every toggle, before either button is pressed, so pressing disagree
        // has to clear it again.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppContext.setNOShowTc(isChecked);
            }
        });
    }
    private void initWebViewMess() {
        mWebSettings = mWebview.getSettings();
        mWebSettings.setJavaScriptEnabled(true);//支持js
        mWebview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        Configuration config = getResources().getConfiguration();
        String language = config.locale.getLanguage();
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
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebview.canGoBack()) {
            mWebview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Both buttons route here through the binding class, and the branch is chosen by view id; any
     * other id is ignored.
     */
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.agreeBn:

                Intent intent = new Intent(InitDisclaimerActivity.this, IndexActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity in the current task, so
                // back from IndexActivity cannot return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
            case R.id.disagreeBn:
                // Resets the flag even if the checkbox was ticked, so declining never keeps the
                // checkbox choice.
                AppContext.setNOShowTc(false);
                finish();
                break;
        }
    }
}
