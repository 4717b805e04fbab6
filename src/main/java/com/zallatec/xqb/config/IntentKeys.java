/*
 * Shared string keys, one per value such as user id, token, device or product, so that the code
 * writing a value and the code reading it use the same text. The fields are static but not final,
 * so a reassignment anywhere changes the key for every later use on both sides.
 */
package com.zallatec.xqb.config;

public class IntentKeys {
    public static String USER_ID_KEY = "USER_ID";
    public static String USER_NAME_KEY = "USER_NAME";
    public static String USER_SEX_KEY = "USER_SEX";
    public static String EQ_CODE_KEY = "EQ_CODE";
    public static String DEVICE_ID_KEY = "DEVICE_ID";
    public static String MOBILE_KEY = "MOBILE";
    public static String TOKEN_KEY = "TOKEN";
    public static String SUB_DEVICE_KEY = "SUB_DEVICE";
    public static String SUB_DEVICE_OLD_KEY = "SUB_DEVICE_OLD";
    public static String SUB_CHARGE_KEY = "SUB_CHARGE";
    public static String PRODUCT_ID_KEY = "PRODUCT_ID";
    public static String BT_KEY = "BT";
    public static String NIM_ID_KEY = "NIMID";
    public static String NIM_NAME_KEY = "NIMNAME";
    public static String NIM_TOKEN_KEY = "NIMTOKEN";
}
