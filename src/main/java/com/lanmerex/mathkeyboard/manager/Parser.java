/*
 * Turns a LaTeX string into the editor's views, one symbol or structure at a time. makeLateXToSee
 * first rewrites named symbols to single characters and puts one space after frac, sqrt, sin, cos,
 * tan and ^, so the keys latex2View looks up end in a space. latex2View then walks the text with
 * an index. Plain characters become simple symbols. Trig functions, cases systems, fractions,
 * roots and powers are cut out as substrings, passed to a new view's parseLatexString, and that
 * view's root is then clicked. findNum and dfindNum keep bracket depth in the static fields num
 * and fnum, which latex2View resets after each scan.
 */
package com.lanmerex.mathkeyboard.manager;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.lanmerex.mathkeyboard.widget.Equation3View;
import com.lanmerex.mathkeyboard.widget.EquationView;
import com.lanmerex.mathkeyboard.widget.FractionView;
import com.lanmerex.mathkeyboard.widget.PowerView;
import com.lanmerex.mathkeyboard.widget.SCTView;
import com.lanmerex.mathkeyboard.widget.Sqrt2View;
import com.lanmerex.mathkeyboard.widget.SqrtView;

public class Parser {

    private static final String TAG = "Parser";
    /**
     * Parenthesis depth inside a trig argument, raised and lowered by findNum; latex2View sets it
     * back to 0 after each argument scan.
     */
    private static int num = 0;
    /**
     * Bracket depth while a power's base is scanned backwards, kept by dfindNum and set back to 0
     * after each power.
     */
    private static int fnum = 0;

    /**
     * Adds views for latex to the editor through Assembles. Any exception from a malformed
     * formula, such as an out-of-range substring, stops parsing and shows a toast; views added
     * before that point stay in place.
     */
    public static void latex2View(Context context, String latex) {
        Log.d(TAG, "需要解析的latex公式为：" + latex);
        // The untouched input, kept for the fallback that parses again without backslashes when a
        // command's type is ERROR.
        String source = latex;

        // After this step symbol commands are single characters and command names end in exactly
        // one space.
        latex = makeLateXToSee(latex);
        Log.e("字符解析后的latex公式", latex);

        try {
            int i = 0;
            // i points at the next unconsumed character; each branch must move it past everything
            // it handed to a view, or that text would be added a second time.
            while (i < latex.length()) {
                String s = latex.substring(i, i + 1);
                String substring = "";

                if (s.equals("\\")) {
                    // The checks include the trailing space that makeLateXToSee adds, so router is
                    // e.g. "sin " and that is the lookup key.
                    if (latex.substring(i + 1).startsWith("tan ")
                            || latex.substring(i + 1).startsWith("sin ")
                            || latex.substring(i + 1).startsWith("cos ")) {//三角函数
                        String router = latex.substring(i + 1, i + 5);
                        // end is the index of that space; the argument starts at end + 1.
                        int end = i + router.length();
                        MathFormula formulaType = Latex2View.getFormulaType(router);
                        SCTView sctView = (SCTView) Assembles.getInstants().addMathFormula(context,
                                formulaType);
                        i = end;
                        int index = 0;
                        // Reads argument characters until findNum rejects one or the text ends,
                        // with i following the scan. Example "\sin 30°+1": 3, 0 and ° pass, '+'
                        // fails with num at 0, so substring is "sin 30°" and i ends at 8, on the
                        // '+'.
                        while (index < latex.length()) {
                            int next = end + index + 1;
                            // At the end of the text the whole rest, from the function name on,
                            // becomes the substring.
                            if (next == latex.length()) {
                                substring = latex.substring(end - router.length() + 1);
                                break;
                            }
                            if (!findNum(latex.charAt(next))) {
                                substring = router + latex.substring(end + 1, next);
                                break;
                            }
                            index++;
                            i++;
                        }
                        // Reset so an unclosed parenthesis doesn't carry into the next scan.
                        num = 0;
                        // The view gets the function name together with its argument; clicking its
                        // root follows, as for the other structures below.
                        sctView.parseLatexString(substring);
                        sctView.getLl_Sine_Root().performClick();
                        // Moves i onto the first character after the argument.
                        i++;
                    } else if (latex.substring(i + 1).startsWith("begin{cases}")) {
                        // end is the backslash before end{cases}; i + 13 skips the backslash and
                        // begin{cases}, leaving only the rows.
                        int end = latex.indexOf("end{cases}", i + 1) - 1;
                        substring = latex.substring(i + 13, end);
                        // The regex splits on the LaTeX row break, two literal backslashes; the
                        // row count picks a two- or three-equation view.
                        String[] split = substring.split("\\\\\\\\");
                        if (split.length == 2) {//判断二元一次方程
                            MathFormula formulaType = Latex2View.getFormulaType("begin{cases}2");
                            EquationView equationView = (EquationView) Assembles.getInstants()
                                    .addMathFormula(context, formulaType);
                            equationView.parseLatexString(substring);
                            equationView.getRootView().performClick();
                            // Skips begin{cases} (12), the rows, end{cases} (10) and the two
                            // backslashes: 24 characters plus the rows in all.
                            i += 12;
                            i += substring.length();
                            i += 10;
                            i += 2;

                        } else if (split.length == 3) {//判断三元一次方程
                            MathFormula formulaType = Latex2View.getFormulaType("begin{cases}3");
                            Equation3View equation3View = (Equation3View) Assembles.getInstants()
                                    .addMathFormula(context, formulaType);
                            equation3View.parseLatexString(substring);
                            equation3View.getRootView().performClick();
                            i += 12;
                            i += substring.length();
                            i += 10;
                            i += 2;
                        } else {
                            // Any other row count adds nothing but skips the same span.
                            i += 24 + substring.length();
                        }
                    } else {
                        // For other commands the name runs up to the next '{', and begin becomes
                        // that brace's offset from i. Example "\frac {1}{2}": '{' is at 6, so back
                        // is "frac " and i moves to 6.
                        int begin = latex.indexOf("{", i + 1);
                        if (begin == -1) {
                            // With no '{' left, begin is the number of leading lowercase letters
                            // after the backslash.
                            begin = findLatter(latex.substring(i + 1));
                        } else {
                            begin = begin - i;
                        }
                        String back;
                        // If the span reaches past the text, back takes the rest of it.
                        if (latex.length() > i + begin) {
                            back = latex.substring(i + 1, i + begin);
                        } else {
                            back = latex.substring(i + 1);
                        }
                        // Moves i past the backslash and the name, onto the '{' that opens the
                        // first group.
                        i += back.length();
                        i += 1;
                        // A '[' in the name marks a root with an index; its key is the name before
                        // '[' plus "2", e.g. "sqrt 2".
                        if (findBracket(back)) {//判断是否二次集合类型
                            String latexBack = back.substring(0, back.indexOf("["));
                            String formula2Back = latexBack + "2";
                            MathFormula formulaType = Latex2View.getFormulaType(formula2Back);
                            if (formulaType == MathFormula.Sqrt2) {
                                Sqrt2View sqrt2View = (Sqrt2View) Assembles.getInstants()
                                        .addMathFormula(context,
                                                formulaType);
                                // left2 marks that the outer group has opened, right2 counts
                                // groups nested inside it, and first2 follows i up to the closing
                                // brace.
                                int left2 = 0, right2 = 0, first2 = i;
                                // The index part, e.g. "[3]", leads the string, then characters
                                // are appended from the '{' through its matching '}'. Example
                                // "\sqrt [3]{x}": i starts at 9, substring becomes "[3]{x}",
                                // first2 stops at 11 and i moves to 12.
                                substring = back.substring(back.indexOf("["));
                                for (; i < latex.length(); i++) {
                                    String substring1 = latex.substring(i, i + 1);
                                    substring = substring + substring1;
                                    if (substring1.equals("{")) {
                                        if (left2 == 0) {
                                            left2 = 1;
                                        } else {
                                            right2 = right2 + 1;
                                        }
                                    } else if (substring1.equals("}")) {
                                        if (right2 > 0) {
                                            right2 = right2 - 1;
                                        } else if (right2 == 0) {
                                            if (left2 != 0) {
                                                // The closing brace is already appended; breaking
                                                // before first2++ leaves first2 on it.
                                                break;
                                            }
                                        } else {
                                            Log.e(TAG, "计算出错：" + right2);
                                        }
                                    }
                                    first2++;
                                }
                                sqrt2View.parseLatexString(substring);
                                sqrt2View.getLl_SqrtRoot().performClick();
                                i = first2 + 1;
                            } else if (formulaType == MathFormula.ERROR) {
                                // The command has no known type, so the original input, stripped
                                // of every backslash, is parsed again from index i in a recursive
                                // call, and this loop stops.
                                String remove = source.replaceAll("\\\\", "");
                                latex2View(context, remove.substring(i));
                                break;
                            }
                        } else {//无集合
                            // Without an index the name itself is the key, e.g. "frac " or "sqrt
                            // ". Any other type adds no view; i already sits on the '{', so the
                            // group's characters then go through the loop as plain symbols.
                            MathFormula formulaType = Latex2View.getFormulaType(back);
                            if (formulaType == MathFormula.Fraction) {
                                FractionView fractionView = (FractionView) Assembles.getInstants()
                                        .addMathFormula(context, formulaType);
                                // Same brace scan as the roots, but count tracks finished
                                // top-level groups so numerator and denominator are both taken.
                                // Example "\frac {1}{2}": substring becomes "{1}{2}", first2 stops
                                // at 11 and i becomes 12.
                                int left2 = 0, right2 = 0, first2 = i, count = 0;
                                for (; i < latex.length(); i++) {
                                    String substring1 = latex.substring(i, i + 1);
                                    substring = substring + substring1;
                                    if (substring1.equals("{")) {
                                        if (left2 == 0) {
                                            left2 = 1;
                                        } else {
                                            right2 = right2 + 1;
                                        }
                                    } else if (substring1.equals("}")) {
                                        if (right2 > 0) {
                                            right2 = right2 - 1;
                                        } else if (right2 == 0) {
                                            if (left2 != 0) {
                                                count++;
                                                // If the numerator's '}' is not followed by '{', the
                                                // scan stops there and only the numerator text
                                                // reaches the view.
                                                if (count == 1) {
                                                    // 分子结束后应紧跟分母的 {
                                                    String substring2 = latex.substring(i + 1,
                                                            i + 2);
                                                    if (!substring2.equals("{")) {
                                                        Log.e(TAG, "解析出错了：" + substring2);
                                                        break;
                                                    }
                                                } else if (count == 2) {
                                                    break;
                                                }
                                                // Clearing left2 lets the denominator's '{' open a
                                                // new outer group instead of being counted as
                                                // nested.
                                                left2 = 0;
                                            }
                                        } else {
                                            Log.e(TAG, "计算出错：" + right2);
                                        }
                                    }
                                    first2++;
                                }
                                fractionView.parseLatexString(substring);
                                fractionView.getLl_Root().performClick();
                                i = first2 + 1;
                            } else if (formulaType == MathFormula.Sqrt) {
                                SqrtView sqrtView = (SqrtView) Assembles.getInstants()
                                        .addMathFormula(context,
                                                formulaType);
                                // Only one brace group is read here, from '{' to its matching '}'.
                                int left2 = 0, right2 = 0, first2 = i;
                                for (; i < latex.length(); i++) {
                                    String substring1 = latex.substring(i, i + 1);
                                    substring = substring + substring1;
                                    if (substring1.equals("{")) {
                                        if (left2 == 0) {
                                            left2 = 1;
                                        } else {
                                            right2 = right2 + 1;
                                        }
                                    } else if (substring1.equals("}")) {
                                        if (right2 > 0) {
                                            right2 = right2 - 1;
                                        } else if (right2 == 0) {
                                            if (left2 != 0) {
                                                break;
                                            }
                                        } else {
                                            Log.e(TAG, "计算出错：" + right2);
                                        }
                                    }
                                    first2++;
                                }
                                sqrtView.parseLatexString(substring);
                                sqrtView.getLl_SqrtRoot().performClick();
                                i = first2 + 1;
                            } else if (formulaType == MathFormula.ERROR) {
                                String remove = source.replaceAll("\\\\", "");
                                latex2View(context, remove.substring(i));
                                break;
                            }
                        }
                    }
                } else if (s.equals("^")) {
                    // makeLateXToSee turns every ^ into "^ ", so up is normally "^ " and i ends
                    // just past the exponent's '{'.
                    String up = latex.substring(i, latex.indexOf("{", i + 1));
                    i += up.length();
                    i += 1;
                    MathFormula formulaType = Latex2View.getFormulaType(up);

                    // The base comes before the ^ and was already added as symbols, so the loop
                    // walks back over it, calling deleteMathFormula once per base character, until
                    // dfindNum rejects one or the start is reached. Other kinds of ^ add nothing,
                    // and the exponent's characters then go on as plain symbols.
                    if (formulaType == MathFormula.Power) {
                        for (int j = 1; j <= i - up.length(); j++) {
                            if ((i - up.length()) - j == 0) {
                                // The base reaches the start of the text, so the power's text runs
                                // from 0 to the exponent's closing brace.
                                substring = latex.substring(0, findLeft(latex, i - 1) + 1);
                                System.out.println(substring);
                                break;
                            } else if (!dfindNum(latex.charAt(i - up.length() - j - 1))) {
                                // The first rejected character ends the base, so the power's text
                                // starts right after it.
                                substring = latex.substring(i - j - up.length(),
                                        findLeft(latex, i - 1) + 1);
                                break;
                            } else {
                                //删除上一个添加进去的去掉
                                ViewAssembleManager.getInstance().deleteMathFormula();
                            }
                        }
                        fnum = 0;
                        // Steps back onto the exponent's '{' so findLeft finds the brace that
                        // closes it; i then resumes after that brace, at 6 in the example.
                        i--;
                        int endpoint = findLeft(latex, i);
                        PowerView powerView = (PowerView) Assembles.getInstants().addMathFormula(
                                context,
                                formulaType);
                        powerView.parseLatexString(substring);
                        powerView.getLlyPowerRoot().performClick();
                        i = endpoint + 1;
                    }
                } else {
                    // Any other character, including those makeLateXToSee produced, becomes one
                    // symbol.
                    Assembles.getInstants().addSimpleSymbol(context, s);
                    Log.d(TAG, "add symbol：" + s);
                    i++;
                }
            }
        } catch (Exception e) {
            Toast.makeText(context.getApplicationContext(), "公式格式错误无法进行编辑", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * True when the command name holds an index in square brackets.
     */
    private static boolean findBracket(String router) {
        return router.indexOf("[") != -1;
    }

    // 判断字符是否属于三角函数的参数，并记录括号层数
    private static boolean findNum(char s) {
        // The numeric bounds are the codes of a–z, 0–9, '.' and ')'. Inside parentheses '+' and
        // '-' also continue the argument and ')' closes a level; outside them only a–z, 0–9, '.'
        // and ° do, so "sin 30+1" stops at '+' while "sin (30+1)" is taken whole.
        if (s == '(') {
            num += 1;
            return true;
        }
        if (num > 0) {
            if ((s <= 122 && s >= 97) || (s <= 57 && s >= 48) || s == 46 || s == '+' || s == '-'
                    || s == '°') {
                return true;
            }
            if (s == 41) {
                num -= 1;
                return true;
            } else {
                return false;
            }
        }
        if ((s <= 122 && s >= 97) || (s <= 57 && s >= 48) || s == 46 || s == '°') {
            return true;
        }
        return false;
    }

    // 判断字符是否属于幂的底数，并记录括号层数
    private static boolean dfindNum(char s) {
        // Read backwards, ')' or ']' opens a level, so a bracketed group with its '+' and '-'
        // joins the base up to the matching '(' or '['. Outside brackets only letters, digits and
        // '.' count: in "2(a+b)^ {2}" the base is "2(a+b)".
        if (s == ')' || s == ']') {
            fnum += 1;
            return true;
        }
        if (fnum > 0) {
            if ((s <= 'Z' && s >= 'A') || ((s <= 'z' && s >= 'a') || (s <= '9' && s >= '0')
                    || s == '.')
                    || s == '+' || s == '-') {
                return true;
            } else if (s == '(' || s == '[') {
                fnum -= 1;
                return true;
            } else {
                return false;
            }
        } else {
            if (((s <= 'Z' && s >= 'A') || (s <= 'z' && s >= 'a') || (s <= '9' && s >= '0')
                    || s == '.')) {
                return true;
            } else {
                return false;
            }
        }
    }

    // 获取开头小写字母数量
    private static int findLatter(String router) {

        // Counts lowercase letters from the start up to the first other character; an
        // all-lowercase string, the empty one included, gives its length.
        int i = 0;
        int num = 0;
        while (i < router.length()) {
            if (router.charAt(i) <= 'z' && router.charAt(i) >= 'a') {
                num++;
                i++;
            } else {
                return num;
            }
        }

        return router.length();
    }

    private static int findLeft(String router, int beginNum) {
        // Counts '{' up and '}' down from beginNum and returns the index of the '}' that brings
        // the count to 0, or to -1 when the scan starts inside a group; returns 0 if no such brace
        // exists. In "x^ {2}" from 3 it returns 5.
        int h = beginNum, num = 0;
        String behind = "";
        while (h < router.length()) {
            behind = router.substring(h, h + 1);
            h++;
            if (behind.charAt(0) == '}') {
                num--;
                if (num == 0 || num == -1) {
                    return h - 1;
                }
            } else if (behind.charAt(0) == '{') {
                num++;
            }
        }
        return 0;
    }

    // 始终返回 true
    private boolean isSeparator(String router) {
        if (router.equals("")) {

        }
        return true;
    }

    /**
     * Regex replacements run in a fixed order. Spaced forms go first so their space is consumed,
     * and longer names come before their prefixes (\geqslant, then \geq, then \ge), since \ge
     * first would leave "qslant" behind. \left( and \right) become plain parentheses that findNum
     * and dfindNum count. Finally a space follows frac, sqrt, sin, cos, tan and ^, and the last
     * regex turns each run of two or more spaces into one, so "\frac {1}" stays "\frac {1}".
     */
    private static String makeLateXToSee(String latex) {
        latex = latex.replaceAll("\\\\odot ", "\u2299").replaceAll("\\\\cdot ", "\u00B7")
                .replaceAll("\\\\sim ", "∽")
                .replaceAll("\\\\Delta ", "Δ").replaceAll("\\\\cap ", "∩").replaceAll("\\\\cup ", "∪")
                .replaceAll("\\\\geqslant ", "\u2265").replaceAll("\\\\leqslant ", "\u2264")
                .replaceAll("\\\\geqslant", "\u2265").replaceAll("\\\\leqslant", "\u2264")
                .replaceAll("\\\\leq ", "\u2264").replaceAll("\\\\geq ", "\u2265")
                .replaceAll("\\\\leq", "\u2264").replaceAll("\\\\geq", "\u2265")
                .replaceAll("\\\\le ", "\u2264")
                .replaceAll("\\\\ge ", "\u2265").replaceAll("\\\\gt ", ">").replaceAll("\\\\lt ", "<")
                .replaceAll("\\\\parallel ", "||").replaceAll("\\\\% ", "%")
                .replaceAll("\\\\pi ", "π")
                .replaceAll("\\\\right[|] ", "|").replaceAll("\\\\left[|] ", "|")
                .replaceAll("\\\\pm ", "±")
                .replaceAll("\\\\times ", "×").replaceAll("\\\\div ", "÷").replaceAll("\\\\ne ", "\u2260")
                .replaceAll("\\\\theta ", "\u03B8").replaceAll("\\\\beta ", "\u03B2")
                .replaceAll("\\\\alpha ", "\u03B1").replaceAll("\\\\approx ", "\u2248")
                .replaceAll("\\\\right[)]", ")").replaceAll("\\\\left[(]", "(")
                .replaceAll("\\\\bot ", "⊥").replaceAll("\\\\cong ", "≌").replaceAll("\\\\because ", "∵")
                .replaceAll("\\\\therefore ", "∴").replaceAll("\\\\angle ", "∠")
                .replaceAll("\\\\triangle ", "△")
                .replaceAll("\\\\odot", "\u2299").replaceAll("\\\\cdot", "\u00B7")
                .replaceAll("\\\\sim", "∽")
                .replaceAll("\\\\Delta", "Δ").replaceAll("\\\\cap", "∩").replaceAll("\\\\cup", "∪")
                .replaceAll("\\\\le", "\u2264")
                .replaceAll("\\\\ge", "\u2265").replaceAll("\\\\gt", ">").replaceAll("\\\\lt", "<")
                .replaceAll("\\\\parallel", "||").replaceAll("\\\\%", "%")
                .replaceAll("\\\\pi", "π")
                .replaceAll("\\\\right[|]", "|").replaceAll("\\\\left[|]", "|")
                .replaceAll("\\\\pm", "±")
                .replaceAll("\\\\times", "×").replaceAll("\\\\div", "÷").replaceAll("\\\\ne", "\u2260")
                .replaceAll("\\\\theta", "\u03B8").replaceAll("\\\\beta", "\u03B2")
                .replaceAll("\\\\alpha", "\u03B1").replaceAll("\\\\approx", "\u2248")
                .replaceAll("\\\\bot", "⊥").replaceAll("\\\\cong", "≌").replaceAll("\\\\because", "∵")
                .replaceAll("\\\\therefore", "∴").replaceAll("\\\\angle", "∠")
                .replaceAll("\\\\triangle", "△")
                .replaceAll("\\^[{]\\\\circ[}]", "°")
                .replaceAll("\\\\frac", "\\\\frac ")
                .replaceAll("\\\\sqrt", "\\\\sqrt ").replaceAll("\\\\sin", "\\\\sin ")
                .replaceAll("\\\\cos", "\\\\cos ")
                .replaceAll("\\\\tan", "\\\\tan ").replaceAll("\\^[{]\\\\prime[}]", "'")
                .replaceAll("\\^[{]\\\\prime \\\\prime[}]", "''").replaceAll("\\^", "^ ")
                .replaceAll(" + ", " ");
        return latex;
    }

}
