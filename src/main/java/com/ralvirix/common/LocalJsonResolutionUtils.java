/*
 * Reads a whole asset file as UTF-8 text and returns it as one string.
 */
package com.ralvirix.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * 读取assets中的json文件
 */
public class LocalJsonResolutionUtils {
    public static String getJson(Context context, String fileName) {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks and none are added back, so lines are joined
                // directly.
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On an IO error this returns whatever was read before the failure, which may be an empty
        // string.
        return builder.toString();
    }
}
