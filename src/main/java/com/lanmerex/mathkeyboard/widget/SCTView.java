package com.lanmerex.mathkeyboard.widget;

import android.content.Context;
import android.widget.LinearLayout;

import com.lanmerex.mathkeyboard.manager.ViewAssembleManager;

/** A trigonometric function (sin, cos or tan) and its argument: \sin x. */
public class SCTView extends FormulaView {
    private final String name;
    private final LinearLayout argument;

    public SCTView(Context context, String name) {
        super(context);
        this.name = name;
        argument = ViewAssembleManager.newBox(context);
        addView(sign(name, 20));
        addView(argument);
    }

    public LinearLayout getLl_Sine_Root() {
        return this;
    }

    /** latex is the function name followed by its argument, e.g. "sin  (x+1)". */
    @Override
    public void parseLatexString(String latex) {
        String arg = latex.trim();
        if (arg.startsWith(name)) {
            arg = arg.substring(name.length()).trim();
        }
        fill(argument, arg);
    }

    @Override
    public String getLatex() {
        return "\\" + name + " " + latexOf(argument);
    }

    @Override
    public LinearLayout getFirstBox() {
        return argument;
    }
}
