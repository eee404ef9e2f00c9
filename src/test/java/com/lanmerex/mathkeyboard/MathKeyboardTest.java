/*
 * Three tests. The first two parse LaTeX into keyboard structures and compare the written-back
 * LaTeX. The third runs the full edit path: a real LaTexEditView, the keyboard opened through
 * KeyboardCursorUtils, keys clicked by their captions, and confirm. NATIVE graphics mode lets the
 * views measure and draw as on a device.
 */
package com.lanmerex.mathkeyboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanmerex.mathkeyboard.manager.Parser;
import com.lanmerex.mathkeyboard.manager.View2Latex;
import com.lanmerex.mathkeyboard.manager.ViewAssembleManager;
import com.lanmerex.mathkeyboard.widget.EquationView;
import com.lanmerex.mathkeyboard.widget.FractionView;
import com.lanmerex.mathkeyboard.widget.PowerView;
import com.lanmerex.mathkeyboard.widget.SCTView;
import com.lanmerex.mathkeyboard.widget.Sqrt2View;
import com.lanmerex.mathkeyboard.widget.SqrtView;
import com.ralvirix.identify.utils.KeyboardCursorUtils;
import com.ralvirix.latexview.latex.LaTexEditView;
import com.ralvirix.review.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.scilab.forge.jlatexmath.core.AjLatexMath;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The math keyboard: Parser turns LaTeX into structures, View2Latex writes them back, and the edit path. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MathKeyboardTest {

    /**
     * parse hands the root box to the ViewAssembleManager singleton and returns that box after
     * latex2View has filled it. A later parse replaces the root, so every result is read before
     * the next call.
     */
    private static LinearLayout parse(String latex) {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout root = ViewAssembleManager.newBox(context);
        ViewAssembleManager.getInstance().setRootBox(root);
        Parser.latex2View(context, latex);
        return root;
    }

    @Test
    public void parsedStructuresWriteBackTheSameLatex() {
        // Each pair is the LaTeX and the expected class of the root's first child; null marks a
        // formula that is checked only by its written-back text.
        Object[][] cases = {
                {"\\frac{1}{2}", FractionView.class},
                {"\\sqrt{x+1}", SqrtView.class},
                {"\\sqrt[3]{8}", Sqrt2View.class},
                {"(a+b)^{2}", PowerView.class},
                {"\\cos (x+1)", SCTView.class},
                {"\\sin x", SCTView.class},
                {"\\begin{cases}x+y=1\\\\x-y=2\\end{cases}", EquationView.class},
                {"\\frac{\\sqrt{x}}{2}-1", FractionView.class},
                {"2\\times 3\\leq 7", null}};
        for (Object[] c : cases) {
            LinearLayout root = parse((String) c[0]);
            assertEquals(c[0], View2Latex.getLatex(root));
            // The LaTeX is used as the assertion message, so a failure names its case.
            if (c[1] != null) assertSame(c[0].toString(), c[1], root.getChildAt(0).getClass());
        }
        String system = "k=\\begin{cases}x=1\\\\y=2\\end{cases}"; // a system after other symbols
        LinearLayout root = parse(system);
        assertEquals(system, View2Latex.getLatex(root));
        // Child 2 is the system because k and = each take one child, at indexes 0 and 1.
        assertTrue(root.getChildAt(2) instanceof EquationView);
        // ^{\prime} keeps its meaning: \pi is not matched inside \prime
        assertEquals("f'(x)", View2Latex.getLatex(parse("f^{\\prime}(x)")));
        // an exponent holding its own group, after other symbols, is taken up to its closing brace
        assertEquals("y+x^{a^{2}+1}", View2Latex.getLatex(parse("y+x^{a^{2}+1}")));
    }

    /** A one-row system has no keyboard structure: parsing passes over it and goes on. */
    @Test
    public void oneRowSystemIsPassedOver() throws Exception {
        // A one-element array lets the lambda pass its result out of the thread.
        LinearLayout[] root = new LinearLayout[1];
        // parsed on a thread of its own, so a parse that never ends fails instead of hanging
        Thread parsing = new Thread(() -> root[0] = parse("y=\\begin{cases}x=1\\end{cases}+1"));
        // As a daemon, a parse that never ends cannot keep the JVM alive after the test.
        parsing.setDaemon(true);
        parsing.start();
        parsing.join(20000);
        assertFalse("parsing never ended", parsing.isAlive());
        // The one-row system leaves nothing behind; the text before and after it is kept.
        assertEquals("y=+1", View2Latex.getLatex(root[0]));
    }

    /**
     * Runs ms/20 rounds; each drains the main looper and then sleeps 20 ms so delayed work can
     * come due. idle(300) is 15 rounds.
     */
    private static void idle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 20; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Depth-first search for a Button whose text equals caption. contentEquals compares the
     * CharSequence from getText. Returns null when no button matches.
     */
    private static Button key(View view, String caption) {
        if (view instanceof Button && caption.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = key(((ViewGroup) view).getChildAt(i), caption);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Editing a formula opens the keyboard on it; keys change it; confirm puts it back into the text. */
    @Test
    public void keyboardEditsTheFormulaUnderTheCursor() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AjLatexMath.init(activity);
        LaTexEditView edit = new LaTexEditView(activity);
        activity.setContentView(edit);
        String text = "解方程 $x^{2}=4$ 得";
        edit.setLinketext(text, 1000);
        idle(300);
        // '$' is at index 4 in "解方程 $x^{2}=4$ 得", so the cursor goes to 7, between ^ and {, inside
        // the formula.
        edit.setSelection(text.indexOf('$') + 3);

        KeyboardCursorUtils utils = new KeyboardCursorUtils();
        utils.setContext(activity);
        FragmentManager fm = activity.getSupportFragmentManager();
        utils.setFragmentManager(fm);
        utils.editLatex(edit, new LaTexEditView(activity), 1000);
        idle(100);
        // The keyboard fragment is looked up by its tag; finding it shows that editLatex opened
        // it.
        KeyboardFragment keyboard = (KeyboardFragment) fm.findFragmentByTag(KeyboardFragment.TAG);
        assertNotNull(keyboard);
        LinearLayout formula = keyboard.getView().findViewById(R.id.keyboard_formula);
        // The keyboard shows only the part between the dollar signs.
        assertEquals("x^{2}=4", View2Latex.getLatex((ViewGroup) formula.getChildAt(0)));

        // "+", then the fraction key, then "1". The expected result shows these land at the end of
        // the formula, with 1 in the numerator and the denominator left empty.
        key(keyboard.getView(), "+").performClick();
        key(keyboard.getView(), "a/b").performClick();
        key(keyboard.getView(), "1").performClick();
        keyboard.getView().findViewById(R.id.keyboard_confirm).performClick();
        idle(500);
        assertEquals("解方程 $x^{2}=4+\\frac{1}{}$ 得", edit.getText().toString());
        // Confirming removes the keyboard fragment.
        assertNull(fm.findFragmentByTag(KeyboardFragment.TAG));
    }
}
