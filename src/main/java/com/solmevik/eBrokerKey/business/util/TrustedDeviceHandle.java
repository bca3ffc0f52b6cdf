/*
 * Supplies a device identifier. ANDROID_ID is preferred, with a random UUID as fallback that is
 * generated once and reused from preferences under "app_uuid".
 */
package com.solmevik.eBrokerKey.business.util;

import android.provider.Settings;
import android.text.TextUtils;

import com.solmevik.eBrokerKey.AppContext;
import com.solmevik.eBrokerKey.common.util.PreferenceUtil;
import com.solmevik.eBrokerKey.common.util.log.LogUtils;

import java.util.UUID;

public class TrustedDeviceHandle {
    public static String getAndroidID(){
        String androidID = Settings.Secure.getString(AppContext.context().getContentResolver(), Settings.Secure.ANDROID_ID);

        // A null ANDROID_ID is turned into "", so callers only need an emptiness check.
        if (androidID != null) {
            LogUtils.i("TrustedDeviceHandle","AndroidID="+androidID);
        }
        if (androidID == null) {
            androidID = "";
        }
        return androidID;
    }

    private static String getDeviceUUid() {
        String androidID = getAndroidID();
        // One hash fills both halves of the UUID, the high bits with the sign-extended hash and
        // the low bits with the hash shifted left 32. The result is the same for the same
        // ANDROID_ID.
        UUID uuid = new UUID(androidID.hashCode(), ((long) androidID.hashCode() << 32));
        return uuid.toString();
    }

    public static String initUUID() {
        // 首次生成后保存到本地，之后复用
        String uuid = PreferenceUtil.getString("app_uuid","");
        // A new UUID is created only when none is stored, so it stays stable until preferences are
        // cleared.
        if (uuid==null || uuid.isEmpty()) {
            uuid = java.util.UUID.randomUUID().toString();
            PreferenceUtil.commitString("app_uuid", uuid);
        }
        LogUtils.i("TrustedDeviceHandle","appUUID="+uuid);
        return uuid;
    }

    public static String getDeviceID() {
        String deviceID = getAndroidID();
        // An empty ANDROID_ID falls back to the persisted app UUID.
        if (TextUtils.isEmpty(deviceID)) {
            deviceID = initUUID();
        }
        return deviceID;
    }
}
