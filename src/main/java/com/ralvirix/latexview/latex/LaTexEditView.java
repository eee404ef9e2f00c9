/*
 * An EditText that shows text with inline $...$ LaTeX formulas drawn as images. setLinketext first
 * shows a placeholder span for each formula, either a cached rendering or a transparent box, and
 * strips \phantom{...} groups. It then parses the formulas on a background task and, back on the
 * UI thread, renders each to a bitmap through getIcon and makeIconToBitmap, splitting formulas
 * that are too wide onto two rows, and replaces the text with the image spans. Bitmaps are shared
 * through BitmapCacheUtil, keyed by formula, text size in dp and colour, so later calls can show
 * them at once. Optional ruled lines can be drawn under each text line.
 */
package com.ralvirix.latexview.latex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.EditText;

import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.scilab.forge.jlatexmath.core.AjLatexMath;
import org.scilab.forge.jlatexmath.core.Insets;
import org.scilab.forge.jlatexmath.core.TeXFormula;
import org.scilab.forge.jlatexmath.core.TeXIcon;

public class LaTexEditView extends EditText {
    /**
     * Non-greedy, so "$a$ and $b$" yields the two matches "$a$" and "$b$" rather than one spanning
     * both; a formula cannot cross a line break because the dot does not match newlines.
     */
    private static final String LATEXPATTERN = "\\$(.+?)\\$";
    private static final String PHANTOMPATTERN = "\\\\phantom\\{(.+?)\\}";
    private Context mContext;

    private List<Integer> listwidth;

    public LaTexEditView(Context context) {
        super(context);
        init(context);
    }

    public LaTexEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LaTexEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
        listwidth = new ArrayList<>();
    }


    /**
     * Off by default; when set, onDraw rules a line under every text line.
     */
    private boolean drawLine = false;

    public void setDrawLine(boolean isdraw) {
        this.drawLine = isdraw;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The lines are drawn before super.onDraw so the text paints over them, and a single-line
        // view gets no lines.
        if (drawLine && getLineCount() > 1) {
            for (int i = 0; i < getLineCount(); i++) {
                int height = getLayout().getLineBottom(i);
                Paint paint = new Paint();
                paint.setColor(Color.rgb(161, 192, 229));
                if (i == getLineCount() - 1) {
                    canvas.drawLine(-400, height, 1600, height, paint);
                } else {
                    canvas.drawLine(-400, height, 1600, height, paint);
                }
            }
            canvas.save();
        }
        super.onDraw(canvas);
    }


    /**
     * 显示题目
     */
    public void setLinketext(String text, Integer textMaxWidth) {
        // This placeholder pass takes its span offsets from the HTML-stripped original text, and
        // it stays on screen until the background pass replaces the whole text.
        setText(getSpannable(String.valueOf(Html.fromHtml(text))));
        // Phantom groups are stripped before the background pass, so the final text and its span
        // offsets both come from the stripped string.
        text = getPatternText(text);
        AjLatexMath.setColor(getCurrentTextColor());
        setTaskSpannableText(text, textMaxWidth);
    }

    public String getPatternText(String text) {
        Matcher inputMatcher = Pattern.compile(PHANTOMPATTERN).matcher(text);
        // The matcher keeps scanning the original string while each match is removed from the
        // copy; String.replace removes every identical occurrence at once.
        while (inputMatcher.find()) {
            String group = inputMatcher.group();
            if (group.startsWith("\\")) {
                text = text.replace(group, "");
            }
        }
        return text;
    }

    /**
     * 异步解析文中公式
     */
    private void setTaskSpannableText(final String text, final Integer textMaxWidth) {
        Task.callInBackground(new Callable<ArrayList<LaTeXInfo>>() {
            @Override
            public ArrayList<LaTeXInfo> call() throws Exception {
                return getLaTexInfoList(String.valueOf(Html.fromHtml(text)));
            }
        }).continueWith(new Continuation<ArrayList<LaTeXInfo>, Object>() {
            @Override
            public Object then(Task<ArrayList<LaTeXInfo>> task) throws Exception {
                ArrayList<LaTeXInfo> lastList = task.getResult();
                // A null result leaves the placeholder text on screen.
                if (lastList == null) {
                    return null;
                }
                // The offsets in each LaTeXInfo were taken from Html.fromHtml of this same text,
                // so they index this string.
                SpannableString ss = new SpannableString(Html.fromHtml(text));
                AjLatexMath.setColor(getCurrentTextColor());
                for (int i = 0; i < lastList.size(); i++) {
                    LaTeXInfo latexInfo = lastList.get(i);
                    Bitmap bitmap;
                    // The key is the formula plus the text size in dp and the text color. The
                    // same formula at another size or color renders separately.
                    bitmap = BitmapCacheUtil.getInstance().getBitmapFromMemCache(latexInfo.getGroup() + (getPaint().getTextSize() / getPaint().density) + getCurrentTextColor());
                    if (bitmap == null) {
                        bitmap = getBitmap(latexInfo.getTeXFormula(), textMaxWidth, latexInfo);
                        BitmapCacheUtil.getInstance().addBitmapToMemoryCache(latexInfo.getGroup() + (getPaint().getTextSize() / getPaint().density) + getCurrentTextColor(), bitmap);
                    }
                    VerticalImageSpan verticalImageSpan = new VerticalImageSpan(mContext, bitmap);
                    ss.setSpan(verticalImageSpan, latexInfo.getStart(), latexInfo.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // This continuation runs on Task.UI_THREAD_EXECUTOR because setText must happen on
                // the UI thread.
                setText(ss);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Rewraps an over-wide formula as a two-row split environment, breaking at the index from
     * findSplitNum: "$a=b+c$" has midpoint 3 and "=" at 2, giving
     * "$\begin{split}&a\\&=b+c\end{split}$". A leading red textcolor wrapper, which is 17
     * characters long, is kept outside the split, and its closing "}$" is dropped from the second
     * half.
     */
    private LaTeXInfo imageBeyoud(String group) {
        int middleNum = group.length() / 2;
        int splitNum = findSplitNum(group, middleNum);
        String latexText;
        if (group.startsWith("$\\textcolor{red}{")) {
            latexText = "$\\textcolor{red}{\\begin{split}&"
                    + group.substring(17, splitNum) + "\\\\&"
                    + group.substring(splitNum, group.length() - 2) + "\\end{split}}$";
        } else {
            latexText = "$\\begin{split}&"
                    + group.substring(1, splitNum) + "\\\\&"
                    + group.substring(splitNum, group.length() - 1) + "\\end{split}$";
        }
        return processLatexImg(latexText);
    }

    /**
     * Takes the first "=" if it lies before 1.5 times the midpoint. Otherwise it takes the first
     * "+", "-", "·" or backslash at or after the midpoint and before that bound, trying them in
     * that order, and falls back to findNum. The returned index starts the second row.
     */
    private Integer findSplitNum(String group, Integer middleNum) {
        int beforemiddleNum = group.indexOf("=", 0);
        if (!(beforemiddleNum > -1 && beforemiddleNum < middleNum * 1.5)) {
            beforemiddleNum = group.indexOf("+", middleNum);
            if (beforemiddleNum < 0 || beforemiddleNum >= middleNum * 1.5) {
                beforemiddleNum = group.indexOf("-", middleNum);
                if (beforemiddleNum < 0 || beforemiddleNum >= middleNum * 1.5) {
                    beforemiddleNum = group.indexOf("·", middleNum);
                    if (beforemiddleNum < 0 || beforemiddleNum >= middleNum * 1.5) {
                        beforemiddleNum = group.indexOf("\\", middleNum);
                        if (beforemiddleNum < 0 || beforemiddleNum >= middleNum * 1.5) {
                            beforemiddleNum = findNum(group);
                        }
                    }
                }
            }
        }
        return beforemiddleNum;
    }

    /**
     * Scans from the midpoint for the first operator, opening parenthesis or backslash; if there
     * is none it returns the midpoint itself.
     */
    private int findNum(String group) {
        int begin = -1;
        for (int i = group.length() / 2; i < group.length(); i++) {
            if (group.charAt(i) == '+'
                    || group.charAt(i) == '-'
                    || group.charAt(i) == '÷'
                    || group.charAt(i) == '·'
                    || group.charAt(i) == '='
                    || group.charAt(i) == '('
                    || group.charAt(i) == '\\') {
                begin = i;
                break;
            }
        }
        if (begin == -1) {
            begin = group.length() / 2;
        }
        return begin;
    }

    /**
     * 判断文中是否有LaTex公式，并返回解析出的LaTexInfo
     */
    private LaTeXInfo processLatexImg(String input) {
        // Returns only the last match, or null when the input has no $...$ pair; imageBeyoud
        // passes it a single wrapped formula.
        Matcher matcher = Pattern.compile(LATEXPATTERN).matcher(input);
        LaTeXInfo latexInfo = null;
        while (matcher.find()) {
            String group = matcher.group();
            if (group.startsWith("$")) {
                TeXFormula teXFormula = TeXFormula.getPartialTeXFormula(group);
                latexInfo = new LaTeXInfo(teXFormula, matcher.start(), matcher.end(), group);
            }
        }
        return latexInfo;
    }

    /**
     * 略缩图
     */
    public SpannableString getSpannable(String value) {
        Bitmap bitmap;
        SpannableString ss = new SpannableString(value);
        Matcher matcherTwo = Pattern.compile(LATEXPATTERN).matcher(value);
        // Formulas already rendered at the same size and colour appear at once; every other
        // formula shares one transparent placeholder cached under a fixed key.
        while (matcherTwo.find()) {
            String groupTwo = matcherTwo.group();
            if (groupTwo.startsWith("$")) {
                bitmap = BitmapCacheUtil.getInstance().getBitmapFromMemCache(groupTwo + (getPaint().getTextSize() / getPaint().density) + getCurrentTextColor());
                if (bitmap == null) {
                    bitmap = BitmapCacheUtil.getInstance().getBitmapFromMemCache("103");
                    if (bitmap == null) {
                        bitmap = getNullBitmap(10, 3);
                        BitmapCacheUtil.getInstance().addBitmapToMemoryCache("103", bitmap);
                    }
                }
                VerticalImageSpan verticalImageSpan = new VerticalImageSpan(mContext, bitmap);
                ss.setSpan(verticalImageSpan, matcherTwo.start(), matcherTwo.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }

    public ArrayList<LaTeXInfo> getLaTexInfoList(String value) {
        Matcher matcher = Pattern.compile(LATEXPATTERN).matcher(value);
        TeXFormula teXFormula;
        ArrayList<LaTeXInfo> list = new ArrayList<>();
        // Each match becomes a LaTeXInfo holding its text including the dollar signs and its start
        // and end offsets, which later become the span bounds.
        while (matcher.find()) {
            String group = matcher.group();
            if (group.startsWith("$")) {
                teXFormula = TeXFormula.getPartialTeXFormula(group);
                LaTeXInfo latexInfo = new LaTeXInfo(teXFormula, matcher.start(), matcher.end(), group);
                list.add(latexInfo);
            }
        }
        return list;
    }

    /**
     * 当公式较大时，进行截断
     */
    private Bitmap getBitmap(TeXFormula teXFormula, Integer textMaxWidth, LaTeXInfo latexInfo) {
        TeXIcon teXIcon2 = getIcon(teXFormula);
        Bitmap bitmap = null;
        // The formula is split only once; if the two-row form is still wider than textMaxWidth, it
        // is drawn as it is.
        if (teXIcon2.getIconWidth() > textMaxWidth) {
            LaTeXInfo latexInfo2 = imageBeyoud(latexInfo.getGroup());
            TeXIcon teXIcon3 = getIcon(latexInfo2.getTeXFormula());
            bitmap = makeIconToBitmap(teXIcon3);
        } else {
            bitmap = makeIconToBitmap(teXIcon2);
        }
        return bitmap;
    }

    private TeXIcon getIcon(TeXFormula teXFormula) {
        TeXFormula.TeXIconBuilder teXIconBuilder = teXFormula.new TeXIconBuilder();
        teXIconBuilder.setStyle(0);
        // Formulas are laid out at the view's text size converted to dp, the same value used in
        // the cache keys.
        teXIconBuilder.setSize(getPaint().getTextSize() / getPaint().density);
        teXIconBuilder.setWidth(9, getPaint().getTextSize() / getPaint().density, 0);
        teXIconBuilder.setIsMaxWidth(true);
        teXIconBuilder.setInterLineSpacing(9, AjLatexMath.getLeading(getPaint().getTextSize() / getPaint().density));
        return teXIconBuilder.build();
    }

    private Bitmap makeIconToBitmap(TeXIcon teXIcon) {
        Bitmap bitmap;
        try {
            teXIcon.setInsets(new Insets(5, 5, 5, 5));//有些latex太贴边界，显示不全，需要设置inset
            // ARGB_4444 uses half the memory of ARGB_8888 for each formula bitmap.
            bitmap = Bitmap.createBitmap(teXIcon.getIconWidth(), teXIcon.getIconHeight(), Bitmap.Config.ARGB_4444);
            Canvas canvas22 = new Canvas(bitmap);
            canvas22.drawColor(Color.TRANSPARENT);
            teXIcon.paintIcon(canvas22, 0, 0);
        } catch (java.lang.OutOfMemoryError e) {
            bitmap = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_4444);
            Canvas canvas22 = new Canvas(bitmap);
            canvas22.drawColor(Color.TRANSPARENT);
            teXIcon.paintIcon(canvas22, 0, 0);
        }
        return bitmap;
    }

    private Bitmap getNullBitmap(float width, float height) {
        // The size is the given number of text-size units in dp, with 0.99 added before
        // truncation, plus 10 for the two 5-pixel insets that makeIconToBitmap adds to real
        // renderings. For example, a text size of 42 px at density 3 gives 14, so 10 by 3 becomes
        // 150 by 52 pixels.
        int transparentWidth = (int) ((width * getPaint().getTextSize() / getPaint().density + 0.99) + 5 + 5);
        int transparentHeight = (int) ((height * getPaint().getTextSize() / getPaint().density + 0.99) + 5 + 5);
        Bitmap bitmap5 = Bitmap.createBitmap(transparentWidth, transparentHeight,
                Bitmap.Config.ARGB_8888);
        Canvas gg = new Canvas(bitmap5);
        gg.drawColor(Color.TRANSPARENT);
        return bitmap5;
    }

}
