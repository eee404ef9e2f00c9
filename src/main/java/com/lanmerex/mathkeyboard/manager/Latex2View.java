/*
 * Turns a key input or command name into a MathFormula value. Any text it does not recognise
 * becomes ERROR.
 */
package com.lanmerex.mathkeyboard.manager;

/** Maps a LaTeX command name, as Parser cuts it out (with its trailing space), to a structure. */
public class Latex2View {

    /**
     * Matching is exact, trailing space included. "frac " gives Fraction, while "frac" or "frac  "
     * gives ERROR. "sqrt 2" and "sqrt " select different structures.
     */
    public static MathFormula getFormulaType(String name) {
        switch (name) {
            case "frac ":
                return MathFormula.Fraction;
            case "sqrt ":
                return MathFormula.Sqrt;
            case "sqrt 2":
                return MathFormula.Sqrt2;
            case "^ ":
                return MathFormula.Power;
            case "sin ":
                return MathFormula.Sine;
            case "cos ":
                return MathFormula.Cosine;
            case "tan ":
                return MathFormula.Tangent;
            case "begin{cases}2":
                return MathFormula.Equation;
            case "begin{cases}3":
                return MathFormula.Equation_3;
            default:
                return MathFormula.ERROR;
        }
    }
}
