/* Stand-in for a struct of the key library com.ebroker (not served): only the fields its callers use. */
package com.ebroker.struct;

import com.google.gson.Gson;

public class BaseField {
    public String brokerID;
    public String userCode;
    public String requestHead;
    public String time;
    public String reference;
    public int errorCode;
    public String errorMsg;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
