package com.lanmerex.mathkeyboard.manager;

/** The formula structures the keyboard edits; ERROR marks a command it does not know. */
public enum MathFormula {
    Fraction, Sqrt, Sqrt2, Power, Sine, Cosine, Tangent, Equation, Equation_3, ERROR
}
