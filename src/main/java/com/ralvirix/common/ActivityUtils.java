/*
 * Static helpers for activities: hiding the navigation bar, showing toasts, throttling clicks,
 * fixing the font scale, reading the status-bar height, hiding the soft keyboard, detecting
 * tablets, formatting times and finishing a page. The only shared state is the time of the last
 * accepted click, which isFastClick reads and updates under the class lock.
 */
package com.ralvirix.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Activity通用工具：导航栏、提示、防重复点击、字体缩放、键盘、时间格式
 */
public class ActivityUtils {
    //两次点击的最小间隔（毫秒）
    private static final int MIN_CLICK_DELAY_TIME = 1000;
    /**
     * Starting at minus one interval means the first click is accepted, even when elapsedRealtime
     * is below 1000 just after boot.
     */
    private static long lastClickTime = -MIN_CLICK_DELAY_TIME;

    /**
     * 隐藏虚拟导航栏（沉浸式，滑动边缘时临时显示）
     */
    public static void hideNavKey(Window window) {
        // The sticky immersive flag lets an edge swipe show the bars briefly, after which they
        // hide again without a callback. The layout flags keep the content from resizing when the
        // bars appear.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * 弹出提示（可在子线程调用）
     */
    public static void popupWindow(String msg, Activity activity) {
        // The toast is posted to the UI thread, so callers on any thread may use this.
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * @return 距上次被接受的点击不足间隔时为true
     */
    public static synchronized boolean isFastClick() {
        // elapsedRealtime counts from boot and is not affected by wall-clock changes.
        long now = SystemClock.elapsedRealtime();
        // Only accepted clicks update lastClickTime. If a click is accepted at 5000 ms, a click at
        // 5600 ms returns true and one at 6000 ms returns false.
        if (now - lastClickTime < MIN_CLICK_DELAY_TIME) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * 固定字体缩放，不随系统字体大小变化
     */
    public static Resources getResources(Context context, Resources resources, float fontScale) {
        Configuration config = resources.getConfiguration();
        // This writes into the Resources object's own configuration, so every user of that object
        // sees the new scale. Nothing is updated when the scale already matches.
        if (config.fontScale != fontScale) {
            config.fontScale = fontScale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
        return resources;
    }

    public static Context attachBaseContext(Context context, float fontScale) {
        // Works on a copy of the configuration, leaving the original context unchanged. The
        // returned context carries the fixed scale.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.fontScale = fontScale;
        return context.createConfigurationContext(config);
    }

    public static int getStatusBarHeight(Resources resources) {
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the dimension is absent, so the result is then 0.
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * 收起软键盘
     */
    public static void hideShowKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view's window token is used instead.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 是否为平板（屏幕尺寸为large及以上）
     */
    public static boolean isTabletDevice(Context context) {
        // The mask isolates the size bits; large and xlarge count as tablet.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 毫秒时间戳转为 yyyy-MM-dd HH:mm
     */
    public static String longToDate(long time) {
        // A new formatter is made on each call, in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
    }

    /**
     * 退出当前页面
     */
    public static void exit(Activity activity) {
        // A null activity, or one already finishing, is left alone.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
