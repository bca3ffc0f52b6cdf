package com.solmevik.eBrokerKey.business.bean;

import com.ebroker.struct.ReqActivateField;

/**
 * Refresh event for the index: 0 reload, 1 reload after reactivation, 2 network back, 3 broker
 * list loaded, 4 key activated (info holds the activation answer).
 */
public class EventBean {
    private int type;
    private ReqActivateField info;

    public EventBean(int type) {
        this.type = type;
    }

    public EventBean(int type, ReqActivateField info) {
        this.type = type;
        this.info = info;
    }

    public int getType() {
        return type;
    }

    public ReqActivateField getInfo() {
        return info;
    }
}
