/*
 * Static helpers that read the device's network state from ConnectivityManager on each call, with
 * nothing cached. getActiveNetworkType maps the active network onto this class's own codes. The
 * three boolean checks ask about specific transport types and count one as up only when its
 * detailed state is CONNECTED. The boolean checks return false for a null Context, while
 * getActiveNetworkType dereferences its Context without a check.
 */
package io.agora.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkManager {
    private static final Logger log = LoggerFactory.getLogger(NetworkManager.class);

    /**
     * These are this class's own codes returned by getActiveNetworkType, not ConnectivityManager's
     * type constants.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_UNSUPPORTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    /**
     * Mobile is tested before Wi-Fi, and any other active type, such as Ethernet or Bluetooth,
     * yields TYPE_UNSUPPORTED.
     */
    public static int getActiveNetworkType(Context context){
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null result means there is no active network at all.
        if (info == null) {
            return TYPE_NONE;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return TYPE_MOBILE;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        } else {
            return TYPE_UNSUPPORTED;
        }
    }

    public static boolean isWifiConnected(Context context) {
        boolean connected = false;
        if (context != null) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // getNetworkInfo returns null when the device does not support this type, and that
            // case is reported as not connected without a log line.
            NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (netInfo == null) {
                return false;
            }

            // Only CONNECTED counts, so a link that is still CONNECTING or OBTAINING_IPADDR
            // returns false and has its state logged.
            connected = netInfo.getDetailedState().equals(NetworkInfo.DetailedState.CONNECTED);

            if (connected) {
                log.debug("isWifiConnected: " + true);
            } else {
                log.debug("isWifiConnected: " + false + " " + netInfo.getDetailedState());
            }
        }

        return connected;
    }

    public static boolean isMobileDataConnected(Context context) {
        boolean connected = false;
        if (context != null) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo == null) {

                log.warn("current device does not support MOBILE data connection");

                return false;
            }

            connected = netInfo.getDetailedState().equals(NetworkInfo.DetailedState.CONNECTED);

            if (connected) {
                log.debug("isMobileDataConnected: " + true);
            } else {
                log.debug("isMobileDataConnected: " + false + " " + netInfo.getDetailedState());
            }
        }

        return connected;
    }

    public static boolean hasNetworkConnection(Context context) {
        boolean connected = false;
        if (context != null) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // TYPE_VPN is probed only from Lollipop onward, and earlier levels probe the other
            // seven types.
            int[] networkTypes = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                networkTypes = new int[]{
                        ConnectivityManager.TYPE_MOBILE,
                        ConnectivityManager.TYPE_WIFI,
                        ConnectivityManager.TYPE_ETHERNET,
                        ConnectivityManager.TYPE_BLUETOOTH,
                        ConnectivityManager.TYPE_DUMMY,
                        ConnectivityManager.TYPE_WIMAX,
                        ConnectivityManager.TYPE_MOBILE_DUN,
                        ConnectivityManager.TYPE_VPN};

            } else {
                networkTypes = new int[]{
                        ConnectivityManager.TYPE_MOBILE,
                        ConnectivityManager.TYPE_WIFI,
                        ConnectivityManager.TYPE_ETHERNET,
                        ConnectivityManager.TYPE_BLUETOOTH,
                        ConnectivityManager.TYPE_DUMMY,
                        ConnectivityManager.TYPE_WIMAX,
                        ConnectivityManager.TYPE_MOBILE_DUN};
            }

            // Types are probed in array order and the loop stops at the first CONNECTED one, so
            // with mobile data up it returns true before Wi-Fi is even queried. Types with no
            // NetworkInfo are logged and skipped, and if none is connected the result stays false.
            for(int i = 0 ; i < networkTypes.length ; i++) {
                NetworkInfo netInfo = connectivityManager.getNetworkInfo(networkTypes[i]);
                if (netInfo == null) {
                    log.warn("current device does not support network connection " + networkTypes[i]);
                    continue;
                }

                if (netInfo.getDetailedState().equals(NetworkInfo.DetailedState.CONNECTED)) {
                    connected = true;
                    break;
                }

            }
        }

        return connected;
    }
}
