/* Stand-in for a struct of the key library com.ebroker (not served): only the fields its callers use. */
package com.ebroker.struct;

public class DeleteKeyField extends BaseField {
    public int deleteKeyType;
    public String encryptedSecurityKey;
}
