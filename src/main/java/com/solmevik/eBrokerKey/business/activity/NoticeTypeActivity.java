package com.solmevik.eBrokerKey.business.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solmevik.eBrokerKey.R;
import com.solmevik.eBrokerKey.business.bean.UserBean;
import com.solmevik.eBrokerKey.business.util.CommonHandle;
import com.solmevik.eBrokerKey.common.util.PreferenceUtil;
import com.solmevik.eBrokerKey.frame.activity.AppActivity;

/**
 * Lets the user choose how notices for one account are sent: by e-mail (2) or SMS (3), the
 * notify types of the reactivation screen. The choice is kept per account, e-mail by default.
 */
public class NoticeTypeActivity extends AppActivity {
    protected static final String TAG = "NoticeTypeActivity";
    @BindView(R.id.toolbarTitle)
    TextView toolbarTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.account)
    TextView account;
    @BindView(R.id.noticeType)
    RadioGroup noticeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_type);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbarTitle.setText(R.string.notice_type);
        UserBean userBean = (UserBean) getIntent().getExtras().get("userBean");
        account.setText(userBean.getBrokerID() + "(" + CommonHandle.getUserCodeInfo(userBean) + ")");
        // Same key shape as the alias, so each account keeps its own choice.
        final String key = "BRK_" + userBean.getBrokerID() + "_ACCT_" + userBean.getUserCode() + "_NOTICE";
        noticeType.check("3".equals(PreferenceUtil.getString(key, "2")) ? R.id.sms : R.id.email);
        // The choice is saved as soon as it changes.
        noticeType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                PreferenceUtil.commitString(key, checkedId == R.id.sms ? "3" : "2");
            }
        });
    }
}
