/*
 * Stacks a numerator box, a thin rule and a denominator box vertically, making a fraction in the
 * formula tree. Parsing splits "{a}{b}" into brace groups and fills the two boxes in order.
 * getLatex writes the command name that View2Latex gives for this view, followed by both boxes.
 */
package com.lanmerex.mathkeyboard.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanmerex.mathkeyboard.manager.View2Latex;
import com.lanmerex.mathkeyboard.manager.ViewAssembleManager;

import java.util.List;

/** Numerator over a rule over denominator: \frac{a}{b}. */
public class FractionView extends FormulaView {
    private final LinearLayout numerator;
    private final LinearLayout denominator;

    public FractionView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        numerator = ViewAssembleManager.newBox(context);
        denominator = ViewAssembleManager.newBox(context);
        View rule = new View(context);
        rule.setBackgroundColor(0xFF212121);
        // The vertical order is numerator, rule, denominator. The rule spans the full width and is
        // 2px high.
        addView(numerator, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(rule, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
        addView(denominator, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public LinearLayout getLl_Root() {
        return this;
    }

    /** latex is "{numerator}{denominator}". */
    @Override
    public void parseLatexString(String latex) {
        // For "{1}{x+2}", the groups are "1" and "x+2". A missing group fills its box with "".
        List<String> groups = braceGroups(latex);
        // Each fill moves the cursor into the box and leaves it after the fraction. Both calls
        // therefore work, and the cursor ends after the fraction.
        fill(numerator, group(groups, 0));
        fill(denominator, group(groups, 1));
    }

    @Override
    public String getLatex() {
        // The name is trimmed because a name such as "frac " carries a trailing space.
        return "\\" + View2Latex.getLatexName(this).trim() + "{" + latexOf(numerator) + "}{" + latexOf(denominator) + "}";
    }

    @Override
    public LinearLayout getFirstBox() {
        // Typing a fraction puts the cursor in the numerator.
        return numerator;
    }
}
