/*
 * Lets the user enter an activation string, checks it, and splits it into an activation code and a
 * broker id. If a key for that pair already exists, it posts it on the EventBus as a
 * RetryEventBean and closes; otherwise it runs a two-step network flow. First, ssmCallback handles
 * the gateway (SSM) reply; then activation runs either over HTTP, whose reply lands in
 * activateCallback, or through the key API's ReqActivate. scanActCode and scanBrokerId are written
 * on each click and read later by the asynchronous callbacks. The activity is registered on the
 * EventBus from onCreate to onDestroy, and any EventBean closes it.
 */
package com.solmevik.eBrokerKey.business.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ebroker.struct.ReqActivateField;
import com.ebroker.struct.RspGetSSMField;
import com.google.gson.Gson;
import com.solmevik.eBrokerKey.AppContext;
import com.solmevik.eBrokerKey.R;
import com.solmevik.eBrokerKey.business.bean.EventBean;
import com.solmevik.eBrokerKey.business.bean.RetryEventBean;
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
import com.solmevik.eBrokerKey.frame.activity.AppActivity;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddAccountActivity extends AppActivity {
    protected static final String TAG = "AddAccountActivity";
    @BindView(R.id.toolbarTitle)
    TextView toolbarTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.codeText)
    ClearableEditText codeText;
    @BindView(R.id.addBn)
    Button addBn;
    /**
     * Hold the values from the most recent valid submission; ssmCallback reads them when the
     * gateway reply arrives, so a second click before that reply would replace them.
     */
    private String scanActCode;
    private String scanBrokerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_account);
        ButterKnife.bind(this);
        // Needed so activateEvent receives EventBean posts; paired with the unregister in
        // onDestroy.
        EventBus.getDefault().register(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbarTitle.setText(R.string.activate_add);
    }

    @OnClick(R.id.addBn)
    public void onViewClicked() {

        String input = codeText.getText().toString().trim();
        // Allows only ASCII letters, digits and '&'. The pattern uses '*', so an empty string
        // passes here and is rejected by the length check below.
        if (!input.matches("[0-9a-zA-Z&]*")) {
            DialogHelp.getMessageDialog(this, getString(R.string.activate_input_tip)).create().show();
            return;
        }
        // Length must be 22 to 44 inclusive, which keeps substring(0, 20) in range and leaves a 2
        // to 24 character broker id; for example, a 30-character input gives a 20-character code
        // and a 10-character broker id.
        if (TextUtils.isEmpty(input) || 22 > input.length() || 44 < input.length()) {
            DialogHelp.getMessageDialog(this, getString(R.string.activate_input_tip)).create().show();
            return;
        }
        // Checked before any request, so nothing is sent while offline.
        if (!TDevice.hasInternet()) {
            CommonHandle.doErrorMess("", 0, getString(R.string.no_network_err_tip));
            return;
        }
        // The first 20 characters are the activation code, the rest is the broker id
        scanActCode = input.substring(0, 20);
        input = input.substring(20, input.length());
        // substring(0, length) takes the whole remainder, so the broker id is everything after the
        // first 20 characters.
        scanBrokerId = input.substring(0, input.length());
        UserBean userBean = CommonHandle.getKeyByCode(scanActCode, scanBrokerId);
        // No stored key matches this code and broker, so activation starts from the gateway
        // request.
        if (userBean == null) {
            //直接添加
            ApiInfo.setBrokerID(scanBrokerId);
            AppHttpRequest.getTokenGateway(ssmCallback, this, scanBrokerId);
        } else {
            // A key already exists: it is handed to EventBus subscribers and this screen closes
            // without any network request.
            EventBus.getDefault().post(new RetryEventBean(userBean));
            finish();
        }
    }

    /**
     * Handles the gateway reply: it parses it into RspGetSSMField, stores it, and picks the
     * activation route.
     */
    protected OnResultListener ssmCallback = new OnResultListener<BaseVo>() {
        @Override
        public void onStart() {
            showWaitDialog(R.string.loading);
        }

        @Override
        public void onSuccess(String string) {
            super.onSuccess(string);
            try {
                Gson gson = new Gson();
                RspGetSSMField rspGetSSMField = gson.fromJson(string,
                        RspGetSSMField.class);

                // An errorCode of 0 means success; any other value is shown to the user together
                // with the server's message.
                if (rspGetSSMField.errorCode == 0) {
                    boolean isRestful = CommonHandle.getRestfulStatusInfo(rspGetSSMField.brokerID);
                    // The restful flag is stored on the record before UpdateGetSSMData so the
                    // saved SSM data carries it.
                    rspGetSSMField.RestfulStatus = isRestful;//是否是restful接口
                    AppContext.getKeyApi().UpdateGetSSMData(rspGetSSMField);//更新SSM
                    LogUtils.i(TAG, "UpdateGetSSMData");
                    // Restful brokers activate over HTTP against the webApiURL from this reply,
                    // and that result comes back in activateCallback. Other brokers fill the
                    // shared activateInfo and call ReqActivate directly, which bypasses
                    // activateCallback.
                    if (isRestful) {
                        //激活
                        AppHttpRequest.getReqActivate(activateCallback, AddAccountActivity.this, rspGetSSMField.webApiURL,
                                scanBrokerId, scanActCode);
                    } else {
                        //激活
                        AppContext.getApiInfo().activateInfo.activationCode = scanActCode;
                        AppContext.getApiInfo().activateInfo.brokerID = scanBrokerId;
                        AppContext.getApiInfo().activateInfo.deviceToken = AppContext.getmDeviceToken();
                        AppContext.getApiInfo().activateInfo.requestHead = "acttoken";
                        AppContext.getApiInfo().activateInfo.time = DateUtil.getCurDateTime();
                        // Each activation request gets a new random reference.
                        AppContext.getApiInfo().activateInfo.reference = UUID.randomUUID().toString();
                        AppContext.getKeyApi().ReqActivate(AppContext.getApiInfo().activateInfo);
                        LogUtils.i("ReqActivate", scanBrokerId + ",isRestful:" + isRestful);
                    }
                } else {
                    CommonHandle.doErrorMess(rspGetSSMField.requestHead, rspGetSSMField.errorCode, rspGetSSMField.errorMsg);
                    LogUtils.i(TAG, "getTokenGateway," + rspGetSSMField.toString());
                }

            } catch (Exception e) {
                // Reached on malformed JSON, or when a parsed reply is null and reading errorCode
                // throws; either way the user sees a generic failure message.
                CommonHandle.doErrorMess("", 0, getString(R.string.request_data_failed_tip));
                if (e.getMessage() != null) {
                    LogUtils.e(TAG, "getTokenGateway," + e.getMessage());
                }

            }
        }

        @Override
        public void onFailure(String strMsg) {
            CommonHandle.doErrorMess("", 0, strMsg);
            LogUtils.e(TAG, "getTokenGateway," + strMsg);
        }

        @Override
        public void onFinish() {
            // The dialog is left alone when the activity is already closing, so a late response
            // does not touch a window that is going away.
            if (!isFinishing()) {
                hideWaitDialog();
            }
        }
    };



    /**
     * Runs on the main thread because it calls finish(); any EventBean posted while this screen is
     * registered closes it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void activateEvent(EventBean eventBean) {
        finish();
    }
    /**
     * Handles the HTTP activation reply for restful brokers; on errorCode 0 it passes the parsed
     * result to UpdateActivateData.
     */
    protected OnResultListener activateCallback = new OnResultListener<BaseVo>() {

        @Override
        public void onStart() {
            showWaitDialog(R.string.loading);
        }

        @Override
        public void onSuccess(String string) {
            super.onSuccess(string);

            try {
                Gson gson = new Gson();
                ReqActivateField reqldField = gson.fromJson(string,
                        ReqActivateField.class);

                if (reqldField.errorCode == 0) {
                    AppContext.getKeyApi().UpdateActivateData(reqldField);
                    LogUtils.i(TAG, "UpdateActivateData");
                } else {
                    CommonHandle.doErrorMess(reqldField.requestHead, reqldField.errorCode, reqldField.errorMsg);
                    LogUtils.i(TAG, "getssm," + reqldField.toString());
                }

            } catch (Exception e) {
                CommonHandle.doErrorMess("", 0, getString(R.string.request_data_failed_tip));
                if (e.getMessage() != null) {
                    LogUtils.e(TAG, "getssm," + e.getMessage());
                }
            }
        }

        @Override
        public void onFailure(String strMsg) {
            CommonHandle.doErrorMess("", 0, strMsg);
            LogUtils.e(TAG, "getssm," + strMsg);
        }

        @Override
        public void onFinish() {
            if (!isFinishing()) {
                hideWaitDialog();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so the EventBus no longer holds this destroyed activity or delivers events
        // to it.
        EventBus.getDefault().unregister(this);
    }
}
