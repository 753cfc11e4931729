/*
 * Stand-in for the crash-report service SDK: reports nothing, only keeps what it is given.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class CrashReport {
    private static int sUserSceneTag;
    private static final Map<String, String> sUserData = new HashMap<>();
    private static String sUserId;

    public static synchronized void setUserSceneTag(Context context, int tagId) {
        sUserSceneTag = tagId;
    }

    public static synchronized void putUserData(Context context, String key, String value) {
        sUserData.put(key, value);
    }

    public static synchronized void setUserId(String userId) {
        sUserId = userId;
    }
}
