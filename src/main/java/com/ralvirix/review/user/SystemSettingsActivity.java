/*
 * Shows the app's version name. The clear-cache button deletes everything under the app's cache
 * directory and then shows a confirmation toast.
 */
package com.ralvirix.review.user;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.updateAndroid.Version;
import com.ralvirix.review.R;

import java.io.File;

/** System settings: shows the app version and clears the app's cache (downloads, avatars, photos). */
public class SystemSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_settings);
        ((TextView) findViewById(R.id.settings_version)).setText("当前版本：" + Version.getVersionName(getBaseContext()));
        findViewById(R.id.settingsback).setOnClickListener(v -> finish());
        findViewById(R.id.clear_cache).setOnClickListener(v -> {
            // Only the contents of the cache directory are removed; the directory itself stays.
            delete(getCacheDir());
            Toast.makeText(getBaseContext(), "缓存已清除", Toast.LENGTH_SHORT).show();
        });
        ActivityCollector.addActivity(this);
    }

    private static void delete(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion at that point.
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Children go first because File.delete removes a directory only when it is already
            // empty.
            delete(f);
            f.delete();
        }
    }
}
