package com.solmevik.eBrokerKey.business.bean;

import com.ebroker.struct.ReqOTPField;

/**
 * Posted when the broker has sent a reactivation code; info tells where it went.
 */
public class RepOtpEventBean {
    private ReqOTPField info;

    public RepOtpEventBean(ReqOTPField info) {
        this.info = info;
    }

    public ReqOTPField getInfo() {
        return info;
    }
}
