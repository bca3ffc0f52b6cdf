/*
 * Receives the native key library's callbacks and turns them into app actions. Most replies are
 * only logged, and several become EventBus posts. Error and login replies are wrapped in Messages
 * for mHandler. That handler was created with the no-arg Handler constructor, so it runs on the
 * looper of the thread that built this object, where it shows toasts or opens the login
 * verification screen. Device-token replies apply the same one-time NEWDEVICEID rule as
 * CommonHandle.deviceTokenCallback.
 */
package com.solmevik.eBrokerKey.business.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ebroker.eBrokerKeySPI;
import com.ebroker.struct.ConnectStatusField;
import com.ebroker.struct.DeleteKeyField;
import com.ebroker.struct.DenyLoginField;
import com.ebroker.struct.DeviceTokenField;
import com.ebroker.struct.GeneralErrorField;
import com.ebroker.struct.ReactivateField;
import com.ebroker.struct.ReqAckTokenField;
import com.ebroker.struct.ReqActivateField;
import com.ebroker.struct.ReqOTPField;
import com.ebroker.struct.RspGetSSMField;
import com.ebroker.struct.RspLoginField;
import com.ebroker.struct.RspVerifyTokenField;
import com.solmevik.eBrokerKey.AppContext;
import com.solmevik.eBrokerKey.AppManager;
import com.solmevik.eBrokerKey.business.activity.LoginVerifyActivity;
import com.solmevik.eBrokerKey.business.bean.EventBean;
import com.solmevik.eBrokerKey.business.bean.ReactivateEventBean;
import com.solmevik.eBrokerKey.business.bean.RepOtpEventBean;
import com.solmevik.eBrokerKey.business.bean.UserBean;
import com.solmevik.eBrokerKey.common.util.PreferenceUtil;
import com.solmevik.eBrokerKey.common.util.StringUtils;
import com.solmevik.eBrokerKey.common.util.log.LogUtils;

import org.greenrobot.eventbus.EventBus;

public class CustomSPI extends eBrokerKeySPI {

    protected static final String TAG = "CustomSPI";
    /**
     * Used to start LoginVerifyActivity from the handler.
     */
    private Context context;

    public CustomSPI(Context context) {
        this.context = context;
    }

    /**
     * what 0 carries an error message and its request head. what 1 carries a login reply as a
     * serialized UserBean.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            if (msg.what == 0) {
                String errMsg = data.getString("errorMsg");
                String requestHead =  data.getString("requestHead");
                // Error code 0 skips doErrorMess's -1/-2 path. The request head then acts as the
                // lookup key, and a blank head falls back to the raw message.
                CommonHandle.doErrorMess(requestHead,0,errMsg);
            } else if (1==msg.what) {
                UserBean mUserBean = (UserBean) data.get("userBean");
                // The session ID of the new login goes to AppManager before the verification
                // screen opens.
                AppManager.getAppManager().deleteSameUserActivity(mUserBean.getSessionID());
                Intent intent = new Intent(context, LoginVerifyActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//开启新的任务栈
                // The whole bundle, including "userBean", becomes the activity's extras.
                intent.putExtras(data);
                context.startActivity(intent);
            }
        }
    };

    @Override
    public void OnRspGenericMessage(String msg) {
        LogUtils.i(TAG, "OnRspGenericMessage: " + msg);
    }

    @Override
    public void OnGeneralErrorMessage(GeneralErrorField GeneralErrorField) {
        Message msg = new Message();
        msg.what = 0;
        Bundle b = new Bundle();
        b.putString("errorMsg", GeneralErrorField.errorMsg);
        b.putString("requestHead", GeneralErrorField.requestHead);
        msg.setData(b);
        mHandler.sendMessage(msg);

        LogUtils.i(TAG, "OnGeneralErrorMessage: " + GeneralErrorField.toString());
    }

    @Override
    public void OnRspDenyLoginMessage(DenyLoginField DenyLoginField) {
        LogUtils.i(TAG, "OnRspDenyLoginMessage: " + DenyLoginField.toString());
    }

    @Override

    public void OnRspDeviceTokenMessage(DeviceTokenField DeviceTokenField) {
        LogUtils.i(TAG, "OnRspDeviceTokenMessage: " + DeviceTokenField.toString());
        // Runs only while no NEWDEVICEID is stored. Unlike the HTTP path, it does not call
        // UpdateDeviceTokenData.
        if (PreferenceUtil.getString("NEWDEVICEID","").length()<=0){
            if (DeviceTokenField.status==1&&!StringUtils.isEmpty(DeviceTokenField.deviceID)&&StringUtils.isEmpty(PreferenceUtil.getString("NEWDEVICEID",""))&&!"unknown".equals(DeviceTokenField.deviceID)){
                //记录新的deviceID
                PreferenceUtil.commitString("NEWDEVICEID", DeviceTokenField.deviceID);
            } else if (StringUtils.isEmpty(PreferenceUtil.getString("NEWDEVICEID",""))){
                AppContext.getApiInfo().usedOldDeviceID();
            }
        }
    }

    @Override
    public void OnRspReactivateMessage(ReactivateField ReactivateField) {
        LogUtils.i(TAG, "OnRspReactivateMessage: " + ReactivateField.toString());
        EventBus.getDefault().post(new ReactivateEventBean());
    }

    @Override
    public void OnRspRspGetSSMMessage(RspGetSSMField RspGetSSMField) {
        LogUtils.i(TAG, "OnRspRspGetSSMMessage: " + RspGetSSMField.toString());
    }

    @Override
    public void OnRspVerifyTokenMessage(RspVerifyTokenField RspVerifyTokenField) {
        LogUtils.i(TAG, "OnRspVerifyTokenMessage: " + RspVerifyTokenField.toString());
    }

    @Override
    public void OnRspOTPMessage(ReqOTPField msg) {
        LogUtils.i(TAG, "OnRspOTPMessage: " + msg.toString());
        EventBus.getDefault().post(new RepOtpEventBean(msg));
    }

    @Override
    public void OnRspConnectionStatus(ConnectStatusField ConnectStatusField) {
        LogUtils.i(TAG, "OnRspConnectionStatus: " + ConnectStatusField.toString());
        if ("TokenGateway".equalsIgnoreCase(ConnectStatusField.targetServer)
                && !ConnectStatusField.status) {
        }
        // Only an exact, case-sensitive "TokenGateway" with status true triggers a user-list
        // request. The returned list is discarded here.
        if ("TokenGateway".equals(ConnectStatusField.targetServer)
                && ConnectStatusField.status) {
            LogUtils.i(TAG, "OnRspConnectionStatus-GetUserList");
            AppContext.getKeyApi().GetUserList(AppContext.getApiInfo().deviceInfo);
        }
    }

    @Override
    public void OnRspDeleteKey(DeleteKeyField DeleteKeyField) {
        LogUtils.i(TAG, "OnRspDeleteKey: " + DeleteKeyField.toString());
        // Posts the same event code 0 as OnRspAckTokenMessage.
        EventBus.getDefault().post(new EventBean(0));
    }

    @Override
    public void OnRspActivateMessage(ReqActivateField ReqActivateField) {
        LogUtils.i(TAG, "OnRspActivateMessage: " + ReqActivateField.toString());
        // Event code 4 carries the activation field itself to subscribers.
        EventBus.getDefault().post(new EventBean(4, ReqActivateField));
    }

    @Override
    public void OnRspAckTokenMessage(ReqAckTokenField ReqAckTokenField) {
        LogUtils.i(TAG, "OnRspAckTokenMessage: " + ReqAckTokenField.toString());
        EventBus.getDefault().post(new EventBean(0));
        // After an acknowledgement, the token is requested again for that user alone.
        // doReqDeviceTokenByUser still requires ack status 1 or -1.
        if (ReqAckTokenField.userCode != null && !ReqAckTokenField.userCode.isEmpty()) {
            CommonHandle.doReqDeviceTokenByUser(ReqAckTokenField.userCode);
        }
    }

    @Override
    public void OnRspLoginMessage(RspLoginField RspLoginField) {
        LogUtils.i(TAG, "OnRspLoginMessage: " + RspLoginField.toString());
        UserBean mUserBean = new UserBean(RspLoginField);
        Message msg = new Message();
        msg.what = 1;
        Bundle b = new Bundle();
        // putSerializable requires UserBean to be Serializable, which is how it crosses the
        // Handler and later the Intent.
        b.putSerializable("userBean",mUserBean);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

}
