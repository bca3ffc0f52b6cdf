/*
 * Holds one set of request objects that screens fill before each call to the key library;
 * AppContext creates the instance in onCreate. The constructor chooses the device ID. The client
 * IP, location and time zone are kept in static fields through their setters and copied into
 * deviceInfo only when setAllInfo runs.
 */
package com.solmevik.eBrokerKey.business.util;

import com.ebroker.struct.DeleteKeyField;
import com.ebroker.struct.DenyLoginField;
import com.ebroker.struct.DeviceInfoField;
import com.ebroker.struct.DeviceTokenField;
import com.ebroker.struct.ReactivateField;
import com.ebroker.struct.ReqActivateField;
import com.ebroker.struct.ReqLoginField;
import com.ebroker.struct.ReqOTPField;
import com.ebroker.struct.ReqVerifyTokenField;
import com.solmevik.eBrokerKey.common.util.PreferenceUtil;
import com.solmevik.eBrokerKey.common.util.StringUtils;

/**
 * The shared request objects that the screens fill before each request, and the client's details.
 */
public class ApiInfo {
    /**
     * These fields are static, so every instance shares them; each starts as an empty string.
     */
    private static String brokerID = "";
    private static String CLIENTIP = "";
    private static String LOCATION = "";
    private static String TIMEZONE = "";

    public DeviceInfoField deviceInfo = new DeviceInfoField();
    public ReqActivateField activateInfo = new ReqActivateField();
    public DeleteKeyField deleteKeyInfo = new DeleteKeyField();
    public DenyLoginField denyLoginInfo = new DenyLoginField();
    public DeviceTokenField deviceTokenInfo = new DeviceTokenField();
    public ReactivateField reactivateInfo = new ReactivateField();
    public ReqLoginField reqLoginField = new ReqLoginField();
    public ReqOTPField reqOTPInfo = new ReqOTPField();
    public ReqVerifyTokenField verifyInfo = new ReqVerifyTokenField();

    public ApiInfo() {
        // A device ID issued by a broker wins over the one of this device.
        deviceInfo.deviceID = PreferenceUtil.getString("NEWDEVICEID", "");
        // With no broker-issued ID stored, the device's own ID from TrustedDeviceHandle is used.
        if (StringUtils.isEmpty(deviceInfo.deviceID)) {
            usedOldDeviceID();
        }
    }

    /**
     * Can also be called later to put the device's own ID back into deviceInfo; the stored
     * NEWDEVICEID preference is not touched here.
     */
    public void usedOldDeviceID() {
        deviceInfo.deviceID = TrustedDeviceHandle.getDeviceID();
    }

    /**
     * Copies whatever the static setters last stored, so it must run after them; otherwise empty
     * strings are sent.
     */
    public void setAllInfo() {
        deviceInfo.clientIP = CLIENTIP;
        deviceInfo.location = LOCATION;
        deviceInfo.timeZone = TIMEZONE;
    }

    public static String getBrokerID() {
        return brokerID;
    }

    /**
     * Static, so one broker ID is shared across the whole process.
     */
    public static void setBrokerID(String brokerID) {
        ApiInfo.brokerID = brokerID;
    }

    public static void setCLIENTIP(String clientIP) {
        CLIENTIP = clientIP;
    }

    public static void setLOCATION(String location) {
        LOCATION = location;
    }

    public static void setTIMEZONE(String timeZone) {
        TIMEZONE = timeZone;
    }
}
