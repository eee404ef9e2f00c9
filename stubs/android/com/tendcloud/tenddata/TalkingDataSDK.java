package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the TalkingData analytics SDK (vendor jar, not served by Maven Central): only the
 * members the app calls. It sends nothing anywhere; each call is written to the log, so the app
 * runs as with the real SDK but without a data service.
 */
public class TalkingDataSDK {
    private static final String TAG = "TalkingData";
    private static boolean initialised;

    public static void init(Context context, String appId, String channelId, String custom) {
        initialised = true;
        Log.i(TAG, "init " + appId + " " + channelId);
    }

    public static void setReportUncaughtExceptions(boolean report) {
        Log.i(TAG, "reportUncaughtExceptions " + report);
    }

    public static void onEvent(Context context, String eventId, Map<String, Object> params) {
        Log.i(TAG, "event " + eventId + " " + params + (initialised ? "" : " (not initialised)"));
    }

    public static void onShare(String userId, String type) {
        Log.i(TAG, "share " + userId + " " + type);
    }

    public static void onLogin(String userId, TalkingDataProfile profile) {
        Log.i(TAG, "login " + userId + " " + profile);
    }

    public static void onPageBegin(Context context, String page) {
        Log.i(TAG, "page begin " + page);
    }

    public static void onPageEnd(Context context, String page) {
        Log.i(TAG, "page end " + page);
    }
}
