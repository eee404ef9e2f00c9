/*
 * Inserts $ delimiters around runs of formula-like characters in plain text, the form
 * LaTexTextView looks for. makeLaTeX first wraps array and cases blocks through leftBrackets. It
 * then takes the nearest backslash, '^', '+' or '-' from the given index, widens it over the
 * characters findLatex accepts, and adds delimiters with findLeft and findRight. findRight then
 * recurses back into makeLaTeX from the closing delimiter until no trigger remains. makeLaTeXColor
 * starts the same walk from a backslash or '^' with the red colour delimiters that imageBeyoud
 * recognises.
 */
package com.ralvirix.latexview.latex;

public class StringLaTeXUtil {

    private static final String LATEX_$ = "$";
    private static final String LATEX_COLOR_LEFT = "$\\textcolor{red}{";
    private static final String LATEX_COLOR_RIGHT = "}$";


    //用LEATEX公式语法在需要的地方对pattern字符串添加括号并返回
    public static String makeLaTeX(String pattern, int index) {

        pattern = leftBrackets(pattern, index);

        // A start before the end of a wrapped cases block jumps past the last such block; 12 is
        // the length of "\end{cases}$".
        if (pattern.indexOf("\\end{cases}$") != -1) {
            if (index < pattern.indexOf("\\end{cases}$"))
                index = pattern.lastIndexOf("\\end{cases}$") + 12;
        }

        int number1 = pattern.indexOf("\\", index);
        int number2 = pattern.indexOf("^", index);
        int number3 = pattern.indexOf("+", index);
        int number4 = pattern.indexOf("-", index);

        // These steps leave number1 as the smallest of the four positions that is not -1, or -1
        // when all four are -1.
        if (number1 > number2 && number2 != -1) {
            number1 = number2;
        }

        if (number1 == -1) {
            number1 = number2;
        }

        if (number1 > number3 && number3 != -1) {
            number1 = number3;
        }

        if (number1 == -1) {
            number1 = number3;
        }

        if (number1 > number4 && number4 != -1) {
            number1 = number4;
        }

        if (number1 == -1) {
            number1 = number4;
        }
        // An operator inside an already wrapped array block: resume after that block.
        int arrayEnd = pattern.indexOf("\\end{array}\\right$", number1);
        int arrayStart = pattern.indexOf("$\\left\\{\\begin{array}", number1);
        if (number1 != -1 && arrayEnd != -1 && (arrayStart == -1 || arrayEnd < arrayStart)) {
            // 18 is the length of "\end{array}\right$", so the scan resumes right after the block.
            return makeLaTeX(pattern, arrayEnd + 18);
        }
        if (number1 == -1) {
            // Every "$$" becomes one "$", so "$a$$b$" turns into "$a$b$".
            pattern = pattern.replace("$$", "$");
            return pattern;
        }

        // For "Area: x^2, ok", '^' at 7 is the trigger; findLeft walks over "x" and the space,
        // stops at ':' and gives "Area:$ x^2, ok", then findRight stops at ',' and gives "Area:$
        // x^2$, ok".
        String temp = findLeft(LATEX_$, pattern, number1);

        String temp1 = findRight(LATEX_$, temp, number1);

        return temp1;
    }

    /**
     * Walks left from index - 1 over characters findLatex accepts and inserts code just after the
     * first one it rejects, or at the very start when the walk reaches position 0 or index is 0.
     */
    private static String findLeft(String code, String pattern, int index) {
        if (index == 0) {
            pattern = code + pattern;
        }
        for (int i = 0; i < index; i++) {
            if (!findLatex(pattern.charAt(index - i - 1))) {
                pattern = pattern.substring(0, index - i) + code + pattern.substring(index - i, pattern.length());
                break;
            } else if (index - i - 1 <= 0) {
                pattern = code + pattern;
                break;
            }
        }
        return pattern;
    }

    /**
     * Walks right from index + 1 and inserts code before the first rejected character, or appends
     * it at the end. After a mid-text insertion the scan continues through makeLaTeX from that
     * point.
     */
    private static String findRight(String code, String pattern, int index) {
        //处理LEATEX语法结尾处是^,\,+,-,(,),{,}
        if (index == -1 || index >= pattern.length() - 1) {
            return pattern += code;
        }
        int insert = 0;
        for (int j = 0; index + j < pattern.length(); j++) {
            int position = index + j + 1;
            if (position == pattern.length()) {
                return pattern += code;
            }
            if (!findLatex(pattern.charAt(position))) {
                pattern = pattern.substring(0, position) + code + pattern.substring(position, pattern.length());
                insert = position;
                break;
            }
        }
        return makeLaTeX(pattern, insert);
    }

    /**
     * 在latex公式左边添加括号
     *
     * @return 用LEATEX公式语法在需要的地方对pattern字符串添加括号并返回
     */
    private static String leftBrackets(String pattern, int index) {
        if (index < 0) {
            return pattern;
        } else {
            // replace wraps every array block, not only those after index; the scan then resumes
            // after the last one.
            if (pattern.indexOf("\\left\\{\\begin{array}", index) != -1) {

                String temp = pattern.replace("\\left\\{\\begin{array}", "$\\left\\{\\begin{array}");
                String replace = temp.replace("\\end{array}\\right", "\\end{array}\\right$");
                int i = replace.lastIndexOf("\\end{array}\\right$") + 18;
                return makeLaTeX(replace, i);

            } else if (pattern.indexOf("\\begin{cases}", index) != -1) {
                // Cases blocks are wrapped the same way, and the recursive result comes back
                // through pattern.
                String temp1 = pattern.replace("\\begin{cases}", "$\\begin{cases}");
                String replace1 = temp1.replace("\\end{cases}", "\\end{cases}$");
                index = replace1.lastIndexOf("\\end{cases}$") + 12;
                pattern = makeLaTeX(replace1, index);
            } else {
                return pattern;
            }
        }
        return pattern;
    }

    /**
     * 在latex公式前后添加带颜色的括号或$符号
     *
     * @return 对pattern字符串的latex语法公式前$添加空格后$添加并返回
     */
    public static String makeLaTeXColor(String sourceStr, int index) {
        //处理LEATEX语法起始处是\,^
        int number1 = sourceStr.indexOf("\\", index);
        int number2 = sourceStr.indexOf("^", index);

        // A backslash is used even when a '^' comes earlier; with neither, the text is returned
        // unchanged.
        if (-1 != number1) {

        } else if (-1 != number2) {
            number1 = number2;
        } else {
            return sourceStr;
        }
        // Only this first formula gets the red delimiters, because findRight continues through
        // makeLaTeX, which adds plain "$".
        String temp = findLeft(LATEX_COLOR_LEFT, sourceStr, number1);

        String temp1 = findRight(LATEX_COLOR_RIGHT, temp, number1);
        return temp1;
    }

    /**
     * 判断字符是不是latex语法的可执行字符
     *
     * @return 在latex语法中则返回true,不在则返回false
     */

    private static boolean findLatex(char charPat) {
        // Accepts ASCII letters and digits, space, the listed ASCII punctuation and a few geometry
        // symbols; '$' and ',' are not among them, so either one ends a formula run.
        boolean isFindLatex = false;
        boolean i = (charPat >= '0' && charPat <= '9');
        boolean j = (charPat >= 'a' && charPat <= 'z');
        boolean k = (charPat >= 'A' && charPat <= 'Z');
        if (i || j || k || charPat == '{' || charPat == '}' || charPat == '^' || charPat == '+' || charPat == '=' || charPat == '-' || charPat == '\\' || charPat == ' ' ||
                charPat == '(' || charPat == ')' || charPat == '.' || charPat == '|' || charPat == '[' || charPat == ']' || charPat == '>' || charPat == '<' || charPat == '&' || charPat == '_'
                || charPat == '∠' || charPat == '⊥' || charPat == '∽' || charPat == '≌' || charPat == '°' || charPat == '△' || charPat == '*' || charPat == '/' || charPat == '@') {
            isFindLatex = true;

        }
        return isFindLatex;
    }


}
