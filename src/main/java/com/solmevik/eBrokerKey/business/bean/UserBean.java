/*
 * Holds one stored key or one pending login. It is Serializable so it can travel as the "userBean"
 * intent extra, which AppManager and the adapters read back. The no-argument constructor plus
 * setters builds a key. The RspLoginField constructor copies only the login details. compareTo
 * orders beans by seqID alone.
 */
package com.solmevik.eBrokerKey.business.bean;

import com.ebroker.struct.RspLoginField;

import java.io.Serializable;

/**
 * One stored key as a row of the index, or a pending login handed to the verification screen.
 * Rows sort by seqID, the order the user gave them.
 */
public class UserBean implements Serializable, Comparable<UserBean> {
    /**
     * Together with userCode, identifies a key; UserListAdapter.setAcking matches rows on both
     * fields.
     */
    private String brokerID;
    private String userCode;
    private String webAPIUrl;
    private String otpCode;
    private int minuteValue;
    /**
     * Has no getter; compareTo reads it directly as the sort key.
     */
    private int seqID;
    private String securityKey;
    /**
     * In UserListAdapter, 1 or -1 shows the code and a working-key menu, 0 means not yet
     * acknowledged, and any other value gives the delete-and-reactivate menu.
     */
    private int ackStatus;
    private String activationCode;
    /**
     * A busy flag for the row's progress bar. It is serialized with the other fields, since it is
     * not marked transient.
     */
    private boolean acking;
    private String logoUrl;
    private String modifyTime;
    private boolean isNew;
    private String displayBrokerName;
    private String displayName;
    /**
     * Set only by the login constructor; AppManager finishes verification screens whose bean has a
     * matching session ID.
     */
    private String sessionID;
    private String deviceOS;
    private String browser;
    private String time;
    private String lastLoginTime;
    private String location;
    private String lastLoginLocation;

    public UserBean() {
    }

    /**
     * Copies only the login details. Key fields stay at their defaults, so ackStatus is 0 and
     * otpCode is null.
     */
    public UserBean(RspLoginField field) {
        brokerID = field.brokerID;
        userCode = field.userCode;
        sessionID = field.sessionID;
        deviceOS = field.deviceOS;
        browser = field.browser;
        time = field.time;
        lastLoginTime = field.lastLoginTime;
        location = field.location;
        lastLoginLocation = field.lastLoginLocation;
    }

    @Override
    public int compareTo(UserBean other) {
        // Integer.compare cannot overflow the way subtraction can. For example, seqID 1 against 3
        // gives a negative value, so 1 sorts first; equal seqIDs give 0.
        return Integer.compare(seqID, other.seqID);
    }

    public String getBrokerID() {
        return brokerID;
    }

    public void setBrokerID(String brokerID) {
        this.brokerID = brokerID;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getWebAPIUrl() {
        return webAPIUrl;
    }

    public void setWebAPIUrl(String webAPIUrl) {
        this.webAPIUrl = webAPIUrl;
    }

    public String getOtpCode() {
        return otpCode;
    }

    public void setOtpCode(String otpCode) {
        this.otpCode = otpCode;
    }

    public int getMinuteValue() {
        return minuteValue;
    }

    public void setMinuteValue(int minuteValue) {
        this.minuteValue = minuteValue;
    }

    public void setSeqID(int seqID) {
        this.seqID = seqID;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    public void setSecurityKey(String securityKey) {
        this.securityKey = securityKey;
    }

    public int getAckStatus() {
        return ackStatus;
    }

    public void setAckStatus(int ackStatus) {
        this.ackStatus = ackStatus;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public boolean isAcking() {
        return acking;
    }

    public void setAcking(boolean acking) {
        this.acking = acking;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public String getDisplayBrokerName() {
        return displayBrokerName;
    }

    public void setDisplayBrokerName(String displayBrokerName) {
        this.displayBrokerName = displayBrokerName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public String getBrowser() {
        return browser;
    }

    public String getTime() {
        return time;
    }

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public String getLocation() {
        return location;
    }

    public String getLastLoginLocation() {
        return lastLoginLocation;
    }

}
