/*
 * Reports the device's current network type and uploads feedback files as a multipart form to the
 * business service. uploadFeedbackFiles takes base URLs from HttpUtil.getServiceUrl by index, so
 * HttpUtil.parseIpFromHost should have filled that list first; otherwise only the default hostname
 * is tried. If a failure happens while the connection is being set up, it moves to the next URL.
 * Once the URLs run out or an error allows no retry, it calls the listener's onFailed and returns
 * false. buildUploadExtraValues supplies the form fields sent with an upload, including the code
 * from getActiveNetworkType.
 */
package io.agora.vlive.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import io.agora.common.http.DataTransferProgressListener;
import io.agora.common.http.HttpException;
import io.agora.common.http.MultipartUtil;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadUtil {
    private static final Logger log = LoggerFactory.getLogger(UploadUtil.class);
    /**
     * Codes returned by getActiveNetworkType: -1 means no active network, 0 a type other than
     * mobile or Wi-Fi, and 2 a mobile subtype not listed below.
     */
    public final static int TYPE_NONE = -1;
    public final static int TYPE_UNSUPPORTED = 0;
    public final static int TYPE_WIFI = 1;
    public final static int TYPE_MOBILE = 2;
    public final static int TYPE_IDEN = 3;
    public final static int TYPE_GPRS = 4;
    public final static int TYPE_1xRTT = 5;
    public final static int TYPE_CDMA = 6;
    public final static int TYPE_EDGE = 7;
    public final static int TYPE_EVDO_0 = 8;
    public final static int TYPE_EVDO_A = 9;
    public final static int TYPE_HSDPA = 10;
    public final static int TYPE_HSPA = 11;
    public final static int TYPE_HSUPA = 12;
    public final static int TYPE_UMTS = 13;
    public final static int TYPE_EHRPD = 14;
    public final static int TYPE_EVDO_B = 15;
    public final static int TYPE_HSPAP = 16;
    public final static int TYPE_LTE = 17;

    private static final int NO_NETWORK_ERROR = 601;
    private static final int HOST_NOT_FOUND_ERROR = 602;

    /**
     * Maps the active connection to these codes: Wi-Fi gives 1 and each known mobile subtype its
     * own code, for example LTE gives 17.
     */
    public static int getActiveNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return TYPE_NONE;
        }

        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return TYPE_GPRS;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return TYPE_EDGE;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return TYPE_UMTS;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return TYPE_CDMA;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return TYPE_EVDO_0;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return TYPE_EVDO_A;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return TYPE_1xRTT;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return TYPE_HSDPA;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return TYPE_HSUPA;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return TYPE_HSPA;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return TYPE_IDEN;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return TYPE_EVDO_B;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return TYPE_LTE;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return TYPE_EHRPD;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return TYPE_HSPAP;
                default:
                    return TYPE_MOBILE;
            }
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }

        return TYPE_UNSUPPORTED;
    }

    /**
     * Builds the form fields sent with an upload. Every value is a string, so uid is stored in
     * decimal and the Wi-Fi network code becomes "1".
     */
    public static Map<String, String> buildUploadExtraValues(Context context, int uid) {
        Map<String, String> valueMap = new HashMap<>();
        valueMap.put("uid", String.valueOf(uid));
        valueMap.put("appName", "io.agora.vlive");
        valueMap.put("appVersion", "2.8.1");
        valueMap.put("osVersion", Build.VERSION.RELEASE);
        valueMap.put("network", String.valueOf(getActiveNetworkType(context)));
        valueMap.put("signalLevel", "0");
        valueMap.put("platform", "1");
        return valueMap;
    }

    /**
     * Single non-image upload: the file is sent under the field name log.
     */
    public static boolean uploadFeedbackFile(File file, DataTransferProgressListener listener, Map<String, String> extraMap) {
        return uploadFeedbackFiles(false, new File[]{file}, listener, extraMap);
    }

    /**
     * With image true, every file becomes a field named image0, image1 and so on; otherwise only
     * files[0] is sent as log, so files must hold at least one element. totalSize sums every file
     * length and goes to MultipartUtil together with the listener.
     */
    public static boolean uploadFeedbackFiles(boolean image, File[] files, DataTransferProgressListener listener,
                                              Map<String, String> extraMap) {
        final String uploadUrl = "/feedback/uploadFeedback";

        if (extraMap != null) {
            Integer.parseInt(extraMap.get("uid"));
        }

        long totalSize = 0;
        for (File file : files) {
            totalSize += file.length();
        }

        IOException exception = null;
        int idx = 0;
        boolean retry = false;
        // true while the connection and form fields are still being set up
        boolean connecting = true;
        do {
            try {
                // idx picks the next base URL from HttpUtil. If that list is empty the default
                // hostname is used, and the loop condition stops after one try.
                URL uploadURL = new URL(HttpUtil.getServiceUrl(idx) + uploadUrl);

                MultipartUtil multipartUtil = new MultipartUtil(uploadURL, totalSize, listener);

                if (extraMap != null && extraMap.size() > 0) {
                    for (Map.Entry<String, String> entry : extraMap.entrySet()) {
                        multipartUtil.addFormField(entry.getKey(), entry.getValue());
                    }
                }

                // From here the request counts as sent: failures while adding files or finishing
                // no longer retry unless the host is unknown.
                connecting = false;

                if (image) {
                    for (int i = 0; i < files.length; i++) {
                        multipartUtil.addFileField("image" + i, files[i]);
                    }
                } else {
                    multipartUtil.addFileField("log", files[0]);
                }

                multipartUtil.finish();

                return true;
            } catch (IOException e) {
                log.error("upload util " + e.getClass() + " " + Log.getStackTraceString(e) + " x " + e.getLocalizedMessage());

                exception = e;
            }

            // An unknown host always moves to the next URL, and ENETUNREACH never does because the
            // network itself is unreachable. Any other error retries only if it came before
            // connecting was cleared. Example with three URLs: a timeout during setup on URL 0
            // tries URL 1, and a timeout there while sending files stops the loop.
            if (exception instanceof UnknownHostException) {
                retry = true;
            } else if (exception instanceof SocketTimeoutException) {
                retry = connecting;
            } else if (exception instanceof HttpException) {
                retry = connecting;
            } else if (exception instanceof SocketException) {
                final String errStr = exception.getMessage();
                if (errStr != null && errStr.contains("ENETUNREACH")) {
                    retry = false;
                } else {
                    retry = connecting;
                }
            } else {
                retry = connecting;
            }

            // connecting is reset so the next URL starts again in the setup phase.
            if (retry) {
                idx++;
                connecting = true;
            }
        } while (retry && idx < HttpUtil.SERVICE_URLS_WITH_PRIORITY.size());

        // Reached only when the retries are used up or an error allows no retry; success returns
        // from inside the loop.
        if (listener != null) {
            listener.onFailed();
        }

        return false;
    }

    /**
     * Returns the ANDROID_ID secure setting for this device.
     */
    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
