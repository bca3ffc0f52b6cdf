/*
 * Tracks whether the app is in the foreground by counting started activities, ignoring the
 * message, splash, guide and disclaimer screens. While the count is above zero, a runnable on the
 * handler polls every 5 seconds. When online, it sends a login request for each user whose ack
 * status is 1 or -1. Replies reach callback, which acts only in the foreground: the first success
 * for a new session ID updates the key API, records the ID in a static list and removes the
 * pending poll. reqloginEvent schedules a fresh poll, and rmReqSession forgets a session ID.
 */
package com.solmevik.eBrokerKey;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.ebroker.struct.RspLoginField;
import com.ebroker.struct.UserField;
import com.google.gson.Gson;
import com.solmevik.eBrokerKey.business.activity.InitDisclaimerActivity;
import com.solmevik.eBrokerKey.business.activity.ShowMessageActivity;
import com.solmevik.eBrokerKey.business.util.CommonHandle;
import com.solmevik.eBrokerKey.common.api.AppHttpRequest;
import com.solmevik.eBrokerKey.common.api.OnResultListener;
import com.solmevik.eBrokerKey.common.api.vo.BaseVo;
import com.solmevik.eBrokerKey.common.util.DateUtil;
import com.solmevik.eBrokerKey.common.util.TDevice;
import com.solmevik.eBrokerKey.common.util.log.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * @tags 实现 Android 前后台切换的监控监听
 */
public class SwitchBackgroundCallbacks implements Application.ActivityLifecycleCallbacks {
    protected static final String TAG = SwitchBackgroundCallbacks.class.getSimpleName();
    private Context mContext;
    private int mFinalCount = 0;
    /**
     * Built without a Looper argument, it binds to the thread that creates this object, so that
     * thread needs a Looper. All posts and removals go through it.
     */
    private Handler handler = new Handler();
    /**
     * Static, so recorded session IDs outlive any one instance for the life of the process.
     */
    private static List<String> reqlist = new ArrayList<>();

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.i(TAG, "SwitchBackgroundCallbacks-runnable");

            // When offline, no request is sent, but the runnable still reposts itself 5 seconds
            // later.
            if (TDevice.hasInternet()) {
                List<UserField> userlist = AppContext.getKeyApi().GetUserList(AppContext.getApiInfo().deviceInfo);
                if (userlist != null && !userlist.isEmpty()) {
                    for (UserField user : userlist) {
                        // Only users with ack status 1 or -1 are logged in; a status of 0, for
                        // example, is skipped.
                        if (1 != user.getAckStatus() && -1 != user.getAckStatus()) {
                            continue;
                        }
                        // All users share the one reqLoginField, refilled before each getReqlogin
                        // call. Each request gets the current time and a fresh UUID as its
                        // reference.
                        AppContext.getApiInfo().reqLoginField.brokerID = user.getBrokerID();
                        AppContext.getApiInfo().reqLoginField.userCode = user.getUserCode();
                        AppContext.getApiInfo().reqLoginField.encryptedSecurityKey = user.securityKey;
                        AppContext.getApiInfo().reqLoginField.requestHead = "reqlogin";
                        AppContext.getApiInfo().reqLoginField.time = DateUtil.getCurDateTime();
                        AppContext.getApiInfo().reqLoginField.reference = UUID.randomUUID().toString();
                        AppHttpRequest.getReqlogin(callback, mContext);
                        LogUtils.i(TAG, "getReqlogin" + user.userCode);
                    }
                }
            }
            // 每5秒执行一次
            handler.postDelayed(this, 5000);

        }
    };

    protected OnResultListener callback = new OnResultListener<BaseVo>() {

        @Override
        public void onSuccess(String rsp) {
            super.onSuccess(rsp);
            // Replies that arrive while no counted activity is started are dropped.
            if (mFinalCount > 0) {
                try {
                    // For an empty reply Gson returns null, so reading errorCode throws, and the
                    // catch below reports a failed request.
                    RspLoginField ret = new Gson().fromJson(rsp, RspLoginField.class);
                    if (ret.errorCode == 0) {
                        // A session ID already in reqlist is only logged, so one login reaches
                        // UpdateReqloginData once until rmReqSession removes it.
                        if (reqlist.contains(ret.sessionID)) {
                            LogUtils.i(TAG, ret.brokerID + "," + ret.userCode + "," + ret.sessionID + "," + "The same login just Popup the login page one time");
                        } else {
                            AppContext.getKeyApi().UpdateReqloginData(ret);
                            reqlist.add(ret.sessionID);
                            handler.removeCallbacks(runnable);
                            LogUtils.i(TAG, "UpdateReqloginData," + ret.toString());
                        }
                    } else if (71 != ret.errorCode) {
                        CommonHandle.doErrorMess(ret.requestHead, ret.errorCode, ret.errorMsg);
                    }
                    LogUtils.i(TAG, "getReqlogin," + ret.toString());
                } catch (Exception e) {
                    CommonHandle.doErrorMess("", 0, mContext.getString(R.string.request_data_failed_tip));
                    if (e.getMessage() != null) {
                        LogUtils.e(TAG, "getReqlogin," + e.getMessage());
                    }
                }
            }
        }

        @Override
        public void onFailure(String rsp) {
            LogUtils.e(TAG, "getReqlogin," + rsp);
        }
    };

    /**
     * @param mContext 不为null
     */
    public SwitchBackgroundCallbacks(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    // 当activity 运行onstart的时候，这里的count + 1,当activity stop的时候，count - 1.
    // 当由后台回到前台的时候，count一定是0 ，前台退到后台的时候，count一定大于0
    @Override
    public void onActivityStarted(Activity activity) {
        // These four activities are skipped on both start and stop, which keeps the count
        // balanced.
        if (activity instanceof ShowMessageActivity ||
                activity instanceof AppSplash||
                activity instanceof LaunchActivity||
                activity instanceof InitDisclaimerActivity) {
            return;
        }
        // Going from 0 to 1 starts polling at once.
        if (++mFinalCount == 1) {
            LogUtils.i(TAG, "onActivityStarted从后台回到了前台");
            handler.postDelayed(runnable, 0);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof ShowMessageActivity ||
                activity instanceof AppSplash||
                activity instanceof LaunchActivity||
                activity instanceof InitDisclaimerActivity) {
            return;
        }
        // Dropping back to 0 removes the pending poll, so no request is sent from the background.
        if (--mFinalCount == 0) {
            LogUtils.i(TAG, "onActivityStopped从前台回到了后台");
            handler.removeCallbacks(runnable);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void reqloginEvent() {
        // Removing first leaves a single pending poll. Two calls in a row still give one run, 5
        // seconds after the last call.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 5000);
    }

    public static void rmReqSession(String sessionID) {
        reqlist.remove(sessionID);
    }
}
