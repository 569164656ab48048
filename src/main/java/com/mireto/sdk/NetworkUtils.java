/*
 * Static helpers over Android system services. The active network comes from ConnectivityManager,
 * and the MCC and MNC are cut from TelephonyManager's operator string. That string is first
 * normalised, so a missing operator yields 0 for both codes instead of a null dereference.
 */
package com.mireto.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Reads the active network and the mobile operator's codes.
 */
final class NetworkUtils {
    static NetworkInfo getActiveNetworkInfo(final Context context) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * The first three digits of the network operator, or 0 when it has none.
     */
    static int getMcc(final Context context) {
        final String operator = getNetworkOperator(context);
        // "310260" gives 310; a string shorter than three characters gives 0.
        return (operator.length() >= 3) ? Integer.parseInt(operator.substring(0, 3)) : 0;
    }

    /**
     * The digits of the network operator after the MCC, or 0 when it has none.
     */
    static int getMnc(final Context context) {
        final String operator = getNetworkOperator(context);
        // "310260" gives 260, and "310" alone gives 0, since only a string longer than three
        // characters has an MNC part; a leading zero such as "01" is lost by parseInt.
        return (operator.length() > 3) ? Integer.parseInt(operator.substring(3)) : 0;
    }

    private static String getNetworkOperator(final Context context) {
        final TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String operator = telephonyManager.getNetworkOperator();
        return (operator != null) ? operator : "";
    }
}
