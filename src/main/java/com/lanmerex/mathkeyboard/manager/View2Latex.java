/*
 * Builds LaTeX back from the editor's views. A box's children are read in order: structure views
 * give their own LaTeX, and single-character symbol views are mapped through SYMBOLS to the
 * commands that Parser turns into those characters.
 */
package com.lanmerex.mathkeyboard.manager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmerex.mathkeyboard.widget.FormulaView;
import com.lanmerex.mathkeyboard.widget.FractionView;
import com.lanmerex.mathkeyboard.widget.Sqrt2View;
import com.lanmerex.mathkeyboard.widget.SqrtView;

public class View2Latex {
    // Symbols the keyboard shows as one character, written back as the commands Parser reads.
    private static final String[][] SYMBOLS = {
            {"×", "\\times "}, {"÷", "\\div "}, {"·", "\\cdot "}, {"±", "\\pm "},
            {"π", "\\pi "}, {"≤", "\\leq "}, {"≥", "\\geq "}, {"≠", "\\ne "},
            {"≈", "\\approx "}, {"θ", "\\theta "}, {"α", "\\alpha "}, {"β", "\\beta "},
            {"Δ", "\\Delta "}, {"∩", "\\cap "}, {"∪", "\\cup "}, {"⊙", "\\odot "},
            {"∽", "\\sim "}, {"⊥", "\\bot "}, {"≌", "\\cong "}, {"∵", "\\because "},
            {"∴", "\\therefore "}, {"∠", "\\angle "}, {"△", "\\triangle "},
            {"°", "^{\\circ}"}, {"%", "\\%"}};

    /** The LaTeX of a box of the editor: its symbols and structures in order. */
    public static String getLatex(ViewGroup box) {
        StringBuilder sb = new StringBuilder();
        // Children that are neither a FormulaView nor a TextView add nothing.
        for (int i = 0; i < box.getChildCount(); i++) {
            View child = box.getChildAt(i);
            if (child instanceof FormulaView) {
                sb.append(((FormulaView) child).getLatex());
            } else if (child instanceof TextView) {
                sb.append(symbolLatex(((TextView) child).getText().toString()));
            }
        }
        return sb.toString();
    }

    /**
     * Linear search; a symbol with no entry, such as a digit or letter, is written unchanged, so
     * "×" gives "\times " and "3" gives "3".
     */
    private static String symbolLatex(String symbol) {
        for (String[] pair : SYMBOLS) {
            if (pair[0].equals(symbol)) {
                return pair[1];
            }
        }
        return symbol;
    }

    /**
     * Compares simple class names, so only those exact view classes match; both root views give
     * "sqrt " and any other view gives null.
     */
    public static String getLatexName(FormulaView formulaView) {

        String name = formulaView.getClass().getSimpleName();
        if (name.equals(FractionView.class.getSimpleName())) {
            return "frac ";
        } else if (name.equals(SqrtView.class.getSimpleName())) {
            return "sqrt ";
        } else if (name.equals(Sqrt2View.class.getSimpleName())) {
            return "sqrt ";
        } else {
            return null;
        }
    }
}
