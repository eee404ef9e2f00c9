/*
 * Throttles clicks per key: a click counts as a repeat when the same key was last accepted less
 * than 1000 ms earlier. One synchronized static map holds the last accepted time for each key.
 */
package com.ralvirix.common;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * 按key防止重复点击
 */
public class ClickCheck {
    private static final long MIN_CLICK_DELAY_TIME = 1000;
    private static final Map<String, Long> lastClickTimes = new HashMap<>();

    /**
     * @return 同一key在间隔内再次点击时为true
     */
    public static synchronized boolean isFastDoubleClick(String key) {
        // elapsedRealtime is monotonic, so wall-clock changes cannot shorten or stretch the
        // window.
        long now = SystemClock.elapsedRealtime();
        Long last = lastClickTimes.get(key);
        if (last != null && now - last < MIN_CLICK_DELAY_TIME) {
            return true;
        }
        // Only accepted clicks refresh the time, so the window runs from the last accepted click.
        // With clicks at 0, 600 and 1100 ms, 600 is blocked and 1100 passes.
        lastClickTimes.put(key, now);
        return false;
    }
}
