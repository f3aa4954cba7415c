/*
 * Defines the numeric command codes carried in proxy protocol messages and the separators used
 * when composing client and request identifiers.
 */
package com.ralvidex.proxy.active;

public class ActiveProxyConstants {
    public static final int LOGIN_MSP = 0x90;
    public static final int ACCEPT = 0x91;
    public static final int REJECT = 0x92;
    public static final int CREATE_NEW_CONNECT = 0x93;
    public static final int PING = 0x00;
    public static final int UPDATE_NEW_CERTIFICATE = 0x94;

    public static final String CLIENT_REQUEST_ID_SEPARATED = "~";
    public static final String REQUEST_ID_DATE_SEPARATED = "-";
}
