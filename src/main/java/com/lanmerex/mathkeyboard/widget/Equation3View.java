package com.lanmerex.mathkeyboard.widget;

import android.content.Context;

/** A system of three equations. */
public class Equation3View extends EquationView {

    public Equation3View(Context context) {
        super(context, 3);
    }
}
