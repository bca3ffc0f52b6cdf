/*
 * Lists the accounts held by the key store, shows each one's current code with a per-second
 * countdown, and drives adding, activating, acknowledging, deleting, renaming and reordering those
 * accounts. requestData rebuilds userMessList from GetUserList and restarts `runnable`, the
 * one-second ticker that counts each row down, recalculates its code at zero and redraws only
 * visible rows. getssmRunnable calls getTokenGateway for every stored account every five seconds
 * until doGetSSMData has a gateway reply for each broker, then stops and reloads the list. Network
 * replies come back through OnResultListener callbacks that parse JSON with Gson, pass a zero
 * errorCode reply to getKeyApi() and route everything else to CommonHandle.doErrorMess. EventBus
 * events trigger reloads, logo refreshes and acknowledgements, and onDestroy cancels both handlers
 * and the subscription.
 */
package com.solmevik.eBrokerKey;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ebroker.struct.DeleteKeyField;
import com.ebroker.struct.ReqAckTokenField;
import com.ebroker.struct.ReqActivateField;
import com.ebroker.struct.RspGetSSMField;
import com.ebroker.struct.UserField;
import com.google.gson.Gson;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.solmevik.eBrokerKey.business.activity.AddAccountActivity;
import com.solmevik.eBrokerKey.business.activity.DisclaimerActivity;
import com.solmevik.eBrokerKey.business.activity.NoticeTypeActivity;
import com.solmevik.eBrokerKey.business.activity.ReactivateActivity;
import com.solmevik.eBrokerKey.business.activity.ScanActivity;
import com.solmevik.eBrokerKey.business.adapter.UserListAdapter;
import com.solmevik.eBrokerKey.business.bean.EventBean;
import com.solmevik.eBrokerKey.business.bean.LogoBean;
import com.solmevik.eBrokerKey.business.bean.RetryEventBean;
import com.solmevik.eBrokerKey.business.bean.UserBean;
import com.solmevik.eBrokerKey.business.util.ApiInfo;
import com.solmevik.eBrokerKey.business.util.CommonHandle;
import com.solmevik.eBrokerKey.common.api.AppHttpRequest;
import com.solmevik.eBrokerKey.common.api.OnResultListener;
import com.solmevik.eBrokerKey.common.api.vo.BaseVo;
import com.solmevik.eBrokerKey.common.util.CheckPermissionUtils;
import com.solmevik.eBrokerKey.common.util.DateUtil;
import com.solmevik.eBrokerKey.common.util.DialogHelp;
import com.solmevik.eBrokerKey.common.util.ImageUtil;
import com.solmevik.eBrokerKey.common.util.PreferenceUtil;
import com.solmevik.eBrokerKey.common.util.StringUtils;
import com.solmevik.eBrokerKey.common.util.TDevice;
import com.solmevik.eBrokerKey.common.util.log.LogUtils;
import com.solmevik.eBrokerKey.common.widget.AppEmptyLayout;
import com.solmevik.eBrokerKey.common.widget.ui.DividerItemDecoration;
import com.solmevik.eBrokerKey.frame.activity.AppActivity;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;
import com.yanzhenjie.recyclerview.swipe.touch.OnItemMoveListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so that permission results forwarded from
 * onRequestPermissionsResult reach onPermissionsGranted and onPermissionsDenied.
 */
public class IndexActivity extends AppActivity implements EasyPermissions.PermissionCallbacks {
    protected static final String TAG = IndexActivity.class.getSimpleName();
    DrawerLayout drawerLayout;
    Toolbar toolbar;
    TextView toolbarTitle;
    TextView versionInfo;
    AppEmptyLayout errorLayout;
    SwipeMenuRecyclerView recyclerview;
    TextView finishBn;
    private UserListAdapter adapter;
    /**
     * The one list shared by the adapter (through setmItems), the ticker, the drag listener and
     * the swipe menu listener, which indexes it by adapter position; requestData clears and
     * refills it in place, so the reference itself never changes.
     */
    private ArrayList<UserBean> userMessList = new ArrayList<>();
    /**
     * Created during construction on the main thread, so the runnables posted to it run on the UI
     * thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Holds at most one gateway reply per broker ID; doGetSSMData only adds to it and nothing in
     * this class removes entries.
     */
    private List<RspGetSSMField> getSSMList = new ArrayList<RspGetSSMField>();

    /**
     * One tick of the countdown, re-posted every 1000 ms; each bean's minuteValue is a number of
     * seconds shared with the row's minuteValue text view.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Returns without re-posting, so with no accounts the ticker stops until requestData
            // posts it again.
            if (userMessList == null || userMessList.isEmpty()) return;
            for (int i = 0; i < userMessList.size(); i++) {
                UserBean userBean = userMessList.get(i);
                // A value of 1 wraps instead of reaching 0: e.g. 2 becomes 1 on one tick, and on
                // the next 1 - 1 == 0, so it resets to 30 and a new code is fetched from
                // CalculateTOTP for that broker and user.
                if (userBean.getMinuteValue() - 1 == 0) {
                    userBean.setMinuteValue(30);
                    userBean.setOtpCode(AppContext.getKeyApi().CalculateTOTP(userBean.getBrokerID(), userBean.getUserCode()));
                } else
                    userBean.setMinuteValue(userBean.getMinuteValue() - 1);
                // The bean is updated for every row, but views are only written for rows currently
                // on screen.
                RecyclerView.LayoutManager layoutManager = recyclerview.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager mLayoutManager = (LinearLayoutManager) layoutManager;
                    //获取第一个可见view的位置
                    int firstItemPosition = mLayoutManager.findFirstVisibleItemPosition();
                    //获取最后一个可见view的位置
                    int lastItemPosition = mLayoutManager.findLastVisibleItemPosition();
                    // Off-screen rows are skipped for drawing only; their bean values have already
                    // been changed above.
                    if (i < firstItemPosition || i > lastItemPosition) {
                        //如果不在显示区域内，不处理UI逻辑
                        continue;
                    }
                    // Converts an adapter position to a child index by its offset from the first
                    // visible item, e.g. first visible 3 and i = 5 gives child 2.
                    View view = recyclerview.getChildAt(i - firstItemPosition);
                    if (view != null) {
                        TextView minuteValueTv = view.findViewById(R.id.minuteValue);
                        TextView otpCodeTv = view.findViewById(R.id.otpCode);
                        minuteValueTv.setText(String.valueOf(userBean.getMinuteValue()));
                        // The code is shown only when ackStatus is 1 or -1; any other status shows
                        // dashes while the countdown keeps running.
                        if (1 == userBean.getAckStatus() || -1 == userBean.getAckStatus())
                            otpCodeTv.setText(String.valueOf(userBean.getOtpCode()));
                        else otpCodeTv.setText("------");
                    }
                }
            }
            // Posted after the loop, so a tick that skipped rows with continue still schedules the
            // next one.
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Handles drags, which only happen while long-press drag is enabled by the edit button; moves
     * change the in-memory order only, and doOrderEvent saves it when the finish button is
     * pressed.
     */
    private OnItemMoveListener onItemMoveListener = new OnItemMoveListener() {
        @Override
        public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
            // Refuses to move a row onto a row of a different view type.
            if (srcHolder.getItemViewType() != targetHolder.getItemViewType()) {
                return false;
            }

            int fromPosition = srcHolder.getAdapterPosition();
            int toPosition = targetHolder.getAdapterPosition();

            // Remove then insert at the target index, e.g. [A, B, C] moved from 0 to 2 becomes [B,
            // C] and then [B, C, A], matching the move the adapter is told about.
            UserBean removeUser = userMessList.get(fromPosition);
            userMessList.remove(fromPosition);
            userMessList.add(toPosition, removeUser);
            adapter.notifyItemMoved(fromPosition, toPosition);
            return true;// 返回false表示不能拖动
        }

        @Override
        public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {

        }
    };

    /**
     * 菜单创建器。在Item要创建菜单的时候调用。
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
            // Every button gets the same width from the space_80 dimension.
            int width = getResources().getDimensionPixelSize(R.dimen.space_80);
            // 添加右侧的，如果不添加，则右侧不会出现菜单。
            if (1 == viewType) {
                // 该类型不显示菜单
            } else if (3 == viewType) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(IndexActivity.this)
                        .setText(getString(R.string.menu_delete))
                        .setTextColor(Color.WHITE)
                        .setBackground(R.color.menu_color_4)
                        .setWidth(width)
                        .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                rightMenu.addMenuItem(deleteItem);
            } else {
                SwipeMenuItem deleteItem = new SwipeMenuItem(IndexActivity.this)
                        .setText(getString(R.string.menu_delete))
                        .setTextColor(Color.WHITE)
                        .setBackground(R.color.menu_color_4)
                        .setWidth(width)
                        .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                rightMenu.addMenuItem(deleteItem);

                SwipeMenuItem closeItem = new SwipeMenuItem(IndexActivity.this)
                        .setText(getString(R.string.menu_reset))
                        .setTextColor(Color.WHITE)
                        .setBackground(R.color.menu_color_1)
                        .setWidth(width)
                        .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                rightMenu.addMenuItem(closeItem);
                if (viewType == 0) {
                    SwipeMenuItem noticeItem = new SwipeMenuItem(IndexActivity.this)
                            .setText(getString(R.string.menu_notice))
                            .setTextColor(Color.WHITE)
                            .setBackground(R.color.menu_color_2)
                            .setWidth(width)
                            .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                    rightMenu.addMenuItem(noticeItem);

                    SwipeMenuItem editItem = new SwipeMenuItem(IndexActivity.this)
                            .setText(getString(R.string.menu_edit))
                            .setTextColor(Color.WHITE)
                            .setBackground(R.color.menu_color_3)
                            .setWidth(width)
                            .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                    rightMenu.addMenuItem(editItem);
                }
            }
        }
    };
    /**
     * RecyclerView的Item的Menu点击监听。
     */
    private SwipeMenuItemClickListener mMenuItemClickListener = new SwipeMenuItemClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge) {
            // Closes the menu first so the row slides back whatever action follows.
            menuBridge.closeMenu();

            int direction = menuBridge.getDirection(); // 左侧还是右侧菜单。
            int adapterPosition = menuBridge.getAdapterPosition(); // RecyclerView的Item的position。
            int menuPosition = menuBridge.getPosition(); // 菜单在RecyclerView的Item中的Position。
            // Valid only because the adapter was given this same list, so adapter positions index
            // userMessList directly.
            UserBean userBean = userMessList.get(adapterPosition);
            if (menuPosition == 0) {
                // 删除
                if (TDevice.hasInternet()) {
                    AlertDialog.Builder deleteDialog = DialogHelp.getConfirmDialog(IndexActivity.this, getString(R.string.delete_tip),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Fills the shared deleteKeyInfo request object held by
                                    // ApiInfo, with a new random UUID as reference for each
                                    // delete.
                                    AppContext.getApiInfo().deleteKeyInfo.userCode = userBean.getUserCode();
                                    AppContext.getApiInfo().deleteKeyInfo.brokerID = userBean.getBrokerID();
                                    AppContext.getApiInfo().deleteKeyInfo.deleteKeyType = 1;
                                    AppContext.getApiInfo().deleteKeyInfo.reference = UUID.randomUUID().toString();
                                    final boolean isRestful = CommonHandle.getRestfulStatusInfo(userBean.getBrokerID());
                                    // Accounts whose broker is marked restful are deleted over
                                    // HTTP at the account's own web API URL, with the reply in
                                    // deleteKeyCallback; others go through ReqDeleteKey on the key
                                    // API.
                                    if (isRestful) {
                                        AppContext.getApiInfo().deleteKeyInfo.requestHead = "deletetoken";
                                        AppContext.getApiInfo().deleteKeyInfo.time = DateUtil.getCurDateTime();
                                        AppContext.getApiInfo().deleteKeyInfo.encryptedSecurityKey = userBean.getSecurityKey();
                                        AppHttpRequest.getReqDeleteKey(deleteKeyCallback, IndexActivity.this, userBean.getWebAPIUrl());
                                    } else {
                                        AppContext.getKeyApi().ReqDeleteKey(AppContext.getApiInfo().deleteKeyInfo);
                                    }
                                    // The stored alias is cleared as soon as the request is sent,
                                    // before any reply, for both paths.
                                    CommonHandle.setUserAlias(userBean.getBrokerID(), userBean.getUserCode(), "");
                                    LogUtils.i(TAG, "ReqDeleteKey," + userBean.getUserCode() + "," + userBean.getBrokerID() + "," + userBean.getWebAPIUrl() + ",isRestful:" + isRestful);
                                }
                            });
                    Dialog dialog = deleteDialog.create();
                    dialog.show();
                } else {
                    AlertDialog.Builder messageDialog = DialogHelp.getMessageDialog(IndexActivity.this, getString(R.string.no_network_err_tip));
                    messageDialog.create().show();
                }
            } else if (1 == menuPosition) {
                // 重新激活
                Intent intent = new Intent(IndexActivity.this, ReactivateActivity.class);
                Bundle bundle = new Bundle();
                // The whole bean is passed as a Serializable extra under the key userBean, as the
                // notice branch below does too.
                bundle.putSerializable("userBean", userBean);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (2 == menuPosition) {
                // 通知类型
                Intent intent = new Intent(IndexActivity.this, NoticeTypeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("userBean", userBean);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (3 == menuPosition) {
                // Position 3 exists only for view type 0, the one type whose menu has an edit
                // item.
                editUserAlias(userBean);
            }
        }
    };
    // 删除证书
    protected OnResultListener deleteKeyCallback = new OnResultListener<BaseVo>() {
        @Override
        public void onSuccess(String text) {
            super.onSuccess(text);
            try {
                DeleteKeyField deleteKeyField = new Gson().fromJson(text, DeleteKeyField.class);
                if (deleteKeyField.errorCode == 0) {
                    AppContext.getKeyApi().UpdateDeleteKeyData(deleteKeyField);
                    LogUtils.i(TAG, "UpdateDeleteKeyData");
                } else {
                    CommonHandle.doErrorMess(deleteKeyField.requestHead, deleteKeyField.errorCode, deleteKeyField.errorMsg);
                    LogUtils.i(TAG, "getDeleteKey," + deleteKeyField.toString());
                }
            } catch (Exception ex) {
                // A reply that Gson cannot parse, or any exception while handling it, shows the
                // generic request failure text with code 0.
                CommonHandle.doErrorMess("", 0, getString(R.string.request_data_failed_tip));
                if (ex.getMessage() != null)
                    LogUtils.e(TAG, "getDeleteKey," + ex.getMessage());
            }
        }

        @Override
        public void onFailure(String strMsg) {
            CommonHandle.doErrorMess("", 0, strMsg);
            LogUtils.e(TAG, "getDeleteKey," + strMsg);
        }
    };
    /** 请求参数开始 */
    protected OnResultListener ssmCallback = new OnResultListener<BaseVo>() {
        @Override
        public void onStart() {
            // The wait dialog stays up from onStart to onFinish and covers the whole lookup.
            showWaitDialog(R.string.loading);
        }

        @Override
        public void onSuccess(String text) {
            super.onSuccess(text);
            try {
                RspGetSSMField ssmField = new Gson().fromJson(text, RspGetSSMField.class);
                if (ssmField.errorCode == 0) {
                    final boolean isRestful = CommonHandle.getRestfulStatusInfo(ssmField.brokerID);
                    // The broker's restful flag is written into the reply before it is stored, so
                    // UpdateGetSSMData receives it.
                    ssmField.RestfulStatus = isRestful;
                    AppContext.getKeyApi().UpdateGetSSMData(ssmField);
                    doGetSSMData(ssmField); // 获取到中继SSM信息处理
                    LogUtils.i(TAG, "UpdateGetSSMData,RestfulStatus:" + ssmField.RestfulStatus + "," + ssmField.toString());
                    if (isRestful) {
                        // Restful brokers activate over HTTP at the gateway's webApiURL, with the
                        // result in activateCallback; others fill the shared activateInfo with a
                        // fresh UUID reference and current time and call ReqActivate.
                        AppHttpRequest.getReqActivate(activateCallback, IndexActivity.this, ssmField.webApiURL, scanBrokerId, scanActCode);
                    } else {
                        AppContext.getApiInfo().activateInfo.activationCode = scanActCode;
                        AppContext.getApiInfo().activateInfo.brokerID = scanBrokerId;
                        AppContext.getApiInfo().activateInfo.deviceToken = AppContext.getmDeviceToken();
                        AppContext.getApiInfo().activateInfo.requestHead = "acttoken";
                        AppContext.getApiInfo().activateInfo.time = DateUtil.getCurDateTime();
                        AppContext.getApiInfo().activateInfo.reference = UUID.randomUUID().toString();
                        AppContext.getKeyApi().ReqActivate(AppContext.getApiInfo().activateInfo);
                        LogUtils.i("ReqActivate", scanBrokerId + "," + AppContext.getmDeviceToken() + ",isRestful:" + isRestful);
                    }
                } else {
                    CommonHandle.doErrorMess(ssmField.requestHead, ssmField.errorCode, ssmField.errorMsg);
                    LogUtils.i(TAG, "getTokenGateway," + ssmField.toString());
                }
            } catch (Exception ex) {
                CommonHandle.doErrorMess("", 0, getString(R.string.request_data_failed_tip));
                if (ex.getMessage() != null)
                    LogUtils.e(TAG, "getTokenGateway," + ex.getMessage());
            }
        }

        @Override
        public void onFailure(String strMsg) {
            CommonHandle.doErrorMess("", 0, strMsg);
            LogUtils.e(TAG, "getTokenGateway," + strMsg);
        }

        @Override
        public void onFinish() {
            // Skips hiding the dialog when the activity is already finishing.
            if (!isFinishing()) {
                hideWaitDialog();
            }
        }
    };
    /**
     * Result of the HTTP activation; errorCode 0 is stored through UpdateActivateData, other codes
     * are shown to the user.
     */
    protected OnResultListener activateCallback = new OnResultListener<BaseVo>() {
        @Override
        public void onStart() {
            showWaitDialog(R.string.loading);
        }

        @Override
        public void onSuccess(String text) {
            super.onSuccess(text);
            try {
                ReqActivateField activateField = new Gson().fromJson(text, ReqActivateField.class);
                if (activateField.errorCode == 0) {
                    AppContext.getKeyApi().UpdateActivateData(activateField);
                    LogUtils.i(TAG, "UpdateActivateData");
                } else {
                    CommonHandle.doErrorMess(activateField.requestHead, activateField.errorCode, activateField.errorMsg);
                    LogUtils.i(TAG, "getssm," + activateField.toString());
                }
            } catch (Exception ex) {
                CommonHandle.doErrorMess("", 0, getString(R.string.request_data_failed_tip));
                if (ex.getMessage() != null)
                    LogUtils.e(TAG, "getssm," + ex.getMessage());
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
    /**
     * Result of an acknowledgement sent by ackFun. Codes -1 and -2, unparsable replies and network
     * failures all reload the list with requestData, which rebuilds every bean with acking false;
     * every other reply is stored with UpdateAckTokenData.
     */
    protected OnResultListener ackCallback = new OnResultListener<BaseVo>() {
        @Override
        public void onSuccess(String text) {
            super.onSuccess(text);
            try {
                ReqAckTokenField rspAckTokenField = new Gson().fromJson(text, ReqAckTokenField.class);
                if (rspAckTokenField.errorCode == 0) {
                    AppContext.getKeyApi().UpdateAckTokenData(rspAckTokenField);
                } else {
                    if (-1 != rspAckTokenField.errorCode && -2 != rspAckTokenField.errorCode)
                        AppContext.getKeyApi().UpdateAckTokenData(rspAckTokenField);
                    else {
                        requestData();
                    }
                    // Every nonzero code is reported, including those that were stored above.
                    CommonHandle.doErrorMess(rspAckTokenField.requestHead, rspAckTokenField.errorCode, rspAckTokenField.errorMsg);
                }
                LogUtils.i(TAG, "getReqAckToken," + rspAckTokenField.toString());
            } catch (Exception ex) {
                requestData();
                CommonHandle.doErrorMess("", 0, getString(R.string.request_data_failed_tip));
                if (ex.getMessage() != null)
                    LogUtils.e(TAG, "getReqAckToken," + ex.getMessage());
            }
        }

        @Override
        public void onFailure(String strMsg) {
            requestData();
            CommonHandle.doErrorMess("", 0, strMsg);
            LogUtils.e(TAG, "getReqAckToken," + strMsg);
        }
    };
    /** 请求参数结束 */
    private Handler getssmHandler = new Handler();
    /**
     * Polls every 5000 ms. With no stored accounts it returns without re-posting, which ends the
     * polling; while offline it only re-posts.
     */
    Runnable getssmRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.i(TAG, "IndexActivity-getssmRunnable");
            if (TDevice.hasInternet()) {
                List<UserField> list = AppContext.getKeyApi().GetUserList(AppContext.getApiInfo().deviceInfo);
                if (list == null || list.isEmpty()) return;
                for (UserField userField : list) {
                    // One request per stored account, so two accounts with the same broker ID send
                    // two requests for that broker.
                    AppHttpRequest.getTokenGateway(updateSsmCallback, IndexActivity.this, userField.getBrokerID());
                    LogUtils.i(TAG, "getTokenGateway" + userField.brokerID + "," + userField.userCode);
                }
                getssmHandler.postDelayed(this, 10000 / 2);
            } else
                getssmHandler.postDelayed(this, 10000 / 2);
        }
    };
    /**
     * Reply to the background polling; unlike ssmCallback it does not activate anything, and a
     * failure is only logged because the next poll repeats the request.
     */
    protected OnResultListener updateSsmCallback = new OnResultListener<BaseVo>() {
        @Override
        public void onSuccess(String text) {
            super.onSuccess(text);
            try {
                RspGetSSMField ssmField = new Gson().fromJson(text, RspGetSSMField.class);
                if (ssmField.errorCode == 0) {
                    ssmField.RestfulStatus = CommonHandle.getRestfulStatusInfo(ssmField.brokerID);
                    AppContext.getKeyApi().UpdateGetSSMData(ssmField);
                    doGetSSMData(ssmField); // 获取到中继SSM信息处理
                    // Each successful gateway reply also checks whether a device token is still
                    // needed.
                    processNewDeviceData();
                    LogUtils.i(TAG, "updateSsmCallback,UpdateGetSSMData,RestfulStatus:" + ssmField.RestfulStatus + "," + ssmField.toString());
                } else {
                    CommonHandle.doErrorMess(ssmField.requestHead, ssmField.errorCode, ssmField.errorMsg);
                    LogUtils.e(TAG, "updateSsmCallback," + ssmField.toString());
                }
            } catch (Exception ex) {
                CommonHandle.doErrorMess("", 0, getString(R.string.request_data_failed_tip));
                if (ex.getMessage() != null)
                    LogUtils.e(TAG, "updateSsmCallback," + ex.getMessage());
            }
        }

        @Override
        public void onFailure(String strMsg) {
            LogUtils.e(TAG, "updateSsmCallback," + strMsg);
        }
    };
    public static final int REQUEST_CAMERA_PERM = 101;
    //扫二维码回调REQUESTCODE
    public static final int REQUEST_CODE = 111;
    //相册选择二维码图片回调REQUEST_IMAGE
    public static final int REQUEST_IMAGE = 112;
    /**
     * Kept in fields because the scanned values are read later by ssmCallback, after the gateway
     * reply arrives.
     */
    private String scanBrokerId;
    private String scanActCode;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index);
        ButterKnife.bind(this);
        // Registers refreshEvent and retryAckEvent for EventBus; onDestroy unregisters them.
        EventBus.getDefault().register(this);
        setSupportActionBar(toolbar);
        // Hides the built-in title so the toolbarTitle text view is the only title shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The toggle links the toolbar's navigation button to the drawer; syncState sets its icon
        // to the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        toolbarTitle.setText(R.string.cert_manage);
        initView();
        getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Builds the list and starts both loops; the adapter must exist before requestData, which
     * calls adapter.setmItems.
     */
    private void initView() {
        versionInfo.setText(getString(R.string.version_info) + " " + TDevice.getVersionName());
        // Tapping the error layout retries loading from the key store.
        errorLayout.setOnLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestData();
            }
        });
        // Starting state; requestData then switches to type 4 when accounts exist or type 3 when
        // there are none.
        errorLayout.setErrorType(2);
        adapter = new UserListAdapter(recyclerview, this);
        recyclerview.setHasFixedSize(true);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));// 布局管理器。
        recyclerview.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerview.setSwipeMenuCreator(swipeMenuCreator);// 菜单创建器。
        recyclerview.setSwipeMenuItemClickListener(mMenuItemClickListener);// 菜单点击监听。
        recyclerview.setLongPressDragEnabled(false);// 拖拽排序，默认关闭。
        recyclerview.setAdapter(adapter);
        recyclerview.setOnItemMoveListener(onItemMoveListener);// 监听拖拽，更新UI。
        // Asks for permissions before loading data, but the loading does not wait for the answer.
        initPermission();
        requestData();
        // Starts gateway polling at once; doGetSSMData stops it once every broker has answered.
        getssmHandler.postDelayed(getssmRunnable, 0);
        // When the logo data is already loaded, logos and aliases are applied now with isNew true,
        // the same steps refreshEvent runs for type 3; otherwise getXmlInfo is asked to load it.
        if (AppContext.isIsinitXml()) {
            setLogoInfo(true);
            CommonHandle.loadUserAlias(userMessList);
            adapter.setmItems(userMessList);
        } else {
            CommonHandle.getXmlInfo();
        }
    }

    /**
     * Shows a dialog prefilled with the account's display name; confirming saves the text, even
     * when empty, on the bean and in storage keyed by broker and user code.
     */
    private void editUserAlias(UserBean userBean) {
        final EditText editText = new EditText(this);
        AlertDialog.Builder diaBuilder = new AlertDialog.Builder(this);
        diaBuilder.setView(editText).setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.bn_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String alias = editText.getText().toString();
                        userBean.setDisplayName(alias);
                        CommonHandle.setUserAlias(userBean.getBrokerID(), userBean.getUserCode(), alias);
                        adapter.notifyDataSetChanged();
                    }
                });
        editText.setText(userBean.getDisplayName());
        // Focus is requested after show so the edit field is focused once the dialog is visible.
        Dialog dialog = diaBuilder.show();
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    /**
     * Rebuilds userMessList from the key store and restarts the ticker; any exception is only
     * logged.
     */
    private void requestData() {
        try {
            LogUtils.i(TAG, "GetUserList," + AppContext.getApiInfo().deviceInfo);
            List<UserField> list = AppContext.getKeyApi().GetUserList(AppContext.getApiInfo().deviceInfo);
            // Cleared before checking the store, so an empty or null result leaves an empty list.
            userMessList.clear();
            // Seconds left in the current 30-second wall-clock window, shared by every row: at
            // second 47, 47 % 30 = 17 gives 13; at second 0 or 30 it gives 30.
            int dynamicTime = 30 - (Calendar.getInstance().get(Calendar.SECOND) % 30);
            if (list != null && !list.isEmpty()) {
                for (UserField userField : list) {
                    UserBean userBean = new UserBean();
                    userBean.setBrokerID(userField.getBrokerID());
                    userBean.setUserCode(userField.getUserCode());
                    userBean.setWebAPIUrl(userField.getWebAPIUrl());
                    userBean.setOtpCode(AppContext.getKeyApi().CalculateTOTP(userField.getBrokerID(), userField.getUserCode()));
                    userBean.setMinuteValue(dynamicTime);
                    userBean.setSeqID(userField.getSeqID());
                    userBean.setSecurityKey(userField.getSecurityKey());
                    userBean.setAckStatus(userField.getAckStatus());
                    userBean.setActivationCode(userField.getActivationCode());
                    // Every rebuilt bean starts with acking false, which is how the failure paths
                    // of ackCallback clear the acking state.
                    userBean.setAcking(false);
                    userMessList.add(userBean);
                }
                errorLayout.setErrorType(4);
            } else {
                errorLayout.setErrorType(3);
            }
            // Ordered by UserBean's own comparison before logos and aliases are applied.
            Collections.sort(userMessList);
            // Logos loaded here are marked isNew false, unlike in initView and the type 3 event.
            setLogoInfo(false);
            CommonHandle.loadUserAlias(userMessList);
            adapter.setmItems(userMessList);
            // Removing first keeps a single ticking chain; without it every reload would add
            // another chain and rows would count down faster.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 1000);
        } catch (Exception ex) {
            if (ex.getMessage() != null)
                LogUtils.e(TAG, "requestData," + ex.getMessage());
        }
    }

    /**
     * Requests every permission that CheckPermissionUtils reports as missing, with request code
     * 100; that code does not match REQUEST_CAMERA_PERM, so cameraTask is not re-run by this
     * request.
     */
    private void initPermission() {
        String[] mPermissionList = CheckPermissionUtils.checkPermission(this);
        if (mPermissionList.length == 0) {//全部权限都已获取
            return;
        } else {//请求权限方法
            ActivityCompat.requestPermissions(this, mPermissionList, 100);//自定义常量,任意整型
        }
    }

    /**
     * 处理二维码扫描结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Dispatches on resultCode, not requestCode: 1001 carries a scan result, with
            // result_type 1 for success and 2 for failure; 1002 carries a picked image that
            // CodeUtils decodes from its file path.
            if (resultCode == 1001) {
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        if (bundle.getInt("result_type") == 1) {
                            String result = bundle.getString("result_string");
                            doScanResult(result);
                        } else if (bundle.getInt("result_type") == 2) {
                            AppContext.showToastShort(R.string.scan_qr_code_fail_tip);
                        }
                    }
                }
            } else if (resultCode == 1002) {
                if (data != null) {
                    CodeUtils.analyzeBitmap(ImageUtil.getImageAbsolutePath(this, data.getData()), new CodeUtils.AnalyzeCallback() {
                        @Override
                        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
                            doScanResult(result);
                        }

                        @Override
                        public void onAnalyzeFailed() {
                            AppContext.showToastShort(R.string.scan_qr_code_fail_tip);
                        }
                    });
                }
            }
        } catch (Exception ex) {
            // Any exception here, including malformed scan text from the 1001 branch, ends with
            // the scan failure toast.
            if (ex.getMessage() != null)
                LogUtils.e(TAG, "ScanResult," + ex.getMessage());
            AppContext.showToastShort(R.string.scan_qr_code_fail_tip);
        }
    }

    private void doScanResult(String result) {
        LogUtils.i(TAG, "ScanResult");
        // 扫码结果格式：//激活码?参数=券商ID
        if (!TDevice.hasInternet()) {
            CommonHandle.doErrorMess("", 0, getString(R.string.no_network_err_tip));
            return;
        }
        String[] resultList = result.split("//");
        String[] actList = resultList[1].split("\\?");
        scanActCode = actList[0];
        scanBrokerId = actList[1].split("=")[1];
        // If an account with this code and broker already exists it is only acknowledged;
        // otherwise the broker is set on ApiInfo and activation starts with the gateway lookup in
        // ssmCallback.
        UserBean userBean = CommonHandle.getKeyByCode(scanActCode, scanBrokerId);
        if (userBean == null) {
            ApiInfo.setBrokerID(scanBrokerId);
            AppHttpRequest.getTokenGateway(ssmCallback, IndexActivity.this, scanBrokerId);
            return;
        } else
            ackFun(userBean);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //将结果转发给EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * 开启扫描操作处理
     */
    @AfterPermissionGranted(REQUEST_CAMERA_PERM)
    public void cameraTask() {
        // Opens the scanner when the camera is granted; otherwise EasyPermissions asks, and after
        // a grant the annotation calls this method again.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            // Have permission, do the thing!
            Intent intent = new Intent(IndexActivity.this, ScanActivity.class);
            startActivityForResult(intent, REQUEST_CODE);
        } else {
            // Ask for one permission
            EasyPermissions.requestPermissions(this, getString(R.string.camera_permissions_request_tip),
                    REQUEST_CAMERA_PERM, Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Acts only while the camera is still missing and some permission is permanently denied;
        // then the only way forward is the app settings screen.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                new AppSettingsDialog.Builder(this, getString(R.string.goto_setting_request_tip))
                        .setTitle(getString(R.string.permissions_request))
                        .setPositiveButton(getString(R.string.bn_confirm))
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setRequestCode(REQUEST_CAMERA_PERM)
                        .build().show();
            }
        }
    }

    /**
     * 刷新界面通知
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshEvent(EventBean bean) {
        // Event types: 2 loads logo data if not yet loaded, 3 applies logos and aliases without
        // reloading, and every other type reloads the list; type 1 also shows the expired message
        // and type 4 also acknowledges the matching account.
        if (2 == bean.getType()) {
            if (!AppContext.isIsinitXml()) {
                CommonHandle.getXmlInfo();
            }
        } else if (3 == bean.getType()) {
            setLogoInfo(true);
            CommonHandle.loadUserAlias(userMessList);
            adapter.setmItems(userMessList);
        } else {
            requestData();
            if (1 == bean.getType()) {
                AlertDialog.Builder messageDialog = DialogHelp.getMessageDialog(this, getString(R.string.reactivation_expired_tip));
                messageDialog.create().show();
            }
            // Runs after requestData so it searches the freshly built beans; only the first
            // account matching broker and user with ackStatus 0 is acknowledged.
            if (4 == bean.getType()) {
                for (UserBean userBean : userMessList) {
                    if (userBean.getBrokerID().equals(bean.getInfo().brokerID) && userBean.getUserCode().equals(bean.getInfo().userCode)) {
                        if (userBean.getAckStatus() == 0) { //Processing
                            ackFun(userBean);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void retryAckEvent(RetryEventBean eventBean) {
        // Events without a bean are ignored.
        if (null != eventBean.getUserBean()) {
            ackFun(eventBean.getUserBean());
        }
    }

    /**
     * Marks the row as acking in the adapter before sending, so the row shows that state while
     * ackCallback is pending.
     */
    private void ackFun(UserBean userBean) {
        adapter.setAcking(userBean.getBrokerID(), userBean.getUserCode(), true);
        LogUtils.i(TAG, "getReqAckToken");
        AppHttpRequest.getReqAckToken(ackCallback, IndexActivity.this, userBean);
    }

    /**
     * 重新排序处理
     */
    private void doOrderEvent() {
        // Saves the on-screen order after editing: each account's seqID becomes its index, e.g.
        // after dragging [A, B] to [B, A], B gets 0 and A gets 1. The rebuilt fields carry no
        // security key.
        if (userMessList.isEmpty()) return;
        ArrayList<UserField> fieldList = new ArrayList<>();
        for (int i = 0; i < userMessList.size(); i++) {
            UserBean userBean = userMessList.get(i);
            UserField userField = new UserField();
            userField.brokerID = userBean.getBrokerID();
            userField.userCode = userBean.getUserCode();
            userField.webAPIUrl = userBean.getWebAPIUrl();
            userField.activationCode = userBean.getActivationCode();
            userField.ackStatus = userBean.getAckStatus();
            userField.seqID = i;
            fieldList.add(userField);
        }
        try {
            LogUtils.i(TAG, "UpdateUserList");
            // A failure while saving is only printed; the in-memory order stays as dragged.
            AppContext.getKeyApi().UpdateUserList(fieldList);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Matches each account's broker ID against the logo entries' names and copies logo, modify
     * time and display broker name from the first match; accounts without a match are left
     * unchanged, and isNew is set only on matched accounts.
     */
    private void setLogoInfo(boolean isNew) {
        List<LogoBean> xmlDataList = AppContext.getXmlDataList();
        for (UserBean userBean : userMessList) {
            for (LogoBean logoBean : xmlDataList) {
                if (logoBean.getName().equals(userBean.getBrokerID())) {
                    userBean.setLogoUrl(logoBean.getLogo());
                    userBean.setModifyTime(logoBean.getModifyTime());
                    userBean.setNew(isNew); // 需要处理
                    userBean.setDisplayBrokerName(logoBean.getDisplayName());
                    break;
                }
            }
        }
    }

    /**
     * Dispatches the drawer and toolbar buttons by view id; the drawer is closed before opening
     * another screen.
     */
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.addBn:
                //进入输码页面
                drawerLayout.closeDrawer(Gravity.START);
                Intent intent = new Intent(IndexActivity.this, AddAccountActivity.class);
                startActivity(intent);
                break;
            case R.id.disclaimerBn:
                drawerLayout.closeDrawer(Gravity.START);
                Intent disclaIntent = new Intent(IndexActivity.this, DisclaimerActivity.class);
                startActivity(disclaIntent);
                break;
            // Edit mode: shows the finish button, turns on long-press drag and switches the
            // adapter to edit status and view type 1.
            case R.id.editBn:
                drawerLayout.closeDrawer(Gravity.START);
                finishBn.setVisibility(View.VISIBLE);
                recyclerview.setLongPressDragEnabled(true);// 开启拖拽。
                adapter.setEditStatus(true);
                adapter.setViewType(1);
                break;
            case R.id.addUserBn:
                // 跳到扫码页面
                cameraTask();
                break;
            // Leaves edit mode; doOrderEvent saves the dragged order before the adapter goes back
            // to view type 0.
            case R.id.finishBn:
                finishBn.setVisibility(View.GONE);
                recyclerview.setLongPressDragEnabled(false);// 关闭拖拽。
                adapter.setEditStatus(false);
                doOrderEvent();
                adapter.setViewType(0);
                break;
        }
    }

    /**
     * 处理回退键操作
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the drawer closed, Back sends the task to the home screen instead of finishing, so
        // this activity, its handlers and its event subscription stay alive. With it open, the
        // key goes on to onBackPressed, which closes the drawer.
        if (keyCode == KeyEvent.KEYCODE_BACK && !drawerLayout.isDrawerOpen(Gravity.START)) {
            Intent backHome = new Intent(Intent.ACTION_MAIN);
            backHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            backHome.addCategory(Intent.CATEGORY_HOME);
            startActivity(backHome);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * When the NEWDEVICEID preference is empty, asks CommonHandle to request a device token with
     * true.
     */
    private void processNewDeviceData() {
        String str = PreferenceUtil.getString("NEWDEVICEID", "");
        if (StringUtils.isEmpty(str)) {
            CommonHandle.doReqDeviceToken(true);
        }
    }

    /**
     * 处理中继获取网关证书信息
     *
     * @param ssmField 网关信息
     */
    private void doGetSSMData(RspGetSSMField ssmField) {
        // Keeps only the first reply for each broker ID; later replies for the same broker do not
        // replace it.
        if (!getSSMList.isEmpty()) {
            boolean isSame = false;
            for (RspGetSSMField savedField : getSSMList) {
                if (savedField.brokerID.equals(ssmField.brokerID)) {
                    isSame = true;
                    break;
                }
            }
            if (!isSame) {
                getSSMList.add(ssmField);
            }
        } else {
            getSSMList.add(ssmField);
        }
        // 判断SSM列表和证书用列表是否一致
        List<UserField> list = AppContext.getKeyApi().GetUserList(AppContext.getApiInfo().deviceInfo);
        // With no stored accounts this returns without stopping the poll, which ends on its own
        // when it finds the store empty.
        if (list == null || list.isEmpty()) return;
        boolean isSuccess = true;
        for (UserField userField : list) {
            boolean same = false;
            for (RspGetSSMField savedField : getSSMList) {
                if (savedField.brokerID.equals(userField.brokerID)) {
                    same = true;
                    break;
                }
            }
            if (!same) {
                isSuccess = false;
                break;
            }
        }
        if (isSuccess) {
            getssmHandler.removeCallbacks(getssmRunnable);
            requestData();
            LogUtils.i(TAG, "IndexActivity-getssmRunnable-finish");
        }
    }

    @Override
    public void onDestroy() {
        // Both handlers are cleared so no tick or poll runs against the destroyed activity's
        // views, and EventBus no longer calls it.
        super.onDestroy();
        Log.i("MAINACT", "onDestroy!");
        EventBus.getDefault().unregister(this);
        handler.removeCallbacks(runnable);
        getssmHandler.removeCallbacks(getssmRunnable);
    }
}
