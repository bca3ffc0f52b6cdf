/* Stand-in for a struct of the key library com.ebroker (not served): only the fields its callers use. */
package com.ebroker.struct;

public class RspLoginField extends BaseField {
    public String sessionID;
    public String deviceOS;
    public String browser;
    public String lastLoginTime;
    public String location;
    public String lastLoginLocation;
}
