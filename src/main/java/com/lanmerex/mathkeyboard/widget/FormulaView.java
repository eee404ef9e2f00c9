package com.lanmerex.mathkeyboard.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmerex.mathkeyboard.manager.Parser;
import com.lanmerex.mathkeyboard.manager.View2Latex;
import com.lanmerex.mathkeyboard.manager.ViewAssembleManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A formula structure in the keyboard's editor: boxes for its parts (each a box of
 * ViewAssembleManager) around fixed signs. A tap on the structure puts the cursor after it.
 */
public abstract class FormulaView extends LinearLayout {

    public FormulaView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewAssembleManager.getInstance().moveCursorAfter(FormulaView.this);
            }
        });
    }

    /** Fills the parts from the LaTeX that Parser cut out for this structure. */
    public abstract void parseLatexString(String latex);

    /** The structure written back as LaTeX. */
    public abstract String getLatex();

    /** The box the cursor enters when the structure is typed. */
    public abstract LinearLayout getFirstBox();

    /** Parses latex into box, then leaves the cursor after this structure. */
    protected void fill(LinearLayout box, String latex) {
        ViewAssembleManager manager = ViewAssembleManager.getInstance();
        manager.moveCursor(box, box.getChildCount());
        Parser.latex2View(getContext(), latex);
        manager.moveCursorAfter(this);
    }

    protected String latexOf(LinearLayout box) {
        return View2Latex.getLatex(box);
    }

    protected TextView sign(String text, float sp) {
        TextView sign = new TextView(getContext());
        sign.setText(text);
        sign.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        sign.setTextColor(0xFF212121);
        sign.setGravity(Gravity.CENTER);
        return sign;
    }

    /** The contents of the top-level {…} groups of s, in order. */
    static List<String> braceGroups(String s) {
        List<String> groups = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '{') {
                if (depth++ == 0) start = i + 1;
            } else if (c == '}' && depth > 0) {
                if (--depth == 0) groups.add(s.substring(start, i));
            }
        }
        if (depth > 0) groups.add(s.substring(start));
        return groups;
    }

    static String group(List<String> groups, int i) {
        return i < groups.size() ? groups.get(i) : "";
    }
}
