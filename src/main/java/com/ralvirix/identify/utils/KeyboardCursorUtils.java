/*
 * Connects taps in a LaTexEditView with a KeyboardFragment for editing formulas. Formulas show as
 * ImageSpans, and the code reads span i (0-based) from the raw text's split("[$]") element 2i + 1.
 * directEditLateX or editLatex places the cursor relative to the spans and calls showKeyboard with
 * type 1 (edit formula number index) or type 2 (insert at character offset index). On each
 * keyboard change, edittextLoad or edittextClick rebuilds the text, and openInput restores focus
 * and the cursor after 300 ms. setContext and setFragmentManager must be called first; the static
 * beginLatexIndex holds the cursor position from when editing began.
 */
package com.ralvirix.identify.utils;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralvirix.latexview.latex.LaTexEditView;
import com.lanmerex.mathkeyboard.KeyboardFragment;

/**
 * Description: 用专门的工具类去处理关于文本输入的事件
 */

public class KeyboardCursorUtils {
    /**
     * Used only in openInput to reach the InputMethodManager; fragmentManager is used by
     * showKeyboard.
     */
    private Context context;
    private FragmentManager fragmentManager;
    // 编辑前的光标位置
    private static int beginLatexIndex;

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setContext(Context contexts) {
        this.context = contexts;
    }

    /**
     * 保证直接能去找到
     * 1.判断是否点击在该文本位置，
     * 2.如果在，编辑的是哪一个区域
     * 3.那个区域的内容是什么
     * 用于切割的index
     **/

    public void editLatex(final LaTexEditView changeview, TextView bianji, final int width) {
        Spanned latexspanned = changeview.getText();
        int length = latexspanned.length();
        ImageSpan[] imagespans = latexspanned.getSpans(0, length, ImageSpan.class);
        int cursorIndex = changeview.getSelectionStart();
        int numberCursors = 0;
        ImageSpan lastImageSpan = null;
        for (int i = 0; i < imagespans.length; i++) {
            int end = latexspanned.getSpanEnd(imagespans[i]);
            int start = latexspanned.getSpanStart(imagespans[i]);
            numberCursors = i + 1;
            // The cursor counts as on a span when start < cursor ≤ end, so a span over [5,6)
            // matches cursor 6.
            if (end >= cursorIndex && start < cursorIndex) {
                //填充后能插入的最后的位置，这个位置就是 loadLaTeX之后的位置
                beginLatexIndex = cursorIndex;
                // 第i个点
                numberCursors = i + 1;
                lastImageSpan = imagespans[i];
                break;
            }
        }
        // If the cursor is not on a span, nothing happens.
        if (lastImageSpan != null) {
            String[] dollarSigns = changeview.getText().toString().split("[$]");
            // For "x $a$ y $b$" the split gives ["x ","a"," y ","b"], so the second span
            // (numberCursors 2) reads index 3, "b".
            String lastText = dollarSigns[(numberCursors * 2 - 1)];
            showKeyboard(changeview, bianji, lastText, numberCursors, 1, width);
        }
    }

    /***
     * 弹出键盘并监听输入
     * @param type  1--编辑  2--添加
     *              一定要注意这里，一定不能先去移除 addTextChangedListener，会出现数据重载的问题
     */

    private void showKeyboard(final LaTexEditView changeView, TextView editfront, String originContent, final int index, final int type, final int width) {
        // 直接调用键盘
        editfront.setVisibility(View.GONE);
        // Any earlier keyboard is removed so only one fragment carries the tag; both transactions
        // run in commit order.
        Fragment fragment_keyboard = fragmentManager.findFragmentByTag(KeyboardFragment.TAG);
        if (fragment_keyboard != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment_keyboard).commit();
        }
        KeyboardFragment keyboardFragment = new KeyboardFragment();
        // editfront is hidden above and handed to the fragment; the listener below reacts to each
        // change in its text.
        keyboardFragment.setOutSide(editfront);
        keyboardFragment.setOriginContent(originContent);
        fragmentManager.beginTransaction().add(keyboardFragment, KeyboardFragment.TAG).commit();
        // 里面的内容都修改了
        editfront.addTextChangedListener(new TextWatcher() {
            String before;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Snapshots the LaTeX view's text, not editfront's, so each change is spliced into
                // the text as it stood before that change.
                before = changeView.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int calculationIndex = 0;
                // type and index are fixed when the keyboard opens, so every later change through
                // this listener uses them.
                if (type == 1) {
                    calculationIndex = edittextLoad(changeView, s, before, index, width);
                } else if (type == 2) {
                    calculationIndex = edittextClick(changeView, s, before, index, width);
                }
                //重新打开软件盘
                openInput(calculationIndex, changeView);
            }


        });
    }

    /**
     * Replaces the index-th $...$ group, delimiters included, with the keyboard text. Example:
     * before "x $a$ y", index 1: dollarNo 2, endDollarNo 4, giving "x " + s + " y".
     */
    private int edittextLoad(LaTexEditView changeView, Editable s, String before, int index, int width) {
        //文本操作 得到原来的文本中需要被替换的部分，index的--$$之间的 直接切割
        String newwholelatex;
        int lastindex = 0;
        try {
            // Empty keyboard text leaves the view unchanged, and the cursor returns to
            // beginLatexIndex.
            if (TextUtils.isEmpty(s.toString())) {
                lastindex = beginLatexIndex;
            } else {
                int dollarNo = 0;
                int endDollarNo = 0;
                for (int i = 0; i < (2 * (index) - 1); i++) {
                    if (i == 0) {
                        dollarNo = before.indexOf("$");
                    } else {
                        dollarNo = before.indexOf("$", dollarNo + 1);
                    }
                }
                endDollarNo = before.indexOf("$", dollarNo + 1);
                String start = before.substring(0, dollarNo);
                String end = before.substring(endDollarNo + 1);
                String newC;
                if (dollarNo == 0 && endDollarNo == before.length()) {
                    newC = s.toString();
                } else {
                    newC = start + s.toString() + end;
                }
                // A "<br />" is added after every newline before rendering.
                newwholelatex = newC.replaceAll("\n", "\n" + "<br />");
                changeView.setLinketext(newwholelatex, width);
                // 获取坐标值的交汇处
                Spanned spannedX = changeView.getText();
                ImageSpan[] imageSpansX = spannedX.getSpans(0, spannedX.length(), ImageSpan.class);
                // The cursor goes to the end of the index-th span in the re-rendered text.
                lastindex = spannedX.getSpanEnd(imageSpansX[index - 1]);
            }
        } catch (Exception e) {
            //填充失败，恢复原来的文本
            changeView.setLinketext(before, width);
        }


        // After a failure lastindex is still 0, so the cursor goes to the start.
        return lastindex;
    }

    /**
     * index is a character offset in before, and the keyboard text is inserted there. Example:
     * before "ab $x$ cd", index 7: start "ab $x$ ", split into 3 pieces, dollarNo 2, so the cursor
     * ends after span 1, the newly inserted formula.
     */
    private int edittextClick(LaTexEditView changeView, Editable s, String before, final int index, int width) {
        String newwholelatex;
        int lastindex = 0;
        if (TextUtils.isEmpty(s.toString())) {
            lastindex = beginLatexIndex;
        } else {
            // An out-of-range offset returns 0 without changing the view.
            if (index < 0 || index > before.length()) {
                return lastindex;
            }
            String start = before.substring(0, index);
            String end = before.substring(index);
            String newC = start + s.toString() + end;
            newwholelatex = newC.replaceAll("\n", "\n" + "<br />");
            changeView.setLinketext(newwholelatex, width);
            // 获取坐标值的交汇处

            int dollarNo = start.split("[$]").length - 1;
            Spanned spannedX = changeView.getText();
            ImageSpan[] imageSpansX = spannedX.getSpans(0, spannedX.length(), ImageSpan.class);
            lastindex = spannedX.getSpanEnd(imageSpansX[(dollarNo / 2)]);
        }
        return lastindex;

    }

    private void openInput(final int lastindex, final LaTexEditView laTexEditView) {
        // 重新获取焦点并设置光标位置
        Handler handler = new Handler();
        // new Handler() binds to the calling thread's Looper, so this runs on that thread 300 ms
        // later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                laTexEditView.setFocusable(true);
                laTexEditView.setFocusableInTouchMode(true);
                laTexEditView.requestFocus();
                try {
                    // setSelection throws for an offset outside the text; the catch then falls
                    // back to 0.
                    laTexEditView.setSelection(lastindex);
                } catch (Exception e) {
                    // 选择失败一般不会-1
                    laTexEditView.setSelection(0);
                }
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(laTexEditView, 0);
            }
        }, 300);
    }

    /**
     * A cursor before the first span inserts at that offset, a cursor exactly at a span's end
     * edits that formula, and a cursor between spans or after the last one inserts just past the
     * matching closing "$". A cursor strictly inside a span opens nothing.
     */
    public void directEditLateX(final LaTexEditView changeview, TextView bianji, final int width) {
        Spanned latexspanned = changeview.getText();
        int length = latexspanned.length();
        final ImageSpan[] imagespans = latexspanned.getSpans(0, length, ImageSpan.class);
        int cursorIndex = changeview.getSelectionStart();
        // editLatex 依赖于点击事件，这里居然会比光标还要快
        beginLatexIndex = cursorIndex;
        // 光标点前后均有
        String wholeText = changeview.getText().toString();
        if (imagespans.length > 0) {
            for (int i = 0; i < imagespans.length; i++) {
                int imageSpanEndX = latexspanned.getSpanEnd(imagespans[i]);
                if (i == 0) {
                    if (imagespans.length <= 1) {
                        // 0-------前面的位置
                        if ((cursorIndex >= 0) && (cursorIndex < latexspanned.getSpanStart(imagespans[i]))) {
                            showKeyboard(changeview, bianji, "", cursorIndex, 2, width);
                            break;
                        }
                        //. 0 方程 0  0--------  正好两段
                        if (cursorIndex > imageSpanEndX) {
                            int dollar = findIndex(wholeText, "$", 2 * (i + 1));
                            // Example: "ab $x$ cd" with the span over [3,6) and the cursor at 8:
                            // the second "$" is at 5, so 5 + 8 - 6 + 1 = 8.
                            showKeyboard(changeview, bianji, "", dollar + cursorIndex - imageSpanEndX + 1, 2, width);
                            break;
                        } else if (cursorIndex == imageSpanEndX) {
                            showKeyboard(changeview, bianji, changeview.getText().toString().split("[$]")[(2 * (i + 1) - 1)], i + 1, 1, width);
                            break;
                        } else {
                            //距离会在下面进行判断的。没超出就不会继续运算的。
                        }
                    } else {
                        // [公式--------第一个位置
                        if ((cursorIndex >= 0) && (cursorIndex < latexspanned.getSpanStart(imagespans[i]))) {
                            showKeyboard(changeview, bianji, "", cursorIndex, 2, width);
                            break;
                        }
                            // [//  ..-----^^----]
                        else if (cursorIndex > imageSpanEndX && cursorIndex < latexspanned.getSpanStart(imagespans[i + 1])) {
                            //0 公式 0 公式
                            int dollar = findIndex(wholeText, "$", 2 * (i + 1));
                            showKeyboard(changeview, bianji, "", dollar + cursorIndex - imageSpanEndX + 1, 2, width);
                            break;
                        }
                        // [--------]--------^^
                        if (cursorIndex == imageSpanEndX) {
                            //- 公式 0 公式 0    0------------
                            showKeyboard(changeview, bianji, changeview.getText().toString().split("[$]")[(2 * (i + 1) - 1)], i + 1, 1, width);
                            break;
                        } else {
                            //距离会在下面进行判断的。没超出就不会继续运算的。
                        }
                    }
                } else {
                    //判断距离上一个 line 前一个末尾
                    int imageSpanStartX;
                    try {
                        // For the last span i + 1 is out of range, and the catch handles a cursor
                        // at or after the last formula.
                        imageSpanStartX = latexspanned.getSpanStart(imagespans[i + 1]);
                    } catch (Exception e) {
                        // [--------]--------^^
                        if (latexspanned.getSpanEnd(imagespans[i]) == cursorIndex) {
                            showKeyboard(changeview, bianji, changeview.getText().toString().split("[$]")[(2 * (i + 1) - 1)], i + 1, 1, width);
                        } else {
                            int dollar = findIndex(wholeText, "$", 2 * (i + 1));
                            showKeyboard(changeview, bianji, "", dollar + cursorIndex - imageSpanEndX + 1, 2, width);
                        }
                        break;
                    }
                    // [--------]
                    if (cursorIndex > imageSpanEndX && cursorIndex < imageSpanStartX) {
                        //方程式   点击的时候是已经删除了$，得加上
                        int dollar = findIndex(wholeText, "$", 2 * (i + 1));
                        showKeyboard(changeview, bianji, "", dollar + cursorIndex - imageSpanEndX + 1, 2, width);
                        break;
                    }
                    // [--------]---------^
                    if (cursorIndex == imageSpanEndX) {
                        showKeyboard(changeview, bianji, changeview.getText().toString().split("[$]")[(2 * (i + 1) - 1)], i + 1, 1, width);
                        break;
                    } else {
                        //距离会在下面进行判断的。
                    }
                }
            }
        } else {
            // With no formulas at all the cursor offset is used directly for insertion.
            showKeyboard(changeview, bianji, "", cursorIndex, 2, width);
        }
    }

    /**
     * Returns the position of the n-th occurrence, counted from 1: "$" with n = 2 in "ab $x$ cd"
     * finds 3 then 5. Assumes at least n occurrences exist.
     */
    private int findIndex(String source, String aim, int n) {
        int index = 0;
        for (int i = 0; i < n; i++) {
            if (i == 0) {
                index = source.indexOf(aim, index);
            } else {
                index = source.indexOf(aim, index + 1);
            }
        }
        return index;
    }
}
