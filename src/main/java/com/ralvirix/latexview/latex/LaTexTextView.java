/*
 * Renders $-delimited LaTeX inside a TextView's text as inline images. A setLinketext call can
 * first show the text with blank placeholder images from getSpannable. It then parses the formulas
 * off the UI thread with getLaTexInfoList. A continuation posted to the UI thread draws each
 * formula to a bitmap through getIcon and makeIconToBitmap and swaps in VerticalImageSpans.
 * Bitmaps are shared through the BitmapCacheUtil memory cache, keyed by source, text size and
 * colour; formulas wider than a given width are redrawn over two lines by imageBeyoud, and three
 * of the four load paths use mTaskSeq to drop results made stale by a newer call.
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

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

public class LaTexTextView extends TextView {
    private static final String FRACTION = "\\\\frac\\{(.+?)\\}\\{(.+?)\\}";
    private static final String LATEXPATTERN = "\\$(.+?)\\$";
    private static final String BRACKET = "\\\\sqrt\\{(.+?)\\}";
    private static final String SQUARE = "\\^\\{(.+?)\\}";
    private static final String PHANTOMPATTERN = "\\\\phantom\\{(.+?)\\}";//过滤部分短语
    private Context mContext;
    /**
     * Switches the ruled lines drawn by onDraw on or off; they are on by default.
     */
    private boolean drawLine = true;

    public LaTexTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public LaTexTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LaTexTextView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Pixel width of each formula bitmap placed by the latest width-limited render, in formula
     * order; a render starts it empty again before adding.
     */
    private List<Integer> listwidth;
    /**
     * Incremented by each sequenced load; a continuation whose captured number no longer equals it
     * belongs to an older call and returns at once, so a slow parse cannot overwrite text set by a
     * newer call.
     */
    private int mTaskSeq;

    /**
     * Called by every constructor, so listwidth is never null when a load reads its size.
     */
    private void init(Context context) {
        mContext = context;
        listwidth = new ArrayList<Integer>();
    }

    public void setDrawLine(boolean drawLine) {
        this.drawLine = drawLine;
    }

    /**
     * Starting the task before the colour is set is harmless here, since only parsing runs in the
     * background; drawing happens later in the continuation posted to the UI thread, and the
     * placeholder text set below is what shows until then.
     */
    public void setLinketext(String pattern, Integer screenWidth) {
        setTaskSpannableText(pattern, screenWidth);//加载latex 公式
        int currentTextColor = getCurrentTextColor();
        AjLatexMath.setColor(currentTextColor);// ajlatex公式颜色设置为与textview颜色一致
        String fromHtml = String.valueOf(Html.fromHtml(pattern));
        setText(getSpannable(fromHtml));//先用占位图片显示latex公式
    }

    /**
     * Placeholders are built from the unfiltered pattern, while the formulas are loaded from the
     * text with \phantom{...} removed, so the final text can be shorter than the placeholder text
     * it replaces.
     */
    public void setLinketext(String pattern) {
        String fromHtml = String.valueOf(Html.fromHtml(pattern));
        setText(getSpannable(fromHtml));//先用占位图片显示latex公式
        pattern = getPatternText(pattern);
        int currentTextColor = getCurrentTextColor();
        AjLatexMath.setColor(currentTextColor);// ajlatex公式颜色设置为与textview颜色一致
        setTaskSpannableText(pattern);//加载latex 公式
    }

    /**
     * Shows no placeholder: the given builder itself receives the image spans and is then set as
     * the text, so edits made to it before the load finishes shift the text against the offsets
     * found in the background.
     */
    public void setLinketext(SpannableStringBuilder pattern, Integer screenWidth) {
        setTaskSpannableText(pattern, screenWidth);//加载latex 公式
        int currentTextColor = getCurrentTextColor();
        AjLatexMath.setColor(currentTextColor);// ajlatex公式颜色设置为与textview颜色一致
    }

    /**
     * listcolors holds start and end offsets in pairs, counted in the HTML-decoded text of
     * sourcestr after \phantom{...} removal; the pairs are coloured once the formulas are in
     * place.
     */
    public void setLinketext(String sourcestr, List<Integer> listcolors, Integer screenWidth) {
        String pattern = getPatternText(sourcestr);
        int currentTextColor = getCurrentTextColor();
        AjLatexMath.setColor(currentTextColor);// ajlatex公式颜色设置为与textview颜色一致
        setTaskSpannableText(pattern, listcolors, screenWidth);
        String fromHtml = String.valueOf(Html.fromHtml(pattern));
        setText(getSpannable(fromHtml));//先用占位图片显示latex公式
    }

    /**
     * 设置有颜色的加载latex 公式
     */
    private void setTaskSpannableText(final String pattern, final List<Integer> listcolos, final Integer screenWidth) {
        // This path neither increments nor checks mTaskSeq, so its result is applied even when
        // another load started after it.
        Task.callInBackground(new Callable<ArrayList<LaTeXInfo>>() {
            @Override
            public ArrayList<LaTeXInfo> call() throws Exception {
                // Only parsing runs off the UI thread; the view's paint, the cache lookups and the
                // bitmap drawing all happen in the continuation.
                return getLaTexInfoList(String.valueOf(Html.fromHtml(pattern)));
            }
        }).continueWith(new Continuation<ArrayList<LaTeXInfo>, Object>() {
            @Override
            public Object then(Task<ArrayList<LaTeXInfo>> task) throws Exception {
                ArrayList<LaTeXInfo> result = task.getResult();
                if (result == null) return null;
                // Spans go onto a fresh copy of the same decoded text the offsets were found in,
                // so start and end line up with the formulas.
                Spannable spannableString = new SpannableString(Html.fromHtml(pattern));
                Bitmap bitmap = null;
                // A new list is made only when the old one has entries; either way this render
                // adds to an empty list.
                if (listwidth.size() != 0) listwidth = new ArrayList<Integer>();
                for (int i = 0; i < result.size(); i++) {
                    LaTeXInfo laTeXInfo = result.get(i);
                    // Cache key is the formula source plus the text size in dp and the text colour,
                    // so one formula at two text sizes gets two bitmaps. E.g. "$x^2$" with 48 px
                    // text at density 3 gives the key "$x^2$16.0" followed by the colour value.
                    bitmap = BitmapCacheUtil.getInstance().getBitmapFromMemCache(laTeXInfo.getGroup() + getPaint().getTextSize() / getPaint().density + getCurrentTextColor());
                    if (bitmap == null) {
                        bitmap = getBitmap(laTeXInfo.getTeXFormula(), screenWidth, laTeXInfo);
                        // makeIconToBitmap returns null when memory runs out; that formula then
                        // keeps its source text and is neither cached nor counted in listwidth.
                        if (bitmap == null) continue;
                        BitmapCacheUtil.getInstance().addBitmapToMemoryCache(laTeXInfo.getGroup() + getPaint().getTextSize() / getPaint().density + getCurrentTextColor(), bitmap);
                    }
                    listwidth.add(bitmap.getWidth());
                    VerticalImageSpan mVerticalImageSpan = new VerticalImageSpan(mContext, bitmap);
                    // The span covers the formula including both dollar signs, so the image
                    // replaces the whole $...$ run.
                    spannableString.setSpan(mVerticalImageSpan, laTeXInfo.getStart(), laTeXInfo.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // listcolos is read in start and end pairs, and an odd count makes get(i + 1)
                // throw on the last pass; every pair is painted red whatever the text colour.
                for (int i = 0; i < listcolos.size(); i += 2) {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
                    spannableString.setSpan(colorSpan, listcolos.get(i), listcolos.get(i + 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                setText(spannableString);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * 设置加载latex 公式
     */
    private void setTaskSpannableText(final String pattern) {
        // Claims a new sequence number, checked first in the continuation so that a result from an
        // older call is dropped before any drawing.
        final int seq = ++mTaskSeq;
        Task.callInBackground(new Callable<ArrayList<LaTeXInfo>>() {
            @Override
            public ArrayList<LaTeXInfo> call() throws Exception {
                return getLaTexInfoList(String.valueOf(Html.fromHtml(pattern)));
            }
        }).continueWith(new Continuation<ArrayList<LaTeXInfo>, Object>() {
            @Override
            public Object then(Task<ArrayList<LaTeXInfo>> task) throws Exception {
                if (seq != mTaskSeq) return null;
                ArrayList<LaTeXInfo> result = task.getResult();
                if (result == null) return null;
                Spannable spannableString = new SpannableString(Html.fromHtml(pattern));
                Bitmap bitmap = null;
                for (int i = 0; i < result.size(); i++) {
                    LaTeXInfo laTeXInfo = result.get(i);
                    bitmap = BitmapCacheUtil.getInstance().getBitmapFromMemCache(laTeXInfo.getGroup() + getPaint().getTextSize() / getPaint().density + getCurrentTextColor());
                    if (bitmap == null) {
                        // This path has no width check, so long formulas are never split by
                        // imageBeyoud.
                        bitmap = getBitmap(laTeXInfo.getTeXFormula());
                        BitmapCacheUtil.getInstance().addBitmapToMemoryCache(laTeXInfo.getGroup() + getPaint().getTextSize() / getPaint().density + getCurrentTextColor(), bitmap);
                    }
                    VerticalImageSpan mVerticalImageSpan = new VerticalImageSpan(mContext, bitmap);
                    spannableString.setSpan(mVerticalImageSpan, laTeXInfo.getStart(), laTeXInfo.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                setText(spannableString);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Removes every \phantom{...} command together with its argument. The matcher walks the
     * original string while replace removes all copies of each match, so "a\phantom{00}+b" becomes
     * "a+b". The lazy group stops at the first '}', so "\phantom{\frac{1}{2}}" loses only
     * "\phantom{\frac{1}" and leaves "{2}}".
     */
    public String getPatternText(String pattern) {
        Pattern texpattern = Pattern.compile(PHANTOMPATTERN);
        Matcher matcher = texpattern.matcher(pattern);
        while (matcher.find()) {
            String group = matcher.group();
            if (group.startsWith("\\"))
                pattern = pattern.replace(group, "");
        }
        return pattern;
    }

    /**
     * 设置加载latex 公式
     */
    private void setTaskSpannableText(final String pattern, final Integer screenWidth) {
        final int seq = ++mTaskSeq;
        Task.callInBackground(new Callable<ArrayList<LaTeXInfo>>() {
            @Override
            public ArrayList<LaTeXInfo> call() throws Exception {
                return getLaTexInfoList(String.valueOf(Html.fromHtml(pattern)));
            }
        }).continueWith(new Continuation<ArrayList<LaTeXInfo>, Object>() {
            @Override
            public Object then(Task<ArrayList<LaTeXInfo>> task) throws Exception {
                if (seq != mTaskSeq) return null;
                Spannable spannableString = new SpannableString(Html.fromHtml(pattern));
                ArrayList<LaTeXInfo> result = task.getResult();
                if (result == null) return null;
                Bitmap bitmap = null;
                if (listwidth.size() != 0) listwidth = new ArrayList<Integer>();
                for (int i = 0; i < result.size(); i++) {
                    LaTeXInfo laTeXInfo = result.get(i);
                    bitmap = BitmapCacheUtil.getInstance().getBitmapFromMemCache(laTeXInfo.getGroup() + getPaint().getTextSize() / getPaint().density + getCurrentTextColor());
                    if (bitmap == null) {
                        bitmap = getBitmap(laTeXInfo.getTeXFormula(), screenWidth, laTeXInfo);
                        if (bitmap == null) continue;
                        BitmapCacheUtil.getInstance().addBitmapToMemoryCache(laTeXInfo.getGroup() + getPaint().getTextSize() / getPaint().density + getCurrentTextColor(), bitmap);
                    }
                    // A bitmap of exactly 12 by 12 pixels, cached or new, is drawn again without
                    // the width check and replaces the cache entry under the same key.
                    if (bitmap.getWidth() == 12 && bitmap.getHeight() == 12) {
                        bitmap = getBitmap(laTeXInfo.getTeXFormula());
                        BitmapCacheUtil.getInstance().addBitmapToMemoryCache(laTeXInfo.getGroup() + getPaint().getTextSize() / getPaint().density + getCurrentTextColor(), bitmap);
                    }
                    listwidth.add(bitmap.getWidth());
                    VerticalImageSpan mVerticalImageSpan = new VerticalImageSpan(mContext, bitmap);
                    spannableString.setSpan(mVerticalImageSpan, laTeXInfo.getStart(), laTeXInfo.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                setText(spannableString);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * 设置加载latex 公式
     */
    private void setTaskSpannableText(final SpannableStringBuilder pattern, final Integer screenWidth) {
        final int seq = ++mTaskSeq;
        Task.callInBackground(new Callable<ArrayList<LaTeXInfo>>() {
            @Override
            public ArrayList<LaTeXInfo> call() throws Exception {
                // Offsets come from the HTML-decoded text but the spans go onto pattern itself, so
                // they match only when decoding leaves the characters unchanged, as for text with
                // no tags or entities.
                return getLaTexInfoList(String.valueOf(Html.fromHtml(pattern.toString())));
            }
        }).continueWith(new Continuation<ArrayList<LaTeXInfo>, Object>() {
            @Override
            public Object then(Task<ArrayList<LaTeXInfo>> task) throws Exception {
                if (seq != mTaskSeq) return null;
                ArrayList<LaTeXInfo> result = task.getResult();
                if (result == null) return null;
                Bitmap bitmap = null;
                if (listwidth.size() != 0) listwidth = new ArrayList<Integer>();
                for (int i = 0; i < result.size(); i++) {
                    LaTeXInfo laTeXInfo = result.get(i);
                    bitmap = BitmapCacheUtil.getInstance().getBitmapFromMemCache(laTeXInfo.getGroup() + getPaint().getTextSize() / getPaint().density + getCurrentTextColor());
                    if (bitmap == null) {
                        bitmap = getBitmap(laTeXInfo.getTeXFormula(), screenWidth, laTeXInfo);
                        if (bitmap == null) continue;
                        BitmapCacheUtil.getInstance().addBitmapToMemoryCache(laTeXInfo.getGroup() + getPaint().getTextSize() / getPaint().density + getCurrentTextColor(), bitmap);
                    }
                    listwidth.add(bitmap.getWidth());
                    VerticalImageSpan mVerticalImageSpan = new VerticalImageSpan(mContext, bitmap);
                    pattern.setSpan(mVerticalImageSpan, laTeXInfo.getStart(), laTeXInfo.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                setText(pattern);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * 用占位图片替换latex公式
     *
     * @param pattern 待解析的全部内容
     * @return 含有占位图片的内容
     */
    public SpannableString getSpannable(String pattern) {
        SpannableString spannable = new SpannableString(pattern);
        Pattern texpattern = Pattern.compile(LATEXPATTERN);
        Matcher matcher = texpattern.matcher(pattern);
        boolean result = matcher.find();
        while (result) {
            String group = matcher.group();
            if (group.startsWith("$")) {
                // This class stores formula bitmaps only under source plus size and colour, so a
                // hit on the bare source needs an entry added under that key.
                Bitmap bitmap = BitmapCacheUtil.getInstance().getBitmapFromMemCache(group);
                if (bitmap == null) {
                    // All placeholders share the key "103", which carries no text size, so the
                    // placeholder made first is reused after the text size changes.
                    bitmap = BitmapCacheUtil.getInstance().getBitmapFromMemCache("103");
                    if (bitmap == null) {
                        // Sized from the text size in dp: 48 px at density 3 gives 16, so 10 × 16
                        // gives 160 and 3 × 16 gives 48, and 5 px on each side makes a 170 × 58
                        // transparent bitmap.
                        bitmap = getNullBitmap(10, 3);
                        BitmapCacheUtil.getInstance().addBitmapToMemoryCache(("103"), bitmap);
                    }
                }
                VerticalImageSpan mVerticalImageSpan = new VerticalImageSpan(mContext, bitmap);
                spannable.setSpan(mVerticalImageSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            result = matcher.find();
        }
        return spannable;
    }

    /**
     * Matches are lazy and do not overlap: in "$a$b$c$" the formulas are "$a$" at 0 to 3 and "$c$"
     * at 4 to 7, while "b" stays text, and an unpaired '$' is left as it is. Each entry keeps the
     * source with its dollars, an exclusive end offset and the parsed TeXFormula.
     */
    public ArrayList<LaTeXInfo> getLaTexInfoList(String pattern) {
        Pattern texpattern = Pattern.compile(LATEXPATTERN);
        Matcher matcher = texpattern.matcher(pattern);
        ArrayList<LaTeXInfo> laTeXInfos = new ArrayList<LaTeXInfo>();
        while (matcher.find()) {
            String group = matcher.group();
            //判断分割出来的字符串是不是我们要的LaTeX字符串
            if (group.startsWith("$")) {
                //将字符串解析
                TeXFormula texFormula = TeXFormula.getPartialTeXFormula(group);
                laTeXInfos.add(new LaTeXInfo(texFormula, matcher.start(), matcher.end(), group));
            }
        }
        return laTeXInfos;
    }


    /**
     * When the drawn formula is wider than screenWidth, the source is rebuilt as two lines by
     * imageBeyoud and that icon is drawn instead; only one split is made. screenWidth is unboxed
     * in the comparison, so it must not be null.
     */
    private Bitmap getBitmap(TeXFormula texFormula, Integer screenWidth, LaTeXInfo laTeXInfo) {
        TeXIcon teXIcon = getIcon(texFormula);
        Bitmap bitmap;
        if (teXIcon.getIconWidth() > screenWidth) {

            LaTeXInfo laTeXInfo1 = imageBeyoud(laTeXInfo.getGroup());
            teXIcon = getIcon(laTeXInfo1.getTeXFormula());
            bitmap = makeIconToBitmap(teXIcon, screenWidth);
        } else {
            bitmap = makeIconToBitmap(teXIcon, screenWidth);
        }
        return bitmap;
    }

    private Bitmap getBitmap(TeXFormula texFormula) {
        return makeIconToBitmap(getIcon(texFormula));
    }

    /**
     * Starting from the middle of the source, findSplitNum picks a break, which is moved right
     * while isAllowSegmentation reports a brace there. For "$a+b=c+d$" (length 9) the start is 4,
     * '=' sits at 4, and the result is "$\begin{split}&a+b\\&=c+d\end{split}$". A source opening
     * with the 17-character red colour prefix keeps that prefix outside the environment and drops
     * its closing "}$" inside, which needs a split point of at least 17.
     */
    private LaTeXInfo imageBeyoud(String laTeXString) {
        Integer num = laTeXString.length() / 2;
        num = findSplitNum(laTeXString, num);
        while (isAllowSegmentation(laTeXString, num)) {
            num = findSplitNum(laTeXString, num + 1);
        }
        int splitnum = num;
        if (laTeXString.startsWith("$\\textcolor{red}{")) {
            laTeXString = "$\\textcolor{red}{" + "\\begin{split}&" + laTeXString.substring(17, splitnum) + "\\\\&" + laTeXString.substring(splitnum, laTeXString.length() - 2) + "\\end{split}" + "}$";
        } else
            laTeXString = "$\\begin{split}&" + laTeXString.substring(1, splitnum) + "\\\\&" + laTeXString.substring(splitnum, laTeXString.length() - 1) + "\\end{split}" + "$";
        return processLatexImg(laTeXString);
    }

    /**
     * Every pass reads the character at num, so the result is true exactly when num lies inside
     * the string and that character is '{' or '}', and false otherwise.
     */
    private boolean isAllowSegmentation(String laTeXString, int num) {

        int leftbrackets = 0;
        for (int i = num; i < laTeXString.length(); i++) {
            if (laTeXString.charAt(num) == '{') {
                leftbrackets++;
            } else if (laTeXString.charAt(num) == '}') {
                leftbrackets--;
            }
        }
        return leftbrackets != 0;
    }

    /**
     * The first '=' anywhere in the string wins if it lies before 1.5 × index. For a length-20
     * source, index is 10, so an '=' at 12 is chosen. Otherwise '-', '+', '÷' and '·' are looked
     * for from index onward, in that order; when none lies before 1.5 × index, index itself.
     */
    private Integer findSplitNum(String laTeXString, Integer index) {
        int adda = laTeXString.indexOf("=", 0);
        if (adda < index * 1.5 && adda > -1) {
            return adda;
        }
        int addb = laTeXString.indexOf("-", index);
        if (addb > -1 && addb < index * 1.5) {
            return addb;
        }
        int addc = laTeXString.indexOf("+", index);
        if (addc > -1 && addc < index * 1.5) {
            return addc;
        }
        int addd = laTeXString.indexOf("÷", index);
        if (addd > -1 && addd < index * 1.5) {
            return addd;
        }
        int adde = laTeXString.indexOf("·", index);
        if (adde > -1 && adde < index * 1.5) {
            return adde;
        }
        return index;
    }

    /**
     * Returns the first position from the middle onward that holds an operator, '=', '(' or a
     * backslash, or the middle when none does: "abcd+e" is scanned from 3 and gives 4, while
     * "abcdef" gives 3.
     */
    private int findNum(String laTeXString) {
        int index = laTeXString.length() / 2;
        for (int i = index; i < laTeXString.length(); i++) {
            if ('+' == laTeXString.charAt(i) || '-' == laTeXString.charAt(i) ||
                    '÷' == laTeXString.charAt(i) || '·' == laTeXString.charAt(i) ||
                    '=' == laTeXString.charAt(i) || '(' == laTeXString.charAt(i) ||
                    '\\' == laTeXString.charAt(i)) {
                index = i;
                break;
            }
            index = -1;
        }
        if (index == -1) {
            index = laTeXString.length() / 2;
        }
        return index;
    }

    // 处理latex图片过长的问题
    private LaTeXInfo processLatexImg(String testLatex) {
        Pattern texpattern = Pattern.compile(LATEXPATTERN);
        Matcher matcher = texpattern.matcher(testLatex);
        LaTeXInfo laTeXInfo1 = null;

        while (matcher.find()) {
            String group = matcher.group();

            //判断分割出来的字符串是不是我们要的LaTeX字符串
            if (group.startsWith("$")) {

                TeXFormula texFormula = TeXFormula.getPartialTeXFormula(group);

                laTeXInfo1 = new LaTeXInfo(texFormula, matcher.start(), matcher.end(), group);

            }
        }
        return laTeXInfo1;
    }

    /**
     * The size is the text size in dp less one, so 48 px at density 3 gives 15, and the same value
     * sets the line spacing when a formula wraps. The colour is the global AjLatexMath colour set
     * in setLinketext, not read from this view.
     */
    private TeXIcon getIcon(TeXFormula texFormula) {
        TeXIcon teXIcon = texFormula.new TeXIconBuilder()
                .setStyle(0)
                .setSize(getPaint().getTextSize() / getPaint().density - 1)//公式的大小
                .setWidth(9, getPaint().getTextSize() / getPaint().density, 0)
                .setIsMaxWidth(true)//设置最大宽度为设置的宽度，允许自动换行
                .setInterLineSpacing(9, AjLatexMath.getLeading(getPaint().getTextSize() / getPaint().density - 1))//自动换行的公式行间距
                .build();
        return teXIcon;
    }

    private Bitmap makeIconToBitmap(TeXIcon teXIcon, Integer screenWidth) {
        try {
            // Insets are set before measuring, since in jlatexmath the icon's width and height
            // include its insets; this gives 5 px of transparent margin on each side.
            teXIcon.setInsets(new Insets(5, 5, 5, 5));
            Bitmap b = Bitmap.createBitmap(teXIcon.getIconWidth(),
                    teXIcon.getIconHeight(), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(b);
            canvas.drawColor(Color.TRANSPARENT);
            teXIcon.paintIcon(canvas, 0, 0);
            return b;
        } catch (OutOfMemoryError e) {
            // Out of memory yields null instead of an error; the width-limited callers skip such a
            // formula.
            return null;
        }
    }

    private Bitmap makeIconToBitmap(TeXIcon teXIcon) {
        try {
            teXIcon.setInsets(new Insets(5, 5, 5, 5));
            Bitmap b = Bitmap.createBitmap(teXIcon.getIconWidth(),
                    teXIcon.getIconHeight(), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(b);
            canvas.drawColor(Color.TRANSPARENT);
            teXIcon.paintIcon(canvas, 0, 0);
            return b;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private Bitmap getNullBitmap(float width, float height) {
        int twidth = (int) (0.99 + width * getPaint().getTextSize() / getPaint().density);
        int theight = (int) (0.99 + height * getPaint().getTextSize() / getPaint().density);
        // Uses ARGB_8888, unlike the ARGB_4444 formula bitmaps; the 5 px borders match the insets
        // that formula bitmaps get.
        Bitmap b = Bitmap.createBitmap(5 + twidth + 5, 5 + theight + 5, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.TRANSPARENT);
        return b;
    }

    /**
     * The lines are drawn before super.onDraw, so the text paints over them, and only when the
     * layout has more than one line.
     */
    @Override
    public void onDraw(Canvas canvas) {
        /*
         * draw behind the main code
         */

        if (drawLine) {
            if (getLineCount() > 1) {
                for (int i = 0; i < getLineCount(); i++) {
                    // Each line gets a light blue rule, the last at its bottom and the others 10
                    // px higher; the horizontal span is fixed at -400 to 1600 px whatever the view
                    // width.
                    int baseline = getLayout().getLineBottom(i);
                    Paint paint = new Paint();

                    paint.setColor(Color.rgb(161, 192, 229));

                    //逐条选择 画线
                    if (i == getLineCount() - 1)
                        canvas.drawLine(-400, baseline, 1600, baseline, paint);
                    else canvas.drawLine(-400, baseline - 10, 1600, baseline - 10, paint);

                }

                canvas.save();

            }
        }

        super.onDraw(canvas);

    }

}
