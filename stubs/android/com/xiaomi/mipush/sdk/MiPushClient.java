package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Xiaomi push client (vendor jar, not served by Maven Central): only the member
 * the app calls. There is no push service behind it; registering is written to the log.
 */
public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
        Log.i("MiPush", "registerPush " + appId + " for " + context.getPackageName());
    }
}
