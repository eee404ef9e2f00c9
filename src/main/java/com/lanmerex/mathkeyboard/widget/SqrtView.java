/*
 * Shows a radical sign and one radicand box, making a square root. The radicand is parsed from the
 * first brace group and written back inside one pair of braces.
 */
package com.lanmerex.mathkeyboard.widget;

import android.content.Context;
import android.widget.LinearLayout;

import com.lanmerex.mathkeyboard.manager.View2Latex;
import com.lanmerex.mathkeyboard.manager.ViewAssembleManager;

/** Square root: \sqrt{x}. */
public class SqrtView extends FormulaView {
    private final LinearLayout radicand;

    public SqrtView(Context context) {
        super(context);
        radicand = ViewAssembleManager.newBox(context);
        addView(sign("√", 24));
        addView(radicand);
    }

    public LinearLayout getLl_SqrtRoot() {
        return this;
    }

    /** latex is "{radicand}". */
    @Override
    public void parseLatexString(String latex) {
        // For "{x+1}", the radicand is "x+1". With no group, it is "".
        fill(radicand, group(braceGroups(latex), 0));
    }

    @Override
    public String getLatex() {
        // The trimmed name from View2Latex comes first, for example as "\name{radicand}".
        return "\\" + View2Latex.getLatexName(this).trim() + "{" + latexOf(radicand) + "}";
    }

    @Override
    public LinearLayout getFirstBox() {
        return radicand;
    }
}
