/*
 * Reactivates a user in two steps: request a one-time code by email or SMS, then submit the code.
 * The radio group sets notifyType (2 email, 3 SMS). The code button fills the shared reqOTPInfo
 * struct, and the reactivate button fills reactivateInfo with the typed code. Each request goes
 * over HTTP or through the key API, chosen by the broker's restful flag. HTTP replies come to the
 * listeners, while the masked destination and the close on success come through EventBus events.
 * Registration in onCreate is paired with unregistration in onDestroy.
 */
package com.solmevik.eBrokerKey.business.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ebroker.struct.ReactivateField;
import com.ebroker.struct.ReqOTPField;
import com.google.gson.Gson;
import com.solmevik.eBrokerKey.AppContext;
import com.solmevik.eBrokerKey.R;
import com.solmevik.eBrokerKey.business.bean.EventBean;
import com.solmevik.eBrokerKey.business.bean.ReactivateEventBean;
import com.solmevik.eBrokerKey.business.bean.RepOtpEventBean;
import com.solmevik.eBrokerKey.business.bean.UserBean;
import com.solmevik.eBrokerKey.business.util.ApiInfo;
import com.solmevik.eBrokerKey.business.util.CommonHandle;
import com.solmevik.eBrokerKey.common.api.AppHttpRequest;
import com.solmevik.eBrokerKey.common.api.OnResultListener;
import com.solmevik.eBrokerKey.common.api.vo.BaseVo;
import com.solmevik.eBrokerKey.common.util.DateUtil;
import com.solmevik.eBrokerKey.common.util.DialogHelp;
import com.solmevik.eBrokerKey.common.util.TDevice;
import com.solmevik.eBrokerKey.common.util.log.LogUtils;
import com.solmevik.eBrokerKey.common.widget.ClearableEditText;
import com.solmevik.eBrokerKey.common.widget.CountDownTimerButton;
import com.solmevik.eBrokerKey.frame.activity.AppActivity;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReactivateActivity extends AppActivity implements RadioGroup.OnCheckedChangeListener {
    protected static final String TAG = ReactivateActivity.class.getSimpleName();

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.reactivationType)
    RadioGroup reactivationType;
    @BindView(R.id.email)
    RadioButton email;
    @BindView(R.id.sms)
    RadioButton sms;
    @BindView(R.id.tip)
    TextView tip;
    @BindView(R.id.code)
    ClearableEditText code;
    @BindView(R.id.codeBn)
    CountDownTimerButton codeBn;
    @BindView(R.id.reactivateBn)
    Button reactivateBn;

    /**
     * Read from the launching intent in initView. Both requests take the user code, broker ID and
     * web API URL from it.
     */
    private UserBean userBean;
    /** 2:email, 3:sms */
    private int notifyType = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reactivate);
        ButterKnife.bind(this);
        // Registered before any request can be sent, so that repOtpEvent and reactivateEvent can
        // receive their events.
        EventBus.getDefault().register(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbarTitle.setText(R.string.reactivation);
        initView();
    }

    private void initView(){
        userBean = (UserBean)getIntent().getExtras().get("userBean");
        // The broker ID is stored on ApiInfo before either request struct is filled.
        ApiInfo.setBrokerID(userBean.getBrokerID());
        reactivationType.setOnCheckedChangeListener(this);
        codeBn.setClickAfter(getString(R.string.reactivation_repeat_tip));
        codeBn.setClickBeffor(getString(R.string.reactivation_send_code));
        // 60000 ms makes the code button count down for 60 seconds, showing the repeat label while
        // counting and the send label before.
        codeBn.setDuration(60000);
    }

    @OnClick({R.id.codeBn, R.id.reactivateBn})
    public void onViewClicked(View view) {
        // An exception from either handler is caught and only logged, leaving the screen as it
        // was.
        try{
            switch (view.getId()){
                case R.id.codeBn:
                    checkGetOtpEvent();
                    break;
                case R.id.reactivateBn:
                    checkReactivateEvent();
                    break;
            }
        }catch (Exception e){
            if(e.getMessage() != null){
                LogUtils.e(TAG, e.getMessage());
            }
        }
    }

    private void checkGetOtpEvent(){
        if (TDevice.hasInternet()){//有网络
            // The countdown starts before the request is sent, so the button stays locked for 60
            // seconds even if the request then fails. With no network the timer is stopped and a
            // dialog is shown instead.
            codeBn.setStartTimer(true);
            AppContext.getApiInfo().reqOTPInfo.userCode = userBean.getUserCode();
            AppContext.getApiInfo().reqOTPInfo.notifyType = notifyType;
            AppContext.getApiInfo().reqOTPInfo.brokerID = userBean.getBrokerID();
            // Each request gets a new random UUID reference. The HTTP path also sets the
            // "requestotp" head and the current time.
            AppContext.getApiInfo().reqOTPInfo.reference = UUID.randomUUID().toString();
            boolean isRestful = CommonHandle.getRestfulStatusInfo(userBean.getBrokerID());
            if (isRestful){
                AppContext.getApiInfo().reqOTPInfo.requestHead = "requestotp";
                AppContext.getApiInfo().reqOTPInfo.time = DateUtil.getCurDateTime();
                AppHttpRequest.getReqOTP(otpCallback, this, userBean.getWebAPIUrl());
            }
            else{
                AppContext.getKeyApi().ReqOTP(AppContext.getApiInfo().reqOTPInfo);
            }
            LogUtils.i(TAG, "ReqOTP," + userBean.getUserCode() + "," + userBean.getBrokerID() + "," + notifyType + "," + userBean.getWebAPIUrl() + ",isRestful:" + isRestful);
        }else{//无网络
            codeBn.setStartTimer(false);
            DialogHelp.getMessageDialog(this, getString(R.string.no_network_err_tip)).create().show();
        }
    }

    /**
     * Parses the reply as ReqOTPField. Error code 0 passes it to UpdateRequestOTPData, and any
     * other code shows the server's message. There is no onFinish override here, so the screen
     * stays open whatever the result.
     */
    protected OnResultListener otpCallback = new OnResultListener<BaseVo>(){
        @Override
        public void onSuccess(String text) {
            super.onSuccess(text);
            try{
                ReqOTPField otpField = new Gson().fromJson(text, ReqOTPField.class);
                if (otpField.errorCode == 0){//success
                    AppContext.getKeyApi().UpdateRequestOTPData(otpField);
                    LogUtils.i(TAG, "UpdateRequestOTPData");
                } else{
                    CommonHandle.doErrorMess(otpField.requestHead, otpField.errorCode, otpField.errorMsg);
                    LogUtils.i(TAG, "getOtp," + otpField.toString());
                }
            }catch (Exception e){
                CommonHandle.doErrorMess("", 0, getString(R.string.request_data_failed_tip));
                if(e.getMessage() != null){
                    LogUtils.e(TAG, "getOtp," + e.getMessage());
                }
            }
        }

        @Override
        public void onFailure(String strMsg) {
            // Unlike the LoginVerifyActivity listeners, there is no "0," prefix handling: the
            // message is shown as it arrives.
            CommonHandle.doErrorMess("", 0, strMsg);
            LogUtils.e(TAG, "getOtp," + strMsg);
        }
    };

    private void checkReactivateEvent(){
        // The typed code is trimmed. An empty result shows a prompt dialog and returns before the
        // network check, so nothing is sent.
        String otp = code.getText().toString().trim();
        if (TextUtils.isEmpty(otp)) {
            DialogHelp.getMessageDialog(this, getString(R.string.reactivation_input_code_tip)).create().show();
            return;
        }
        if (TDevice.hasInternet()){//有网络
            AppContext.getApiInfo().reactivateInfo.userCode = userBean.getUserCode();
            AppContext.getApiInfo().reactivateInfo.OTP = otp;
            AppContext.getApiInfo().reactivateInfo.brokerID = userBean.getBrokerID();
            AppContext.getApiInfo().reactivateInfo.reference = UUID.randomUUID().toString();
            boolean isRestful = CommonHandle.getRestfulStatusInfo(userBean.getBrokerID());
            if (isRestful){
                AppContext.getApiInfo().reactivateInfo.requestHead = "reactivate";
                AppContext.getApiInfo().reactivateInfo.time = DateUtil.getCurDateTime();
                AppHttpRequest.getReqReactivate(reactivateCallback, this, userBean.getWebAPIUrl());
            }
            else{
                AppContext.getKeyApi().ReqReactivate(AppContext.getApiInfo().reactivateInfo);
            }
            LogUtils.i(TAG, "ReqReactivate," + userBean.getUserCode() + "," + userBean.getBrokerID() + "," + userBean.getWebAPIUrl() + ",isRestful:" + isRestful);
        }else{//无网络
            DialogHelp.getMessageDialog(this, getString(R.string.no_network_err_tip)).create().show();
        }
    }

    protected OnResultListener reactivateCallback = new OnResultListener<BaseVo>(){
        @Override
        public void onSuccess(String text) {
            super.onSuccess(text);
            try{
                ReactivateField reactivateField = new Gson().fromJson(text, ReactivateField.class);
                if (reactivateField.errorCode == 0){//success
                    // On success the stored alias for this broker and user is reset to an empty
                    // string before the reply is passed to UpdateReactivateData.
                    CommonHandle.setUserAlias(reactivateField.brokerID, reactivateField.userCode, "");

                    AppContext.getKeyApi().UpdateReactivateData(reactivateField);
                    LogUtils.i(TAG, "UpdateReactivateData");
                } else{
                    CommonHandle.doErrorMess(reactivateField.requestHead, reactivateField.errorCode, reactivateField.errorMsg);
                    LogUtils.i(TAG, "getReactivate," + reactivateField.toString());
                }
            }catch (Exception e){
                CommonHandle.doErrorMess("", 0, getString(R.string.request_data_failed_tip));
                if(e.getMessage() != null){
                    LogUtils.e(TAG, "getReactivate," + e.getMessage());
                }
            }
        }

        @Override
        public void onFailure(String strMsg) {
            CommonHandle.doErrorMess("", 0, strMsg);
            LogUtils.e(TAG, "getReactivate," + strMsg);
        }
    };

    /**
     * Any other checked ID leaves notifyType unchanged.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId){
            case R.id.email:
                notifyType = 2;
                break;
            case R.id.sms:
                notifyType = 3;
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void repOtpEvent(RepOtpEventBean eventBean) {
        ReqOTPField rspOTPField = eventBean.getInfo();
        String notifyAddress = rspOTPField.notifyAddress;
        // The email address hides its first three characters, so "abcdefg" shows as "***defg". The
        // phone number keeps only its last three, so "1234567" shows as "***567". Any other notify
        // type leaves the tip text unchanged.
        if (2 == rspOTPField.notifyType){
            tip.setText(String.format(getString(R.string.reactivation_email_tip), ("***" + notifyAddress.substring(3, notifyAddress.length()))));
        } else if (3 == rspOTPField.notifyType){
            tip.setText(String.format(getString(R.string.reactivation_phone_tip), ("***" + notifyAddress.substring(notifyAddress.length() - 3, notifyAddress.length()))));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reactivateEvent(ReactivateEventBean eventBean) {
        // Closes the screen, then posts EventBean(1) so that other subscribers can react to the
        // completed reactivation.
        finish();
        EventBus.getDefault().post(new EventBean(1));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so no events are delivered after this point.
        EventBus.getDefault().unregister(this);
    }
}
