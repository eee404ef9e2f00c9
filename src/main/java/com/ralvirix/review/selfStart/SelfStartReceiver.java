/*
 * Opens the start page activity in a new task when a boot completed or reboot broadcast arrives,
 * then logs a tag for that action.
 */
package com.ralvirix.review.selfStart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvirix.review.StartPageActivity;

public class SelfStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            Intent startIntent = new Intent(context, StartPageActivity.class);
            // The receiver's context is not an activity, so the launch needs this flag or
            // startActivity throws.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
            Log.e("开机完成", "");
        }
        // An intent has one action, so at most one of the two branches runs per broadcast.
        if ("android.intent.action.REBOOT".equals(intent.getAction())) {
            Intent startIntent = new Intent(context, StartPageActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
            Log.e("开机完成1", "");
        }
    }
}
