/*
 * Places a base box beside a smaller exponent box aligned to the top. Parsing splits the text at
 * the first '^' and fills the base, then the exponent from the first brace group. getLatex writes
 * "base^{exp}".
 */
package com.lanmerex.mathkeyboard.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.lanmerex.mathkeyboard.manager.ViewAssembleManager;

/** Base with a raised exponent: x^{n}. */
public class PowerView extends FormulaView {
    private final LinearLayout base;
    private final LinearLayout exponent;

    public PowerView(Context context) {
        super(context);
        base = ViewAssembleManager.newBox(context);
        exponent = ViewAssembleManager.newBox(context);
        // The exponent box is drawn at 70%. A pivot of 0 keeps its top edge fixed, so it shrinks
        // toward the top and looks raised.
        exponent.setScaleX(0.7f);
        exponent.setScaleY(0.7f);
        exponent.setPivotY(0);
        LayoutParams top = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        top.gravity = Gravity.TOP;
        addView(base);
        addView(exponent, top);
    }

    public LinearLayout getLlyPowerRoot() {
        return this;
    }

    /** latex is "base^ {exponent}" (the base may be empty). */
    @Override
    public void parseLatexString(String latex) {
        // For "x^ {2}", hat is 1, so the base is "x" and the exponent is the first group of "
        // {2}", which is "2". When '^' comes first, the base is "".
        int hat = latex.indexOf('^');
        fill(base, hat > 0 ? latex.substring(0, hat) : "");
        fill(exponent, group(braceGroups(latex.substring(hat + 1)), 0));
    }

    @Override
    public String getLatex() {
        // An empty base yields output such as "^{2}".
        return latexOf(base) + "^{" + latexOf(exponent) + "}";
    }

    @Override
    public LinearLayout getFirstBox() {
        // Typing the power puts the cursor in the base.
        return base;
    }
}
