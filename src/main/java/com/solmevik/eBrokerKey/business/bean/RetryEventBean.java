package com.solmevik.eBrokerKey.business.bean;

/**
 * Asks the index to acknowledge a stored key again.
 */
public class RetryEventBean {
    private UserBean userBean;

    public RetryEventBean(UserBean userBean) {
        this.userBean = userBean;
    }

    public UserBean getUserBean() {
        return userBean;
    }
}
