/*
 * Keeps two prioritized lists of service base URLs and makes simple blocking GET requests.
 * parseIpFromHost resolves the two service hostnames through DNS and rebuilds both lists. It puts
 * the resolved address first and falls back to fixed addresses when resolution fails.
 * getServiceUrl and getALBServiceUrl then hand out entries by index, and sortALBPreferredIpList
 * feeds measured request times back into the ALB list so faster entries move to the front. All
 * list access here goes through static synchronized methods, so rebuilding, sorting and reading
 * share the class lock; the GET helpers read the whole body with readInputStream and log failures
 * rather than throw.
 */
package io.agora.vlive.http;

import android.util.Log;

import cz.msebera.android.httpclient.conn.util.InetAddressUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {

    public final static String PROTOCOL_HTTPS = "https://";
    public final static String PROTOCOL_HTTP = "http://";

    public final static String BIZ_SERVICE_API = "api.service.example";
    public final static String ALB_BIZ_SERVICE_API = "alb.service.example";

    // Fallback service addresses; the list depends on whether the default locale is China
    private static String[] TARGET_WEB_URLS;

    /**
     * Index 0 is the hostname form; parseIpFromHost only copies entries from index 1 up, and
     * getALBServiceUrl returns index 0 while the ALB list is empty.
     */
    private static final String[] TARGET_ALB_WEB_URLS = {"http://alb.service.example", "http://203.0.113.6",
            "http://203.0.113.7", "http://203.0.113.8", "http://203.0.113.9"};

    /**
     * Priority given to fallback entries; lower values sort first, so these rank behind a resolved
     * address at 1.0 and ahead of a failed one at 4.0.
     */
    private static final int DEFAULT_PRIORITY = 3;

    /**
     * Set once parseIpFromHost has built both lists; later calls without force return at once.
     */
    public static boolean IP_LIST_INITIALIZED = false;

    /**
     * Rebuilt in place by parseIpFromHost; UploadUtil walks it by index when retrying uploads.
     */
    public static final ArrayList<IPDescData> SERVICE_URLS_WITH_PRIORITY = new ArrayList<>();
    public static final ArrayList<IPDescData> ALB_SERVICE_URLS_WITH_PRIORITY = new ArrayList<>();

    private static final Logger log = LoggerFactory.getLogger(HttpUtil.class);

    static {
        // Both variants keep the hostname URL at index 0, so only the fixed fallback addresses
        // after it depend on the locale.
        if (Locale.getDefault().equals(Locale.CHINA)) {
            TARGET_WEB_URLS = new String[]{PROTOCOL_HTTP + BIZ_SERVICE_API, "http://203.0.113.1",
                    "http://203.0.113.2", "http://203.0.113.3"};
        } else {
            TARGET_WEB_URLS = new String[]{PROTOCOL_HTTP + BIZ_SERVICE_API, "http://203.0.113.3",
                    "http://203.0.113.4", "http://203.0.113.5"};
        }
    }

    /**
     * Pairs a base URL with a float priority; compareTo orders by ascending priority, so
     * Collections.sort puts the lowest value, the preferred entry, first.
     */
    public static class IPDescData implements Comparable<IPDescData>{
        private String mIp;

        private float mPriority;

        IPDescData(String ip) {
            this(ip, DEFAULT_PRIORITY);
        }

        IPDescData(String ip, float priority) {
            mIp = ip;
            mPriority = priority;
        }

        public void setPriority(float priority) {
            this.mPriority = priority;
        }

        public String getIp() {
            return mIp;
        }

        public float getPriority() {
            return mPriority;
        }

        @Override
        public int compareTo(IPDescData other) {
            return Float.compare(mPriority, other.mPriority);
        }

        @Override
        public String toString() {
            return "ip: " + mIp + ", prior: " + String.format(Locale.US, "%.2f", mPriority);
        }
    }

    /**
     * Resolves both hostnames and rebuilds both lists; force rebuilds even after an earlier run.
     * An UnknownHostException is logged and leads to the fallback list for that host.
     */
    public static synchronized void parseIpFromHost(boolean force) {
        if (IP_LIST_INITIALIZED && !force) {
            return;
        }

        String biz_ip = null;
        String alb_ip = null;

        try {
            biz_ip = InetAddress.getByName(BIZ_SERVICE_API).getHostAddress();
            if (InetAddressUtils.isIPv6Address(biz_ip)) {
                // Brackets let an IPv6 literal stand after the scheme as a URL host.
                biz_ip = "[" + biz_ip + "]";
            }
        } catch (UnknownHostException e) {
            log.error(BIZ_SERVICE_API + " parse default service url failed \n" + Log.getStackTraceString(e));
        }

        SERVICE_URLS_WITH_PRIORITY.clear();
        // If resolution failed, the list holds only the fixed addresses from index 1 on, all at
        // the default priority, so it is never empty after this step.
        if (biz_ip == null) {
            for (int i = 1; i < TARGET_WEB_URLS.length; i++) {
                SERVICE_URLS_WITH_PRIORITY.add(new IPDescData(TARGET_WEB_URLS[i]));
            }
        } else {
            // The resolved address leads at priority 1.0; fixed entries ending with the same
            // address are skipped so it is not listed twice.
            SERVICE_URLS_WITH_PRIORITY.add(new IPDescData(PROTOCOL_HTTP + biz_ip, 1.0f));

            for (int i = 1; i < TARGET_WEB_URLS.length; i++) {
                if (!TARGET_WEB_URLS[i].endsWith(biz_ip)) {
                    SERVICE_URLS_WITH_PRIORITY.add(new IPDescData(TARGET_WEB_URLS[i]));
                }
            }
        }

        try {
            alb_ip = InetAddress.getByName(ALB_BIZ_SERVICE_API).getHostAddress();
            if (InetAddressUtils.isIPv6Address(alb_ip)) {
                alb_ip = "[" + alb_ip + "]";
            }
        } catch (UnknownHostException e) {
            log.error(ALB_BIZ_SERVICE_API + " parse default service url failed \n" + Log.getStackTraceString(e));
        }

        ALB_SERVICE_URLS_WITH_PRIORITY.clear();
        if (alb_ip == null) {
            for (int i = 1; i < TARGET_ALB_WEB_URLS.length; i++) {
                ALB_SERVICE_URLS_WITH_PRIORITY.add(new IPDescData(TARGET_ALB_WEB_URLS[i]));
            }
        } else {
            ALB_SERVICE_URLS_WITH_PRIORITY.add(new IPDescData(PROTOCOL_HTTP + alb_ip, 1.0f));

            for (int i = 1; i < TARGET_ALB_WEB_URLS.length; i++) {
                if (!TARGET_ALB_WEB_URLS[i].endsWith(alb_ip)) {
                    ALB_SERVICE_URLS_WITH_PRIORITY.add(new IPDescData(TARGET_ALB_WEB_URLS[i]));
                }
            }
        }

        IP_LIST_INITIALIZED = true;

        log.info("parseIpFromHost " + SERVICE_URLS_WITH_PRIORITY + " " + ALB_SERVICE_URLS_WITH_PRIORITY
                + " " + force);
    }

    /**
     * Returns the base URL at idx, which must be below the list size or get throws
     * IndexOutOfBoundsException. Before any list is built it returns the hostname URL whatever idx
     * is.
     */
    public static synchronized String getServiceUrl(int idx) {
        if (SERVICE_URLS_WITH_PRIORITY.size() == 0) {
            return TARGET_WEB_URLS[0];
        }

        return SERVICE_URLS_WITH_PRIORITY.get(idx).mIp;
    }

    public static synchronized String getALBServiceUrl(int idx) {
        if (ALB_SERVICE_URLS_WITH_PRIORITY.size() == 0) {
            return TARGET_ALB_WEB_URLS[0];
        }

        return ALB_SERVICE_URLS_WITH_PRIORITY.get(idx).mIp;
    }

    /**
     * Updates every ALB entry whose URL ends with preferredIp, then re-sorts so the lowest
     * priority comes first. A non-200 status sets priority 4.0, behind all default entries. A 200
     * averages the old priority with the elapsed whole seconds. Example: priority 3.0 and time
     * 1400 ms round to 1 second, giving (3 + 1) / 2 = 2.0, which moves the entry ahead of those
     * still at 3.
     */
    public static synchronized void sortALBPreferredIpList(String preferredIp, float time, int status) {
        // time is in milliseconds; Math.round rounds halves up, so 2500 gives 3 and 400 gives 0.
        int seconds = Math.round(time / 1000f);

        for (IPDescData descData : ALB_SERVICE_URLS_WITH_PRIORITY) {
            if (!descData.mIp.endsWith(preferredIp)) {
                continue;
            }

            if (status != HttpURLConnection.HTTP_OK) {
                descData.mPriority = 4.0f;
            } else {
                descData.mPriority = (descData.mPriority + seconds) / 2f;
            }
        }

        Collections.sort(ALB_SERVICE_URLS_WITH_PRIORITY);

        log.debug("sortALBPreferredIpList " + ALB_SERVICE_URLS_WITH_PRIORITY + " " + preferredIp + " " + time
                + " " + status);
    }

    /**
     * Sends a GET and reads the full body only to log it; every failure is logged and swallowed,
     * so callers never learn the outcome.
     */
    public static void fireGetRequestWithoutResult(String url) {
        log.debug("fireGetRequestWithoutResult " + url);

        HttpURLConnection conn = null;
        try {
            URL getUrl = new URL(url);
            conn = (HttpURLConnection) getUrl.openConnection();
            conn.setConnectTimeout(5000); // 5 seconds
            conn.setRequestMethod("GET");

            // getInputStream performs the request; an error status of 400 or above surfaces here
            // as an IOException and ends in a logging catch.
            InputStream inStream = conn.getInputStream();

            byte[] data = readInputStream(inStream);
            String result = new String(data, "UTF-8");

            log.debug("fireGetRequestWithoutResult " + url + " " + result);
        } catch (UnsupportedEncodingException e) {
            log.error(Log.getStackTraceString(e));
        } catch (MalformedURLException e) {
            log.error(Log.getStackTraceString(e));
        } catch (ProtocolException e) {
            log.error(Log.getStackTraceString(e));
        } catch (IOException e) {
            log.error(Log.getStackTraceString(e));
        }
    }

    /**
     * Requests a key for the URL-encoded channel name over HTTPS. Returns the response body as
     * text, or null if building the URL, connecting or reading fails.
     */
    public static String getDynamicKey(String channelName) {
        log.debug("getDynamicKey " + channelName);

        HttpURLConnection conn = null;
        String genURL;
        String result = null;

        try {
            String channelNameEncoded = URLEncoder.encode(channelName, "UTF-8");
            genURL = PROTOCOL_HTTPS + "203.0.113.10:9001" + "/agora/media/genDynamicKey?channelname=" + channelNameEncoded;

            URL getUrl = new URL(genURL);
            conn = (HttpURLConnection) getUrl.openConnection();
            conn.setConnectTimeout(5000); // 5 seconds
            conn.setRequestMethod("GET");

            InputStream inStream = conn.getInputStream();

            byte[] data = readInputStream(inStream);
            result = new String(data, "UTF-8");

            log.debug("getDynamicKey " + channelName + " received");
            return result;
        } catch (UnsupportedEncodingException e) {
            log.error(Log.getStackTraceString(e));
        } catch (MalformedURLException e) {
            log.error(Log.getStackTraceString(e));
        } catch (ProtocolException e) {
            log.error(Log.getStackTraceString(e));
        } catch (IOException e) {
            log.error(Log.getStackTraceString(e));
        }

        return result;
    }

    /**
     * Same request pattern as getDynamicKey, adding uid as a decimal query parameter; returns the
     * body text or null on failure.
     */
    public static String getTokenForRecord(int uid, String channelName) {
        log.debug("getTokenForRecord " + uid);

        HttpURLConnection conn;
        String preGenURL;
        String result = null;

        try {
            String channelNameEncoded = URLEncoder.encode(channelName, "UTF-8");
            preGenURL = PROTOCOL_HTTPS + "203.0.113.10:9001" +
                    "/agora/recording/genToken?uid=" + uid + "&channelname=" + channelNameEncoded;

            URL getUrl = new URL(preGenURL);
            conn = (HttpURLConnection) getUrl.openConnection();
            conn.setConnectTimeout(5000); // 5 seconds
            conn.setRequestMethod("GET");

            InputStream inStream = conn.getInputStream();

            byte[] data = readInputStream(inStream);
            result = new String(data, "UTF-8");

            log.debug("getTokenForRecord " + uid + " received");
            return result;
        } catch (UnsupportedEncodingException e) {
            log.error(Log.getStackTraceString(e));
        } catch (MalformedURLException e) {
            log.error(Log.getStackTraceString(e));
        } catch (ProtocolException e) {
            log.error(Log.getStackTraceString(e));
        } catch (IOException e) {
            log.error(Log.getStackTraceString(e));
        }

        return result;
    }

    /**
     * 从输入流中获取字节数组
     */
    public static byte[] readInputStream(InputStream inputStream) throws IOException {
        // Copies the stream in 1024-byte chunks until read returns -1, so the whole body is held
        // in memory. The input stream is closed in finally even when a read throws, and that
        // exception still reaches the caller.
        byte[] buffer = new byte[1024];
        int len;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
        } finally {
            inputStream.close();
        }

        byte[] data = bos.toByteArray();
        bos.close();

        return data;
    }
}
