/*
 * Stand-in for the Android JLaTeXMath port's org.scilab.forge.jlatexmath.core.AjLatexMath, which no
 * registry serves. Only the members the app calls. Rendering is handed on to the served
 * ru.noties:jlatexmath-android (its org.scilab.forge.jlatexmath engine draws TeX on a Canvas).
 */
package org.scilab.forge.jlatexmath.core;

import android.content.Context;
import android.graphics.Color;

import ru.noties.jlatexmath.JLatexMathAndroid;

public class AjLatexMath {
    private static volatile int color = Color.BLACK;
    private static volatile float density = 1f;

    /** Loads the engine's fonts and symbol tables from the served library's assets. */
    public static void init(Context context) {
        JLatexMathAndroid.init(context.getApplicationContext());
        density = context.getResources().getDisplayMetrics().density;
    }

    /** Colour in which the next formulas are painted. */
    public static void setColor(int c) {
        color = c;
    }

    static int getColor() {
        return color;
    }

    static float getDensity() {
        return density;
    }

    /** Line leading (space between two wrapped formula lines) for a text size in dp: a fifth of it. */
    public static float getLeading(float size) {
        return size * 0.2f;
    }
}
