/*
 * ScrollView that reports reaching the top or bottom to an optional listener on every scroll
 * change. Reports repeat while the view stays at an edge, for example during overscroll or a fling
 * that settles there.
 */
package com.ralvirix.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * 可监听滑动到顶部/底部的ScrollView
 */
public class MscrollView extends ScrollView {
    private ISmartScrollChangedListener mSmartScrollChangedListener;

    public MscrollView(Context context) {
        super(context);
    }

    public MscrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanScrollChangedListener(ISmartScrollChangedListener listener) {
        mSmartScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mSmartScrollChangedListener == null) return;
        // Top takes precedence, so content shorter than the view reports only the top.
        if (getScrollY() == 0) {
            mSmartScrollChangedListener.onScrolledToTop();
        } else {
            View child = getChildAt(0);
            // Bottom means the visible bottom edge reaches the child's measured height. For a 3000
            // px child and a 1000 px view, that happens at scrollY 2000.
            if (child != null && getScrollY() + getHeight() >= child.getMeasuredHeight()) {
                mSmartScrollChangedListener.onScrolledToBottom();
            }
        }
    }

    public interface ISmartScrollChangedListener {
        void onScrolledToBottom();

        void onScrolledToTop();
    }
}
