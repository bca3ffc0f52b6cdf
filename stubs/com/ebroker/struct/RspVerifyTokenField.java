/* Stand-in for a struct of the key library com.ebroker (not served): only the fields its callers use. */
package com.ebroker.struct;

public class RspVerifyTokenField extends BaseField {
}
