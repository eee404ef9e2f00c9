/*
 * Reads screen pixel sizes and converts dp to pixels using the display density.
 */
package com.lanmerex.mathkeyboard.utils;

import android.content.Context;

/** Screen sizes and dp conversion in pixels. */
public class DisplayUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Adding 0.5 before the cast rounds positive results to the nearest pixel. With density 2.75,
     * 1dp gives 3.25, which becomes 3.
     */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
