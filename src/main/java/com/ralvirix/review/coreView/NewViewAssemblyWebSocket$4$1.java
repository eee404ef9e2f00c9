package com.ralvirix.review.coreView;

import android.view.MotionEvent;
import android.view.View;

/**
 * Consumes every touch on the label dialog so it never reaches the views behind it.
 */
class NewViewAssemblyWebSocket$4$1 implements View.OnTouchListener {
    final NewViewAssemblyWebSocket$4 listener;

    NewViewAssemblyWebSocket$4$1(final NewViewAssemblyWebSocket$4 listener) {
        this.listener = listener;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // 拦截触摸事件，避免穿透到弹窗下方
        return true;
    }
}
