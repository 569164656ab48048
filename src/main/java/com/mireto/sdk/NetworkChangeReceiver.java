/*
 * Reacts to network-change broadcasts by treating the device as either connected or disconnected.
 * When connected, it resumes routing on the router and reduces the active network to four numbers:
 * a connection type, a telephony subtype, an MCC and an MNC. It passes those to CProxyJNI.a,
 * followed by the router's routingState, and then calls the ConnectionMonitor, whose Runnable sets
 * networkAvailable on the shared CFProxySelector. When disconnected, it notifies the monitor and
 * clears networkAvailable straight away. Exceptions are reported unless they are a
 * SecurityException.
 */
package com.mireto.sdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.mireto.cproxy.CProxyJNI;

@SuppressLint("NewApi")
public final class NetworkChangeReceiver extends BroadcastReceiver {
    public static final String TAG = ConnectivityReceiver.class.getSimpleName();

    /**
     * All four collaborators are set once by the constructor and never reassigned. onReceive
     * null-checks cproxy, routingController and connectionCallbacks before using them.
     */
    private CProxyJNI cproxy;
    private CpxRouter routingController;
    private ConnectionMonitor connectionCallbacks;
    private CFProxySelector connectionState;

    public NetworkChangeReceiver(final CProxyJNI cproxy,
                                 final CpxRouter routingController,
                                 final ConnectionMonitor connectionCallbacks,
                                 final CFProxySelector connectionState) {
        this.cproxy = cproxy;
        this.routingController = routingController;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionState = connectionState;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        try {
            // A null result, or a network that is not connected, takes the disconnected branch at
            // the bottom.
            final NetworkInfo activeNetwork = NetworkUtils.getActiveNetworkInfo(context);

            if (activeNetwork != null && activeNetwork.isConnected()) {
                // Routing resumes before any classification and does not depend on cproxy being
                // present.
                if (routingController != null) {
                    // Resume routing to CPX
                    routingController.resumeRouting();
                }

                if (cproxy != null) {
                    // 0 in any of these means unclassified. A connected network of a type not
                    // matched below keeps type 0, and non-mobile types keep subtype, MCC and MNC
                    // at 0.
                    int connectionType = 0;
                    int connectionSubType = 0;
                    int mcc = 0;
                    int mnc = 0;
                    // The network info is fetched a second time here. If this lookup returns null,
                    // all four values stay 0 and are still sent to CProxyJNI.a.
                    NetworkInfo info = NetworkUtils.getActiveNetworkInfo(context);
                    if (info != null) {
                        if (info.isConnected()) {
                            // Legacy types map as follows: mobile 2, Wi-Fi 3, Bluetooth 9, dummy
                            // 10, Ethernet 11, DUN 6, WiMAX 8. Codes 4, 5 and 7 are set in the
                            // next step, and 1 is set for a network that isn't connected.
                            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                                connectionType = 2;
                            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                                connectionType = 3;
                            } else if (info.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                                connectionType = 9; // Bluetooth
                            } else if (info.getType() == ConnectivityManager.TYPE_DUMMY) {
                                connectionType = 10; // Dummy
                            } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                                connectionType = 11; // Ethernet
                            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE_DUN) {
                                connectionType = 6; // Mobile DUN
                            } else if (info.getType() == ConnectivityManager.TYPE_WIMAX) {
                                connectionType = 8; // Wimax
                            }
                            // On API 23 and up, the active Network's capabilities can override the
                            // legacy type. MMS gives 4, otherwise SUPL gives 5, and MMS is tested
                            // first, so a network with both capabilities gets 4. For example,
                            // Wi-Fi (3) that advertises MMS becomes 4. Below API 23, the legacy
                            // HIPRI, MMS and SUPL types give 7, 4 and 5.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                final ConnectivityManager connectivityManager = (ConnectivityManager) context
                                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                                final Network activeNW = connectivityManager.getActiveNetwork();
                                final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNW);
                                // A null capabilities object leaves the type from the legacy
                                // mapping unchanged.
                                if (networkCapabilities != null) {
                                    if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_MMS)) {
                                        connectionType = 4; // Mobile MMS
                                    } else if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_SUPL)) {
                                        connectionType = 5; // Mobile SUPL
                                    }
                                }
                            } else {
                                if (info.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI) {
                                    connectionType = 7; // Mobile HIPRI
                                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE_MMS) {
                                    connectionType = 4; // Mobile MMS
                                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE_SUPL) {
                                    connectionType = 5; // Mobile SUPL
                                }
                            }
                            // Only the mobile family (2, 6, 7, 4, 5) gets a subtype and an
                            // MCC/MNC. For example, LTE mobile sends (2, NETWORK_TYPE_LTE, mcc,
                            // mnc), while Wi-Fi sends (3, 0, 0, 0). The chain copies a matched
                            // TelephonyManager constant unchanged, and any subtype not listed
                            // stays 0.
                            if (connectionType == 2 || connectionType == 6
                                    || connectionType == 7 || connectionType == 4
                                    || connectionType == 5) {
                                if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_1xRTT) {
                                    connectionSubType = TelephonyManager.NETWORK_TYPE_1xRTT;
                                } else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA) {
                                    connectionSubType = TelephonyManager.NETWORK_TYPE_CDMA;
                                } else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE) {
                                    connectionSubType = TelephonyManager.NETWORK_TYPE_EDGE;
                                } else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_EHRPD) {
                                    connectionSubType = TelephonyManager.NETWORK_TYPE_EHRPD;
                                } else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_0) {
                                    connectionSubType = TelephonyManager.NETWORK_TYPE_EVDO_0;
                                } else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_A) {
                                    connectionSubType = TelephonyManager.NETWORK_TYPE_EVDO_A;
                                } else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_B) {
                                    connectionSubType = TelephonyManager.NETWORK_TYPE_EVDO_B;
                                } else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS) {
                                    connectionSubType = TelephonyManager.NETWORK_TYPE_GPRS;
                                } else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_HSDPA) {
                                    connectionSubType = TelephonyManager.NETWORK_TYPE_HSDPA;
                                } else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_HSPA) {
                                    connectionSubType = TelephonyManager.NETWORK_TYPE_HSPA;
                                } else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_HSPAP) {
                                    connectionSubType = TelephonyManager.NETWORK_TYPE_HSPAP;
                                } else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_HSUPA) {
                                    connectionSubType = TelephonyManager.NETWORK_TYPE_HSUPA;
                                } else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_IDEN) {
                                    connectionSubType = TelephonyManager.NETWORK_TYPE_IDEN;
                                } else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
                                    connectionSubType = TelephonyManager.NETWORK_TYPE_LTE;
                                } else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_UMTS) {
                                    connectionSubType = TelephonyManager.NETWORK_TYPE_UMTS;
                                } else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_GSM) {
                                    connectionSubType = TelephonyManager.NETWORK_TYPE_GSM;
                                }
                                mcc = NetworkUtils.getMcc(context);
                                mnc = NetworkUtils.getMnc(context);
                            }
                        } else {
                            // Reached when the second lookup reports a network that is not
                            // connected. Type 1 is then sent with zero subtype, MCC and MNC.
                            connectionType = 1; // No Network
                        }
                    }
                    // Both calls are static, so the cproxy field only decides whether they run.
                    // routingState is sent only when a router exists.
                    CProxyJNI.a(connectionType, connectionSubType, mcc, mnc);
                    if (routingController != null) {
                        CProxyJNI.a(routingController.routingState);
                    }
                }

                if (connectionCallbacks != null) {
                    // networkAvailable becomes true only when the monitor runs this Runnable,
                    // whereas the disconnected branch clears it immediately.
                    connectionCallbacks.onConnected(new Runnable() {
                        @Override
                        public void run() {
                            connectionState.networkAvailable = true;
                        }
                    });
                }
            } else {
                if (connectionCallbacks != null) {
                    connectionCallbacks.onDisconnected();
                }

                if (connectionState != null) {
                    connectionState.networkAvailable = false;
                }
            }

        } catch (Exception e) {
            // A SecurityException, such as the one Android throws when network-state permission is
            // missing, is dropped silently. Every other exception is reported and also signals an
            // internal error to SdkManager.
            if (!(e instanceof SecurityException)) {
                SdkManager.getInstance().reportException(getClass(), e);
                SdkManager.getInstance().onInternalError();
            }
        }
    }
}
