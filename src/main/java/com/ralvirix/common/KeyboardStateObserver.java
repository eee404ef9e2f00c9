/*
 * Detects the soft keyboard by watching the window's visible height on every global layout of the
 * content view. A drop of more than a quarter of the root view height counts as shown, and
 * anything less counts as hidden. The listener is told only when the visible height actually
 * changes.
 */
package com.ralvirix.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 监听软键盘的弹出与收起（根据内容区可见高度变化判断）
 */
public class KeyboardStateObserver {
    private final View mChildOfContent;
    private int usableHeightPrevious;
    private OnKeyboardVisibilityListener listener;

    public static KeyboardStateObserver getKeyboardStateObserver(Activity activity) {
        return new KeyboardStateObserver(activity);
    }

    private KeyboardStateObserver(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Observes the activity's content root, or the content frame itself when it has no child
        // yet.
        mChildOfContent = content.getChildAt(0) != null ? content.getChildAt(0) : content;
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(this::possiblyResizeChildOfContent);
    }

    public void setKeyboardVisibilityListener(OnKeyboardVisibilityListener listener) {
        this.listener = listener;
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom - r.top;
        // Layouts that leave the visible height unchanged report nothing, so repeated layouts do
        // not fire duplicate events.
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // The first measurement only records the baseline, because usableHeightPrevious starts
            // at 0.
            if (listener != null && usableHeightPrevious != 0) {
                // With a root height of 2000 and a visible height of 1200, the difference is 800.
                // That exceeds 500, so the keyboard counts as shown.
                if (heightDifference > usableHeightSansKeyboard / 4) {
                    listener.onKeyboardShow();
                } else {
                    listener.onKeyboardHide();
                }
            }
            usableHeightPrevious = usableHeightNow;
        }
    }

    public interface OnKeyboardVisibilityListener {
        void onKeyboardShow();

        void onKeyboardHide();
    }
}
