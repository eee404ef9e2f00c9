package com.ralvirix.latexview.latex;

import org.scilab.forge.jlatexmath.core.TeXFormula;

/**
 * One $…$ formula found in a text: its parsed formula, its start and end offsets in the text and
 * its source (dollars included).
 */
public class LaTeXInfo {
    private final TeXFormula teXFormula;
    private final int start;
    private final int end;
    private final String group;

    public LaTeXInfo(TeXFormula teXFormula, int start, int end, String group) {
        this.teXFormula = teXFormula;
        this.start = start;
        this.end = end;
        this.group = group;
    }

    public TeXFormula getTeXFormula() {
        return teXFormula;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getGroup() {
        return group;
    }
}
