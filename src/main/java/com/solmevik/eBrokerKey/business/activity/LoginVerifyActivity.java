/*
 * Shows the details of a pending login and lets the user either reject it or confirm it as their
 * own. The details arrive in the "userBean" intent extra and are put on screen by initView. Each
 * button fills a request struct held on AppContext.getApiInfo(). The struct is then sent either
 * over HTTP to the user's web API URL, when the broker is marked restful, or straight through the
 * key API. On the HTTP path the listeners parse the JSON reply, then close the screen and fire
 * reqloginEvent. On the key API path the screen closes as soon as the request is sent.
 */
package com.solmevik.eBrokerKey.business.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ebroker.struct.DenyLoginField;
import com.ebroker.struct.RspVerifyTokenField;
import com.google.gson.Gson;
import com.solmevik.eBrokerKey.AppContext;
import com.solmevik.eBrokerKey.R;
import com.solmevik.eBrokerKey.SwitchBackgroundCallbacks;
import com.solmevik.eBrokerKey.business.bean.UserBean;
import com.solmevik.eBrokerKey.business.util.CommonHandle;
import com.solmevik.eBrokerKey.common.api.AppHttpRequest;
import com.solmevik.eBrokerKey.common.api.OnResultListener;
import com.solmevik.eBrokerKey.common.api.vo.BaseVo;
import com.solmevik.eBrokerKey.common.util.DateUtil;
import com.solmevik.eBrokerKey.common.util.TDevice;
import com.solmevik.eBrokerKey.common.util.log.LogUtils;
import com.solmevik.eBrokerKey.frame.activity.AppActivity;

import java.util.UUID;

public class LoginVerifyActivity extends AppActivity {
    protected static final String TAG = LoginVerifyActivity.class.getSimpleName();

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.userCode)
    TextView userCode;// user code(account name)
    @BindView(R.id.device)
    TextView device;//device name
    @BindView(R.id.browser)
    TextView browser;//browser
    @BindView(R.id.time)
    TextView time;//date and time
    @BindView(R.id.lastLoginTime)
    TextView lastLoginTime;//last login time
    @BindView(R.id.location)
    TextView location;//location
    @BindView(R.id.lastLoginLocation)
    TextView lastLoginLocation;//last login location

    /**
     * Read from the launching intent in initView. Every click handler and callback reads its
     * broker ID, user code, session ID and web API URL from it.
     */
    private UserBean userBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag value is held in a local and added to the window before the layout is inflated.
        int FLAG_HOMEKEY_DISPATCHED = 0x00200000;
        getWindow().addFlags(FLAG_HOMEKEY_DISPATCHED);
        setContentView(R.layout.login_verify);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        // Hides the default action bar title so that only the custom toolbarTitle text shows.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTitle.setText(R.string.login_verify);
        initView();
    }

    private void initView(){
        try {
            // Any failure in this block, such as absent extras or a formatting error, is caught
            // below and only logged. The screen still opens, with some fields left empty.
            userBean = (UserBean)getIntent().getExtras().get("userBean");
            String userCodeInfo = CommonHandle.getUserCodeInfo(userBean);
            userCode.setText(userBean.getBrokerID() + "(" + userCodeInfo + ")");
            device.setText(userBean.getDeviceOS());
            browser.setText(userBean.getBrowser());
            // The same pattern is used to parse and to print, so a well-formed time is shown in
            // that form.
            time.setText(DateUtil.getDateStr(userBean.getTime(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));
            lastLoginTime.setText(userBean.getLastLoginTime());
            // Location text is set only when the bean's value is non-null and non-empty. Otherwise
            // the view keeps whatever its layout gives it.
            if (userBean.getLocation() != null && !userBean.getLocation().isEmpty()){
                String loc = CommonHandle.getLocationInfo(userBean.getLocation());
                location.setText(loc);
            }
            if (userBean.getLastLoginLocation() != null && !userBean.getLastLoginLocation().isEmpty()){
                String lastLoc = CommonHandle.getLocationInfo(userBean.getLastLoginLocation());
                lastLoginLocation.setText(lastLoc);
            }
            //no web api url given: fall back to the stored one for this user code
            if (userBean.getWebAPIUrl() == null || userBean.getWebAPIUrl().isEmpty()){
            	// The replacement URL is looked up by user code and written back into the bean.
            	// Both HTTP request paths below send to it.
            	userBean.setWebAPIUrl(CommonHandle.getWebApiUrlInfo(userBean.getUserCode()));
                LogUtils.i(TAG, "getWebApiUrlInfo," + userBean.getUserCode() + "," + userBean.getBrokerID() + "," + userBean.getWebAPIUrl());
            }
        } catch (Exception e) {
            if(e.getMessage() != null){
                LogUtils.e(TAG, e.getMessage());
            }
        }
    }

    @OnClick({R.id.denyloginBn, R.id.verifytokenBn})
    public void onViewClicked(View view) {
        // Read fresh on each click from the broker ID. True sends the request over HTTP and closes
        // the screen only when the listener finishes. False calls the key API directly and closes
        // the screen at once.
        boolean isRestful = CommonHandle.getRestfulStatusInfo(userBean.getBrokerID());
        switch (view.getId()) {
            case R.id.denyloginBn://not my login
                // denyLoginInfo is a shared struct on AppContext.getApiInfo(). These fields
                // overwrite whatever an earlier request left there, and they must be filled before
                // either send call reads the struct.
                AppContext.getApiInfo().denyLoginInfo.userCode = userBean.getUserCode();
                AppContext.getApiInfo().denyLoginInfo.sessionID = userBean.getSessionID();
                AppContext.getApiInfo().denyLoginInfo.brokerID = userBean.getBrokerID();
                if (isRestful) {
                    AppContext.getApiInfo().denyLoginInfo.requestHead = "denylogin";
                    AppContext.getApiInfo().denyLoginInfo.time = DateUtil.getCurDateTime();
                    // Each HTTP request gets a new random UUID as its reference, together with the
                    // current time and the "denylogin" head.
                    AppContext.getApiInfo().denyLoginInfo.reference = UUID.randomUUID().toString();
                    AppHttpRequest.getReqDenyLogin(denyCallback, this, userBean.getWebAPIUrl());
                }
                else {
                    // The struct is handed to the key API with no reply awaited here. The screen
                    // then closes and reqloginEvent fires right away.
                    AppContext.getKeyApi().ReqDenyLogin(AppContext.getApiInfo().denyLoginInfo);

                    LoginVerifyActivity.this.finish();
                    AppContext.getBackgroundCallbacks().reqloginEvent();
                }
                LogUtils.i(TAG, "ReqDenyLogin," + userBean.getUserCode() + "," + userBean.getBrokerID() + "," + userBean.getSessionID() + "," + userBean.getWebAPIUrl() + ",isRestful:" + isRestful);
                break;
            case R.id.verifytokenBn://my login
                AppContext.getApiInfo().verifyInfo.userCode = userBean.getUserCode();
                AppContext.getApiInfo().verifyInfo.sessionID = userBean.getSessionID();
                AppContext.getApiInfo().verifyInfo.brokerID = userBean.getBrokerID();
                // The one-time password is computed at press time from the broker ID and user
                // code. It is filled for both the HTTP path and the key API path.
                String otp = AppContext.getKeyApi().CalculateTOTP(userBean.getBrokerID(), userBean.getUserCode());
                AppContext.getApiInfo().verifyInfo.OTP = otp;
                AppContext.getApiInfo().verifyInfo.requestHead = "verifytoken";
                AppContext.getApiInfo().verifyInfo.time = DateUtil.getCurDateTime();
                AppContext.getApiInfo().verifyInfo.reference = UUID.randomUUID().toString();
                AppContext.getApiInfo().verifyInfo.AppVersion = TDevice.getVersionName();
                if (isRestful){
                    AppContext.getApiInfo().verifyInfo.requestHead = "verifytoken";
                    AppContext.getApiInfo().verifyInfo.time = DateUtil.getCurDateTime();
                    // The screen stays open until verifyTokenCallback's onFinish closes it.
                    AppHttpRequest.getReqVerifyToken(verifyTokenCallback, this, userBean.getWebAPIUrl());
                }
                else{
                    AppContext.getKeyApi().ReqVerifyToken(AppContext.getApiInfo().verifyInfo);

                    LoginVerifyActivity.this.finish();
                    AppContext.getBackgroundCallbacks().reqloginEvent();
                }
                LogUtils.i(TAG, "ReqVerifyToken," + userBean.getUserCode() + "," + userBean.getBrokerID() + "," + userBean.getSessionID() + "," + userBean.getWebAPIUrl() + ",isRestful:" + isRestful);
                break;
            default:
                break;
        }
    }
    
    /** // not my login */
    protected OnResultListener denyCallback = new OnResultListener<BaseVo>(){
        @Override
        public void onSuccess(String text) {
            super.onSuccess(text);
            try{
                DenyLoginField denyLoginField = new Gson().fromJson(text, DenyLoginField.class);
                if (denyLoginField.errorCode == 0){
                    AppContext.getKeyApi().UpdateDenyLoginData(denyLoginField);
                    LogUtils.i(TAG, "UpdateDenyLoginData");
                } else{
                    CommonHandle.doErrorMess(denyLoginField.requestHead, denyLoginField.errorCode, denyLoginField.errorMsg);
                    LogUtils.i(TAG, "getDenyLogin," + denyLoginField.toString());
                }
            }catch (Exception e){
                CommonHandle.doErrorMess("", 0, getString(R.string.request_data_failed_tip));
                if(e.getMessage() != null){
                    LogUtils.e(TAG, "getDenyLogin," + e.getMessage());
                }
            }
        }

        @Override
        public void onFailure(String strMsg) {
            // A message starting with "0," also removes this session from
            // SwitchBackgroundCallbacks and shows the rest of the text. For example, "0,Session
            // expired" removes the session and shows "Session expired". Other messages are shown
            // whole.
            if(strMsg.startsWith("0,")){
                SwitchBackgroundCallbacks.rmReqSession(userBean.getSessionID());
                CommonHandle.doErrorMess("", 0, strMsg.substring(2));
            } else{
                CommonHandle.doErrorMess("", 0, strMsg);
            }
            LogUtils.e(TAG, "getDenyLogin," + strMsg);
        }
        
        @Override
        public void onFinish() {
            super.onFinish();
            // Closes the screen and fires reqloginEvent, the same two steps the key API branch
            // runs right after sending.
            LoginVerifyActivity.this.finish();
            AppContext.getBackgroundCallbacks().reqloginEvent();
        }
    };
    /** my login */
    protected OnResultListener verifyTokenCallback = new OnResultListener<BaseVo>(){
        @Override
        public void onSuccess(String text) {
            super.onSuccess(text);
            try{
                RspVerifyTokenField verifyTokenField = new Gson().fromJson(text, RspVerifyTokenField.class);
                if (verifyTokenField.errorCode == 0){//login success
                    AppContext.getKeyApi().UpdateVerifyTokenData(verifyTokenField);
                    LogUtils.i(TAG, "UpdateVerifyTokenData");
                } else{
                    CommonHandle.doErrorMess(verifyTokenField.requestHead, verifyTokenField.errorCode, verifyTokenField.errorMsg);
                    LogUtils.i(TAG, "getVerifyToken," + verifyTokenField.toString());
                }
            }catch (Exception e){
                CommonHandle.doErrorMess("", 0, getString(R.string.request_data_failed_tip));
                if(e.getMessage() != null){
                    LogUtils.e(TAG, "getVerifyToken," + e.getMessage());
                }
            }
        }

        @Override
        public void onFailure(String strMsg) {
            // Same "0," rule as denyCallback. The session is removed and the two-character prefix
            // is dropped before the message is shown.
            if(strMsg.startsWith("0,")){
                SwitchBackgroundCallbacks.rmReqSession(userBean.getSessionID());
                CommonHandle.doErrorMess("", 0, strMsg.substring(2));
            } else{
                CommonHandle.doErrorMess("", 0, strMsg);
            }
            LogUtils.e(TAG, "getVerifyToken," + strMsg);
        }
        
        @Override
        public void onFinish() {
            super.onFinish();
            LoginVerifyActivity.this.finish();
            AppContext.getBackgroundCallbacks().reqloginEvent();
        }
    };
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed by returning true, so this screen cannot be left with back. The
        // user must press one of the two buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
