/*
 * Places one CoordinatorLayout child at a top offset derived from its state and drags it with a
 * ViewDragHelper created on the parent at first layout. setState either jumps the sheet or starts
 * a slide that a Settle runnable advances frame by frame; a released drag snaps to the nearest of
 * three resting tops. Every state change goes through dispatchState, which skips repeats before
 * telling the callback. Before the first layout, setState only records the state.
 */
package com.ralvirix.review.coreView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Bottom drawer for a child of a CoordinatorLayout: it rests collapsed (peek height showing),
 * half expanded (half the parent) or expanded (at the top), and can be dragged between them.
 * Its callback also hands on the sheet's top edge when the state changes.
 */
public class MyBottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    /**
     * DRAGGING and SETTLING are passing states; topFor maps the others to resting tops, with any
     * unknown value treated as collapsed.
     */
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HALF_EXPANDED = 6;

    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(@NonNull View bottomSheet, int newState, int top);

        public abstract void onSlide(@NonNull View bottomSheet, float slideOffset);
    }

    /**
     * Visible height when collapsed, in pixels; setPeekHeight keeps it at 0 or more.
     */
    private int peekHeight;
    private int state = STATE_COLLAPSED;
    private int parentHeight;
    private V sheet;
    private ViewDragHelper dragHelper;
    private BottomSheetCallback callback;

    public MyBottomSheetBehavior() {
    }

    public MyBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The behaviour of a CoordinatorLayout child, set on it if it has none yet. */
    @SuppressWarnings("unchecked")
    public static <V extends View> MyBottomSheetBehavior<V> from(V view) {
        // Throws outside a CoordinatorLayout; a behaviour of any other type is replaced, so
        // repeated calls return the same instance.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) params;
        if (!(lp.getBehavior() instanceof MyBottomSheetBehavior)) {
            lp.setBehavior(new MyBottomSheetBehavior<V>());
        }
        return (MyBottomSheetBehavior<V>) lp.getBehavior();
    }

    public void setPeekHeight(int peekHeight) {
        this.peekHeight = Math.max(0, peekHeight);
        // Only the collapsed top depends on peekHeight, so only then is a new layout needed.
        if (sheet != null && state == STATE_COLLAPSED) {
            sheet.requestLayout();
        }
    }

    public int getState() {
        return state;
    }

    public void setState(int newState) {
        // Only the field changes and no callback runs; the next onLayoutChild places the sheet for
        // this state.
        if (sheet == null || parentHeight == 0) {
            state = newState;
            return;
        }
        int top = topFor(newState);
        // A true result means movement is pending: SETTLING is reported now and Settle reports
        // newState when the slide ends.
        if (dragHelper != null && dragHelper.smoothSlideViewTo(sheet, sheet.getLeft(), top)) {
            dispatchState(STATE_SETTLING, top);
            ViewCompat.postOnAnimation(sheet, new Settle(newState));
        } else {
            // With no pending movement the sheet is shifted straight to the target.
            ViewCompat.offsetTopAndBottom(sheet, top - sheet.getTop());
            dispatchState(newState, top);
        }
    }

    public void setBottomSheetCallback(BottomSheetCallback callback) {
        this.callback = callback;
    }

    /**
     * Tops are measured from the parent's top. With parent 1000, sheet 800 and peek 200: expanded
     * 200, half expanded max(500, 200) = 500, collapsed 800. A sheet taller than the parent
     * expands to 0.
     */
    private int topFor(int s) {
        switch (s) {
            case STATE_EXPANDED:
                return Math.max(0, parentHeight - sheet.getHeight());
            case STATE_HALF_EXPANDED:
                return Math.max(parentHeight / 2, parentHeight - sheet.getHeight());
            default:
                return parentHeight - peekHeight;
        }
    }

    private void dispatchState(int newState, int top) {
        // Repeats are dropped so the callback sees each change once; the state is stored even when
        // no callback is set.
        if (state == newState) {
            return;
        }
        state = newState;
        if (callback != null && sheet != null) {
            callback.onStateChanged(sheet, newState, top);
        }
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
        sheet = child;
        parentHeight = parent.getHeight();
        if (dragHelper == null) {
            dragHelper = ViewDragHelper.create(parent, dragCallback);
        }
        // The parent has already laid the child out; a layout during a drag or settle puts the
        // sheet back at collapsed.
        int s = (state == STATE_DRAGGING || state == STATE_SETTLING) ? STATE_COLLAPSED : state;
        ViewCompat.offsetTopAndBottom(child, topFor(s) - child.getTop());
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent ev) {
        if (dragHelper == null || !child.isShown()) {
            return false;
        }
        // Only touches that land inside the sheet are offered to the drag helper, which decides
        // when they become a drag.
        return parent.isPointInChildBounds(child, (int) ev.getX(), (int) ev.getY()) && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent ev) {
        if (dragHelper == null) {
            return false;
        }
        dragHelper.processTouchEvent(ev);
        return state == STATE_DRAGGING;
    }

    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            return child == sheet;
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            // Only the start of a drag is reported here; onViewReleased reports where it ends.
            if (dragState == ViewDragHelper.STATE_DRAGGING && sheet != null) {
                dispatchState(STATE_DRAGGING, sheet.getTop());
            }
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            if (callback != null) {
                // Progress is 0 at collapsed and 1 at expanded: with tops 800 and 200, top 500
                // gives 300 / 600 = 0.5. A range of at least 1 avoids dividing by zero.
                int collapsed = parentHeight - peekHeight;
                int expanded = topFor(STATE_EXPANDED);
                float range = Math.max(1, collapsed - expanded);
                callback.onSlide(changedView, (collapsed - top) / range);
            }
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            int top = releasedChild.getTop();
            // Velocity is ignored and ties go to the earlier state here: with tops 200, 500 and
            // 800, a release at 350 is 150 from both the first two, so it expands.
            int[] states = {STATE_EXPANDED, STATE_HALF_EXPANDED, STATE_COLLAPSED};
            int target = STATE_COLLAPSED;
            int best = Integer.MAX_VALUE;
            for (int s : states) {
                int d = Math.abs(topFor(s) - top);
                if (d < best) {
                    best = d;
                    target = s;
                }
            }
            if (dragHelper.settleCapturedViewAt(releasedChild.getLeft(), topFor(target))) {
                dispatchState(STATE_SETTLING, top);
                ViewCompat.postOnAnimation(releasedChild, new Settle(target));
            } else {
                dispatchState(target, topFor(target));
            }
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            // Keeps the dragged top between the expanded and collapsed tops.
            return Math.max(topFor(STATE_EXPANDED), Math.min(top, parentHeight - peekHeight));
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            return child.getLeft();
        }

        @Override
        public int getViewVerticalDragRange(@NonNull View child) {
            return parentHeight;
        }
    };

    private class Settle implements Runnable {
        private final int target;

        Settle(int target) {
            this.target = target;
        }

        @Override
        public void run() {
            // Each frame advances the slide once and reposts until it stops, then reports the
            // target with the sheet's final top.
            if (dragHelper != null && dragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(sheet, this);
            } else if (sheet != null) {
                dispatchState(target, sheet.getTop());
            }
        }
    }
}
