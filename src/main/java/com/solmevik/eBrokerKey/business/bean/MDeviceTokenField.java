package com.solmevik.eBrokerKey.business.bean;

import com.ebroker.struct.DeviceTokenField;

/**
 * The device-token answer as parsed from the broker's web API.
 */
public class MDeviceTokenField extends DeviceTokenField {
}
