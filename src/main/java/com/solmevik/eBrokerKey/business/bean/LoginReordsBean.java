/*
 * Holds one login record of an account. Only time, location and result have getters, and
 * LoginReordsAdapter shows exactly these three.
 */
package com.solmevik.eBrokerKey.business.bean;

/**
 * One login record of an account.
 */
public class LoginReordsBean {
    /**
     * appId and loginId can be set but have no getters, so nothing shown reads them back.
     */
    private String appId;
    private String location;
    private String loginId;
    private String loginTime;
    private String result;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(String loginTime) {
        this.loginTime = loginTime;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
