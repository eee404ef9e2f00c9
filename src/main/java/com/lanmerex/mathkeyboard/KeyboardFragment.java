/*
 * Hosts the formula editor as a bottom-anchored dialog. On creation it makes a root box, hands it
 * to the shared ViewAssembleManager, and rebuilds any preset LaTeX into it through Parser. Each
 * key press is routed through Latex2View: a known structure name goes to Assembles.addMathFormula,
 * and anything else goes to addSimpleSymbol. Confirm reads the tree back through View2Latex,
 * writes it to the target view and closes the dialog. setOutSide and setOriginContent take effect
 * only if called before the view is created.
 */
package com.lanmerex.mathkeyboard;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lanmerex.mathkeyboard.manager.Assembles;
import com.lanmerex.mathkeyboard.manager.Latex2View;
import com.lanmerex.mathkeyboard.manager.MathFormula;
import com.lanmerex.mathkeyboard.manager.Parser;
import com.lanmerex.mathkeyboard.manager.View2Latex;
import com.lanmerex.mathkeyboard.manager.ViewAssembleManager;
import com.ralvirix.review.R;

/**
 * The math keyboard: shows the formula being edited (originContent, parsed into structures), its
 * keys insert symbols and structures at the cursor, and confirm writes "$"+latex+"$" to outSide.
 */
public class KeyboardFragment extends DialogFragment {
    public static final String TAG = "KeyboardFragment";

    // Key captions and what each inserts: a structure name of Latex2View or a symbol.
    private static final String[][] KEYS = {
            {"7", "7"}, {"8", "8"}, {"9", "9"}, {"+", "+"}, {"a/b", "frac "}, {"√", "sqrt "},
            {"4", "4"}, {"5", "5"}, {"6", "6"}, {"-", "-"}, {"ⁿ√", "sqrt 2"}, {"xⁿ", "^ "},
            {"1", "1"}, {"2", "2"}, {"3", "3"}, {"×", "×"}, {"sin", "sin "}, {"cos", "cos "},
            {"0", "0"}, {".", "."}, {"=", "="}, {"÷", "÷"}, {"tan", "tan "}, {"π", "π"},
            {"x", "x"}, {"y", "y"}, {"z", "z"}, {"(", "("}, {")", ")"}, {"°", "°"},
            {"a", "a"}, {"b", "b"}, {"<", "<"}, {">", ">"}, {"≤", "≤"}, {"≥", "≥"},
            {"{2", "begin{cases}2"}, {"{3", "begin{cases}3"}, {"≠", "≠"}, {"∠", "∠"}, {"△", "△"}, {",", ","}};

    /**
     * Target that receives the result on confirm; when null, confirm only closes the dialog.
     */
    private TextView outSide;
    /**
     * Read once in onCreateView, so a change after the view exists is not shown.
     */
    private String originContent = "";
    /**
     * The outermost box, kept so confirm can serialize the whole tree from it.
     */
    private LinearLayout rootBox;

    public void setOutSide(TextView outSide) {
        this.outSide = outSide;
    }

    public void setOriginContent(String originContent) {
        this.originContent = originContent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.keyboard_fragment, container, false);
        LinearLayout formula = view.findViewById(R.id.keyboard_formula);
        // The formula area gets a fresh box on each view creation, so no editing state carries
        // over from an earlier showing.
        rootBox = ViewAssembleManager.newBox(getContext());
        formula.addView(rootBox);
        // This must run before parsing and before any key press, because every insertion goes
        // wherever the manager's cursor stands, and this call places it at the end of the new root
        // box.
        ViewAssembleManager.getInstance().setRootBox(rootBox);
        // Null and "" both leave the editor empty with the cursor in the root box.
        if (originContent != null && !originContent.isEmpty()) {
            Parser.latex2View(getContext(), originContent);
        }

        GridLayout keys = view.findViewById(R.id.keyboard_keys);
        for (final String[] key : KEYS) {
            Button button = new Button(getContext());
            button.setText(key[0]);
            button.setAllCaps(false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    press(key[1]);
                }
            });
            // A weighted column spec with width 0 makes the buttons in a row share its width
            // equally, whatever the captions' lengths.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            keys.addView(button, params);
        }
        // Cursor moves and deletion act on the singleton manager, which setRootBox above bound to
        // this dialog's tree.
        view.findViewById(R.id.keyboard_left).setOnClickListener(v -> ViewAssembleManager.getInstance().moveLeft());
        view.findViewById(R.id.keyboard_right).setOnClickListener(v -> ViewAssembleManager.getInstance().moveRight());
        view.findViewById(R.id.keyboard_delete).setOnClickListener(v -> ViewAssembleManager.getInstance().deleteMathFormula());
        view.findViewById(R.id.keyboard_cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.keyboard_confirm).setOnClickListener(v -> confirm());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            // Full width and wrapped height at the bottom make the dialog sit like a soft
            // keyboard.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    /**
     * The input is a structure name only when it matches one of Latex2View's cases exactly. For
     * example, "frac " gives Fraction, and a fraction is inserted with the cursor in its
     * numerator. "7" gives ERROR, so a plain "7" symbol is inserted at the cursor.
     */
    private void press(String input) {
        MathFormula formula = Latex2View.getFormulaType(input);
        if (formula == MathFormula.ERROR) {
            Assembles.getInstants().addSimpleSymbol(getContext(), input);
        } else {
            Assembles.getInstants().addMathFormula(getContext(), formula);
        }
    }

    private void confirm() {
        String latex = View2Latex.getLatex(rootBox);
        if (outSide != null) {
            // The LaTeX is wrapped in single dollar signs, the TeX delimiters for inline math.
            outSide.setText("$" + latex + "$");
        }
        dismiss();
    }
}
