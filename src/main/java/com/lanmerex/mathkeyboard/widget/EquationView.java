/*
 * Shows a brace followed by a vertical column of row boxes, two by default or three through the
 * protected constructor. Parsing splits the cases body on a double backslash and fills each row
 * through FormulaView.fill. getLatex joins the rows back into a cases environment.
 */
package com.lanmerex.mathkeyboard.widget;

import android.content.Context;
import android.widget.LinearLayout;

import com.lanmerex.mathkeyboard.manager.ViewAssembleManager;

/** A system of two equations: \begin{cases}a\\b\end{cases}. */
public class EquationView extends FormulaView {
    private final LinearLayout[] rows;

    public EquationView(Context context) {
        this(context, 2);
    }

    protected EquationView(Context context, int count) {
        super(context);
        // The brace grows with the row count: 40sp for two rows, 60sp for three.
        addView(sign("{", 20 * count));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        // The row count is fixed here and drives parsing, output and the first box.
        rows = new LinearLayout[count];
        for (int i = 0; i < count; i++) {
            rows[i] = ViewAssembleManager.newBox(context);
            column.addView(rows[i]);
        }
        addView(column);
    }

    /** latex is the body between \begin{cases} and \end{cases}, rows parted by "\\". */
    @Override
    public void parseLatexString(String latex) {
        // The Java literal is the regex for two literal backslashes, so "a\\b" splits into "a" and
        // "b".
        String[] parts = latex.split("\\\\\\\\");
        for (int i = 0; i < rows.length; i++) {
            // Rows beyond the parts found are filled with "", and extra parts are ignored. Each
            // fill leaves the cursor after this view.
            fill(rows[i], i < parts.length ? parts[i] : "");
        }
    }

    @Override
    public String getLatex() {
        StringBuilder sb = new StringBuilder("\\begin{cases}");
        for (int i = 0; i < rows.length; i++) {
            // Rows are joined with two backslashes, with none before the first row.
            if (i > 0) sb.append("\\\\");
            sb.append(latexOf(rows[i]));
        }
        return sb.append("\\end{cases}").toString();
    }

    @Override
    public LinearLayout getFirstBox() {
        return rows[0];
    }
}
