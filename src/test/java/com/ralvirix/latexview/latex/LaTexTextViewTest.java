package com.ralvirix.latexview.latex;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.scilab.forge.jlatexmath.core.AjLatexMath;

import java.util.Timer;
import java.util.TimerTask;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A $…$ formula in a LaTexTextView is rendered (through the jlatexmath stand-in) into an image span. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaTexTextViewTest {

    /** Waits for the background parse and the UI-thread render, then returns the span's bitmap. */
    private static Bitmap rendered(LaTexTextView view) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(getMainLooper()).idle();
            Spanned text = (Spanned) view.getText();
            VerticalImageSpan[] spans = text.getSpans(0, text.length(), VerticalImageSpan.class);
            if (spans.length == 1 && dark(((BitmapDrawable) spans[0].getDrawable()).getBitmap()) > 0) {
                return ((BitmapDrawable) spans[0].getDrawable()).getBitmap();
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static int dark(Bitmap b) {
        int dark = 0;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (Color.alpha(b.getPixel(x, y)) > 128 && Color.red(b.getPixel(x, y)) < 100) dark++;
        return dark;
    }

    private static LaTexTextView view() {
        AjLatexMath.init(RuntimeEnvironment.getApplication());
        LaTexTextView view = new LaTexTextView(RuntimeEnvironment.getApplication());
        view.setTextColor(Color.BLACK);
        view.setTextSize(24);
        return view;
    }

    @Test
    public void formulaInTextBecomesImageSpan() throws Exception {
        LaTexTextView view = view();
        String text = "化简 $\\frac{1}{2}+\\sqrt{x}$ 的值";
        view.setLinketext(text);
        Spanned placeholder = (Spanned) view.getText();
        VerticalImageSpan[] spans = placeholder.getSpans(0, placeholder.length(), VerticalImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(text.indexOf('$'), placeholder.getSpanStart(spans[0]));
        assertEquals(text.lastIndexOf('$') + 1, placeholder.getSpanEnd(spans[0]));

        Bitmap bitmap = rendered(view);
        assertNotNull("formula never rendered", bitmap);
        assertTrue(dark(bitmap) > 50);
        assertEquals(text, view.getText().toString());
    }

    /** A formula wider than the given width is split in two lines, also when it holds no '-'. */
    @Test
    public void tooWideFormulaIsSplitIntoTwoLines() throws Exception {
        // (two formulas: rendered bitmaps are cached by source and text size)
        LaTexTextView wide = view();
        wide.setLinketext("$a+b+c+d+e+f+g+h+i+j+k+l+m+n+o+p+q+r+s+t$", 100000);
        LaTexTextView narrow = view();
        narrow.setLinketext("$a+b+c+d+e+f+g+h+i+j+k+l+m+n+o+p+q+r+s+u$", 150);
        Bitmap oneLine = rendered(wide);
        Bitmap split = rendered(narrow);
        assertNotNull(oneLine);
        assertNotNull("a wide formula without '-' never rendered", split);
        assertTrue(split.getWidth() < oneLine.getWidth() * 0.75);
        assertTrue(split.getHeight() > oneLine.getHeight() * 1.5);
    }

    /** A too-wide formula whose midpoint falls on a brace (and holds no operator) is still split. */
    @Test
    public void tooWideFormulaSplitAtABraceStillRenders() throws Exception {
        LaTexTextView narrow = view();
        narrow.setLinketext("$\\frac{1}{2}\\frac{3}{4}\\frac{5}{6}$", 50); // about 77 px on one line
        // The split runs on this thread (the UI thread); a split that never ends is stopped.
        Thread ui = Thread.currentThread();
        Timer watchdog = new Timer(true);
        watchdog.schedule(new TimerTask() {
            @Override
            public void run() {
                ui.stop();
            }
        }, 20000);
        try {
            assertNotNull(rendered(narrow));
        } catch (ThreadDeath e) {
            fail("the split never finished");
        } finally {
            watchdog.cancel();
        }
    }

    /** makeLaTeX wraps an array block whole, commas inside it included, and a formula before it apart. */
    @Test
    public void makeLaTeXWrapsAnArrayBlockWhole() {
        assertEquals("已知$x+1=2$，解方程组$\\left\\{\\begin{array}{l}x+y=3,\\\\x-y=1\\end{array}\\right$.",
                StringLaTeXUtil.makeLaTeX("已知x+1=2，解方程组\\left\\{\\begin{array}{l}x+y=3,\\\\x-y=1\\end{array}\\right.", 0));
    }
}
