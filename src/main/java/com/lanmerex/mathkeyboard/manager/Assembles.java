/*
 * Turns a key press into views in the shared formula tree. Structures are created by type and
 * inserted at the manager's cursor, which is then moved into the structure's first box. Plain
 * symbols become tappable text views placed before the cursor. Every method depends on
 * ViewAssembleManager already having a cursor, which is set by setRootBox.
 */
package com.lanmerex.mathkeyboard.manager;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lanmerex.mathkeyboard.utils.DisplayUtils;
import com.lanmerex.mathkeyboard.widget.Equation3View;
import com.lanmerex.mathkeyboard.widget.EquationView;
import com.lanmerex.mathkeyboard.widget.FormulaView;
import com.lanmerex.mathkeyboard.widget.FractionView;
import com.lanmerex.mathkeyboard.widget.PowerView;
import com.lanmerex.mathkeyboard.widget.SCTView;
import com.lanmerex.mathkeyboard.widget.Sqrt2View;
import com.lanmerex.mathkeyboard.widget.SqrtView;

/** Builds the views of the edited formula and inserts them at the cursor. */
public class Assembles {
    /**
     * Eagerly created single instance; the class keeps no state of its own.
     */
    private static final Assembles instance = new Assembles();

    public static Assembles getInstants() {
        return instance;
    }

    /**
     * Inserts an empty structure at the cursor and puts the cursor into its first box. Returns
     * null for ERROR.
     */
    public FormulaView addMathFormula(Context context, MathFormula formula) {
        FormulaView view;
        switch (formula) {
            case Fraction:
                view = new FractionView(context);
                break;
            case Sqrt:
                view = new SqrtView(context);
                break;
            case Sqrt2:
                view = new Sqrt2View(context);
                break;
            case Power:
                view = new PowerView(context);
                break;
            case Sine:
                view = new SCTView(context, "sin");
                break;
            case Cosine:
                view = new SCTView(context, "cos");
                break;
            case Tangent:
                view = new SCTView(context, "tan");
                break;
            case Equation:
                view = new EquationView(context);
                break;
            case Equation_3:
                view = new Equation3View(context);
                break;
            // ERROR and any other value return before the tree is touched, so nothing is inserted.
            default:
                return null;
        }
        ViewAssembleManager manager = ViewAssembleManager.getInstance();
        // The structure goes before the cursor, and the next line then moves the cursor inside it.
        // For a Fraction, the cursor ends up at index 0 of the numerator, so typing continues
        // there.
        manager.insert(view);
        manager.moveCursor(view.getFirstBox(), 0);
        return view;
    }

    /** Inserts one symbol at the cursor; a blank is skipped, as TeX skips it in math. */
    public void addSimpleSymbol(Context context, String symbol) {
        // A symbol such as " " trims to empty and adds no view.
        if (symbol.trim().isEmpty()) {
            return;
        }
        final TextView token = new TextView(context);
        token.setText(symbol);
        token.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        token.setTextColor(0xFF212121);
        token.setGravity(Gravity.CENTER);
        // 1dp on each side keeps neighbouring symbols from touching.
        int pad = DisplayUtils.dp2px(context, 1);
        token.setPadding(pad, 0, pad, 0);
        // A tap on the symbol puts the cursor right after it, in whatever box holds it.
        token.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewAssembleManager.getInstance().moveCursorAfter(token);
            }
        });
        ViewAssembleManager.getInstance().insert(token);
    }
}
