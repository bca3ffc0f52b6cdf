/*
 * Serves as the app's process-wide hub. onCreate sets up preferences, the shared request objects,
 * the key library, the lifecycle callbacks, a connectivity listener and push registration, in that
 * order. The rest of the app reaches these through static getters, which return null until
 * onCreate has run. The class also stores the push device token, reads the broker list from stored
 * XML, and keeps the flag for whether the first-start guide and terms still show.
 */
package com.solmevik.eBrokerKey;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.Toast;

import com.ebroker.eBrokerKeyApi;
import com.solmevik.eBrokerKey.business.bean.EventBean;
import com.solmevik.eBrokerKey.business.bean.LogoBean;
import com.solmevik.eBrokerKey.business.util.ApiInfo;
import com.solmevik.eBrokerKey.business.util.CommonHandle;
import com.solmevik.eBrokerKey.business.util.CustomSPI;
import com.solmevik.eBrokerKey.common.util.PreferenceUtil;
import com.solmevik.eBrokerKey.common.util.StringUtils;
import com.solmevik.eBrokerKey.common.util.TDevice;
import com.solmevik.eBrokerKey.common.util.log.LogUtils;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.greenrobot.eventbus.EventBus;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The application: holds the key library, the shared request objects, the settings and the push
 * token.
 */
public class AppContext extends Application {
    protected static final String TAG = "AppContext";
    /**
     * Assigned in onCreate, so getInstance, context and the toast helpers need onCreate to have
     * run first.
     */
    private static AppContext instance;
    private static ApiInfo apiInfo;
    private static eBrokerKeyApi keyApi;
    private static SwitchBackgroundCallbacks backgroundCallbacks;
    /**
     * Stays empty until push registration succeeds, and also when push is not configured.
     */
    private static String mDeviceToken = "";
    /** The broker list is fetched once each run. */
    private static boolean isinitXml = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Reset on each process start, so isIsinitXml reports false until setIsinitXml(true) is
        // called during this run.
        isinitXml = false;
        // Must come before new ApiInfo(), because that constructor reads the stored device ID from
        // preferences.
        PreferenceUtil.init(this);
        apiInfo = new ApiInfo();
        // The key library gets this context and a CustomSPI built on the same context.
        keyApi = new eBrokerKeyApi(this, new CustomSPI(this));
        backgroundCallbacks = new SwitchBackgroundCallbacks(this);
        // Registered during onCreate, so the callbacks see every activity the app creates
        // afterwards.
        registerActivityLifecycleCallbacks(backgroundCallbacks);
        // Connectivity changes post EventBean(2), meaning the network is back, but only when
        // TDevice reports internet access. A lost connection posts nothing.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TDevice.hasInternet()) {
                    EventBus.getDefault().post(new EventBean(2));
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        initPush();
        CommonHandle.getClientInfo();
    }

    /**
     * Registers with the push service only when the manifest gives its app key and secret.
     */
    private void initPush() {
        try {
            // Without GET_META_DATA the returned metaData is null, so the manifest keys could not
            // be read.
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            // metaData is null when the manifest declares no meta-data entries; the null checks
            // then leave both values null, and push is skipped.
            String appKey = meta == null ? null : meta.getString("UMENG_APPKEY");
            String secret = meta == null ? null : meta.getString("UMENG_MESSAGE_SECRET");
            if (StringUtils.isEmpty(appKey) || StringUtils.isEmpty(secret)) {
                LogUtils.i(TAG, "push not configured");
                return;
            }
            // "eBrokerKey" is passed as the channel, with the phone device type and the message
            // secret from the manifest.
            UMConfigure.init(this, appKey, "eBrokerKey", UMConfigure.DEVICE_TYPE_PHONE, secret);
            PushAgent.getInstance(this).register(new IUmengRegisterCallback() {
                @Override
                public void onSuccess(String deviceToken) {
                    // The token is stored before CommonHandle.doReqDeviceToken(false) runs, so
                    // getmDeviceToken already returns it during that call.
                    mDeviceToken = deviceToken;
                    CommonHandle.doReqDeviceToken(false);
                }

                @Override
                public void onFailure(String s, String s1) {
                    LogUtils.e(TAG, "push register," + s + "," + s1);
                }
            });
        } catch (Exception e) {
            // Any failure here, such as the package info lookup throwing, is only logged. Push
            // then stays off and the token stays empty.
            LogUtils.e(TAG, "initPush," + e.getMessage());
        }
    }

    public static AppContext getInstance() {
        return instance;
    }

    /**
     * Returns the same object as getInstance, typed as a plain Context.
     */
    public static Context context() {
        return instance;
    }

    public static ApiInfo getApiInfo() {
        return apiInfo;
    }

    public static eBrokerKeyApi getKeyApi() {
        return keyApi;
    }

    public static SwitchBackgroundCallbacks getBackgroundCallbacks() {
        return backgroundCallbacks;
    }

    public static String getmDeviceToken() {
        return mDeviceToken;
    }

    /**
     * The int is a string resource ID, which Toast resolves to its text.
     */
    public static void showToastShort(int message) {
        Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToastShort(String message) {
        Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
    }

    public static void set(String key, String value) {
        // Stored as a string preference under the given key.
        PreferenceUtil.commitString(key, value);
    }

    public static boolean isIsinitXml() {
        return isinitXml;
    }

    public static void setIsinitXml(boolean isinitXml) {
        AppContext.isinitXml = isinitXml;
    }

    /**
     * The brokers of the stored broker list: one Broker element each, its details as attributes.
     */
    public static List<LogoBean> getXmlDataList() {
        // The list comes back empty when nothing is stored or the XML cannot be parsed.
        List<LogoBean> list = new ArrayList<>();
        // The "Logo_Info" preference holds the broker list XML, with an empty default.
        String xml = PreferenceUtil.getString("Logo_Info", "");
        if (StringUtils.isEmpty(xml)) return list;
        try {
            // The stored text is parsed as UTF-8 bytes. getElementsByTagName finds Broker elements
            // at any depth, in document order.
            NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getElementsByTagName("Broker");
            for (int i = 0; i < items.getLength(); i++) {
                // getElementsByTagName returns only element nodes, so the cast holds.
                Element item = (Element) items.item(i);
                LogoBean bean = new LogoBean();
                // DOM getAttribute returns an empty string for an absent attribute. For example,
                // <Broker name="A"/> gives name "A" and empty strings for the other four fields.
                bean.setName(item.getAttribute("name"));
                bean.setLogo(item.getAttribute("logo"));
                bean.setModifyTime(item.getAttribute("modifyTime"));
                bean.setDisplayName(item.getAttribute("displayName"));
                bean.setRestfulStatus(item.getAttribute("restfulStatus"));
                list.add(bean);
            }
        } catch (Exception e) {
            // A malformed document throws inside parse, before any bean is added, so the caller
            // gets an empty list.
            LogUtils.e(TAG, "getXmlDataList," + e.getMessage());
        }
        return list;
    }

    /**
     * Saved on every toggle of the terms check box.
     */
    public static void setNOShowTc(boolean noShow) {
        // isFristStart reads this same "NOShowTc" key.
        PreferenceUtil.commitBoolean("NOShowTc", noShow);
    }

    /**
     * The guide and terms show until the terms were agreed with "don't show again" ticked.
     */
    public static boolean isFristStart() {
        // The default is false, so a fresh install with nothing stored returns true.
        return !PreferenceUtil.getBoolean("NOShowTc", false);
    }
}
