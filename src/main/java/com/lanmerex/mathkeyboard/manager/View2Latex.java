package com.lanmerex.mathkeyboard.manager;

import com.lanmerex.mathkeyboard.widget.FormulaView;
import com.lanmerex.mathkeyboard.widget.FractionView;
import com.lanmerex.mathkeyboard.widget.Sqrt2View;
import com.lanmerex.mathkeyboard.widget.SqrtView;

public class View2Latex {

    /**
     * Maps a view to its command name with a trailing space; both root views give "sqrt ".
     * Matching is by simple class name, so other views, subclasses included, get null.
     */
    public static String getLatexName(FormulaView formulaView) {

        String name = formulaView.getClass().getSimpleName();
        if (name.equals(FractionView.class.getSimpleName())) {
            String expression = "frac ";
            return expression;
        } else if (name.equals(SqrtView.class.getSimpleName())) {
            String expression = "sqrt ";
            return expression;
        } else if (name.equals(Sqrt2View.class.getSimpleName())) {
            String expression1 = "sqrt ";
            return expression1;
        } else {
            return null;
        }
    }
}
