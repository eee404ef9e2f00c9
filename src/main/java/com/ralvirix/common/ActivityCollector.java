/*
 * Keeps a static list of live activities so that every one of them can be finished at once.
 */
package com.ralvirix.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动管理：记录打开过的Activity，退出时统一关闭
 */
public class ActivityCollector {
    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        // The list is walked backwards so removing an entry does not shift the ones not yet
        // checked. Finishing or destroyed activities are dropped.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).isFinishing() || activities.get(i).isDestroyed()) {
                activities.remove(i);
            }
        }
        // An activity that is already listed is not added a second time.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static void finishAll() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // The list is emptied after finishing the activities, so a later addActivity starts fresh.
        activities.clear();
    }
}
