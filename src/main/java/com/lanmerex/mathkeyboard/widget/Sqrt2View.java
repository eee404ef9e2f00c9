/*
 * Shows a small index box at the top left, a radical sign and a radicand box, making an n-th root.
 * Parsing reads the index between the first square brackets and the radicand from the first brace
 * group after them. getLatex writes the command name with both parts.
 */
package com.lanmerex.mathkeyboard.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.lanmerex.mathkeyboard.manager.View2Latex;
import com.lanmerex.mathkeyboard.manager.ViewAssembleManager;

/** Root with an index: \sqrt[n]{x}. */
public class Sqrt2View extends FormulaView {
    private final LinearLayout index;
    private final LinearLayout radicand;

    public Sqrt2View(Context context) {
        super(context);
        index = ViewAssembleManager.newBox(context);
        // The index is drawn at 70% with its top edge fixed, so it sits above the sign like a root
        // index.
        index.setScaleX(0.7f);
        index.setScaleY(0.7f);
        index.setPivotY(0);
        radicand = ViewAssembleManager.newBox(context);
        LayoutParams top = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        top.gravity = Gravity.TOP;
        addView(index, top);
        addView(sign("√", 24));
        addView(radicand);
    }

    public LinearLayout getLl_SqrtRoot() {
        return this;
    }

    /** latex is "[index]{radicand}". */
    @Override
    public void parseLatexString(String latex) {
        // For "[3]{x}", open is 0 and close is 2, giving index "3", and the groups of "{x}" give
        // radicand "x". Without brackets, the index is "" and the groups are taken from the whole
        // text.
        int open = latex.indexOf('[');
        int close = latex.indexOf(']', open + 1);
        fill(index, open >= 0 && close > open ? latex.substring(open + 1, close) : "");
        fill(radicand, group(braceGroups(close > 0 ? latex.substring(close + 1) : latex), 0));
    }

    @Override
    public String getLatex() {
        // The output always includes the brackets, so an empty index gives "[]".
        return "\\" + View2Latex.getLatexName(this).trim() + "[" + latexOf(index) + "]{" + latexOf(radicand) + "}";
    }

    @Override
    public LinearLayout getFirstBox() {
        // Typing this root puts the cursor in the index box first, not in the radicand.
        return index;
    }
}
