/*
 * Stand-in for the Java side of the SDK's native proxy, a native library that can't be had here.
 * It keeps the last values handed to it, so a run can read what the proxy was told; nothing more.
 */
package com.mireto.cproxy;

public class CProxyJNI {
    public static int type;
    public static int subType;
    public static int mcc;
    public static int mnc;
    public static int routingState;

    public static void a(final int type, final int subType, final int mcc, final int mnc) {
        CProxyJNI.type = type;
        CProxyJNI.subType = subType;
        CProxyJNI.mcc = mcc;
        CProxyJNI.mnc = mnc;
    }

    public static void a(final int routingState) {
        CProxyJNI.routingState = routingState;
    }
}
