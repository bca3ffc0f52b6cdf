package com.solmevik.eBrokerKey.common.util;

public class StringUtils {
    /**
     * True for null and for text that is blank.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean getIsEmpty(String str) {
        return isEmpty(str);
    }
}
