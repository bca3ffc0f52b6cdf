/* Stand-in for a struct of the key library com.ebroker (not served): only the fields its callers use. */
package com.ebroker.struct;

public class DeviceInfoField extends BaseField {
    public String deviceID;
    public String clientIP;
    public String location;
    public String timeZone;
}
