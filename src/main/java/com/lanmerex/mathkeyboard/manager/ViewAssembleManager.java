package com.lanmerex.mathkeyboard.manager;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.lanmerex.mathkeyboard.utils.DisplayUtils;
import com.lanmerex.mathkeyboard.widget.FormulaView;

/**
 * Keeps the cursor of the formula being edited. The formula is a tree of boxes (horizontal
 * LinearLayouts) holding symbols and structures; the cursor is a thin view standing in one box
 * between two children.
 */
public class ViewAssembleManager {
    private static final String BOX = "box";
    private static final ViewAssembleManager instance = new ViewAssembleManager();
    private View cursor;
    private LinearLayout rootBox;

    public static ViewAssembleManager getInstance() {
        return instance;
    }

    /** A new empty box; a tap on it puts the cursor at its end. */
    public static LinearLayout newBox(Context context) {
        final LinearLayout box = new LinearLayout(context);
        box.setTag(BOX);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setMinimumWidth(DisplayUtils.dp2px(context, 14));
        box.setMinimumHeight(DisplayUtils.dp2px(context, 26));
        GradientDrawable outline = new GradientDrawable();
        outline.setStroke(1, 0xFFB0BEC5);
        box.setBackground(outline);
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInstance().moveCursor(box, box.getChildCount());
            }
        });
        return box;
    }

    /** Starts editing in this (outermost) box, with the cursor at its end. */
    public void setRootBox(LinearLayout box) {
        rootBox = box;
        cursor = new View(box.getContext());
        cursor.setBackgroundColor(0xFF1E88E5);
        cursor.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.dp2px(box.getContext(), 2),
                DisplayUtils.dp2px(box.getContext(), 24)));
        moveCursor(box, box.getChildCount());
    }

    public LinearLayout getRootBox() {
        return rootBox;
    }

    public boolean isCursor(View view) {
        return view == cursor;
    }

    /** Puts the cursor in box before its index-th child (the cursor itself not counted). */
    public void moveCursor(LinearLayout box, int index) {
        ViewParent parent = cursor.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(cursor);
        }
        box.addView(cursor, Math.min(Math.max(index, 0), box.getChildCount()));
    }

    public void moveCursorAfter(View child) {
        LinearLayout box = (LinearLayout) child.getParent();
        moveCursor(box, indexWithoutCursor(box, child) + 1);
    }

    private void moveCursorBefore(View child) {
        LinearLayout box = (LinearLayout) child.getParent();
        moveCursor(box, indexWithoutCursor(box, child));
    }

    private int indexWithoutCursor(LinearLayout box, View child) {
        int index = box.indexOfChild(child);
        int at = box.indexOfChild(cursor);
        return at >= 0 && at < index ? index - 1 : index;
    }

    /** Inserts a symbol or structure at the cursor, the cursor then standing after it. */
    void insert(View view) {
        LinearLayout box = (LinearLayout) cursor.getParent();
        box.addView(view, box.indexOfChild(cursor));
    }

    /** Deletes the symbol or structure before the cursor, if any. */
    public void deleteMathFormula() {
        LinearLayout box = (LinearLayout) cursor.getParent();
        int at = box.indexOfChild(cursor);
        if (at > 0) {
            box.removeViewAt(at - 1);
        }
    }

    /** One step left in the box; at its start, out to before the structure holding it. */
    public void moveLeft() {
        LinearLayout box = (LinearLayout) cursor.getParent();
        int at = box.indexOfChild(cursor);
        if (at > 0) {
            moveCursor(box, at - 1);
        } else {
            FormulaView owner = owner(box);
            if (owner != null) moveCursorBefore(owner);
        }
    }

    /** One step right in the box; at its end, out to after the structure holding it. */
    public void moveRight() {
        LinearLayout box = (LinearLayout) cursor.getParent();
        int at = box.indexOfChild(cursor);
        if (at < box.getChildCount() - 1) {
            moveCursor(box, at + 1);
        } else {
            FormulaView owner = owner(box);
            if (owner != null) moveCursorAfter(owner);
        }
    }

    private FormulaView owner(View box) {
        ViewParent p = box.getParent();
        while (p != null && !(p instanceof FormulaView)) {
            p = p.getParent();
        }
        return (FormulaView) p;
    }
}
