package com.solmevik.eBrokerKey.business.bean;

/**
 * Posted when a key was reactivated.
 */
public class ReactivateEventBean {
}
