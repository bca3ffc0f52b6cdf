/* Stand-in for a struct of the key library com.ebroker (not served): only the fields its callers use. */
package com.ebroker.struct;

public class UserField extends BaseField {
    public String webAPIUrl;
    public String activationCode;
    public int ackStatus;
    public int seqID;
    public String securityKey;
    public String deviceToken;
    public String secret;

    public String getBrokerID() {
        return brokerID;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getWebAPIUrl() {
        return webAPIUrl;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public int getAckStatus() {
        return ackStatus;
    }

    public int getSeqID() {
        return seqID;
    }

    public String getSecurityKey() {
        return securityKey;
    }
}
