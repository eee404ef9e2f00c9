/*
 * Adapter view that lays every adapter item out in one row and scrolls it horizontally. mScrollX
 * is the content offset, kept between 0 and mMaxX. Touch events feed a GestureDetector that drags,
 * flings through a Scroller, or taps an item. Every position change only requests layout. onLayout
 * then applies the Scroller, recomputes mMaxX and places the children, so scrolling is done by
 * re-laying out the children, not by View scrolling.
 */
package com.ralvirix.common.exampleListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 横向列表：子项从左到右排列，可拖动、滑动，点击子项回调OnItemClickListener
 * 每个子项都保留为子View，getChildAt(position)即为该位置的子项
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    /**
     * Starts true so the first measure builds the children. The data observer and setAdapter set
     * it again.
     */
    private boolean mDataChanged = true;
    /**
     * Horizontal offset subtracted from every child's left edge.
     */
    private int mScrollX = 0;
    /**
     * Largest valid offset, recomputed on each layout from the total child width.
     */
    private int mMaxX = 0;
    private final Scroller mScroller;
    private final GestureDetector mGesture;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Both notifications rebuild every child on the next measure or layout.
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Touching down stops a running fling so the finger takes over immediately.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, which advances the content.
                scrollByX((int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated because a leftward fling (negative velocity) must increase
                // mScrollX. The fling is bounded to [0, mMaxX].
                mScroller.fling(mScrollX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
                // Starts the layout-driven animation loop that onLayout continues.
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Rect rect = new Rect();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Hit rects are in this view's coordinates, the same space as the tap.
                    child.getHitRect(rect);
                    if (rect.contains((int) e.getX(), (int) e.getY())) {
                        // The child index equals the adapter position, since every item stays a
                        // child in order.
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Detaching from the old adapter stops its changes from rebuilding this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // A new adapter always starts scrolled to the left edge.
        mScrollX = 0;
        mDataChanged = true;
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        // This list has no selection, so there is no selected view and setSelection does nothing.
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void scrollByX(int dx) {
        // Clamps to [0, mMaxX], so dragging past either end stops at the edge.
        mScrollX = Math.max(0, Math.min(mMaxX, mScrollX + dx));
        requestLayout();
    }

    /**
     * 数据变化后重新生成全部子项
     */
    private void fillChildren() {
        if (!mDataChanged) return;
        mDataChanged = false;
        // All children are discarded and recreated. Views are never recycled, because getView
        // always receives a null convertView.
        removeAllViewsInLayout();
        if (mAdapter == null) return;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View child = mAdapter.getView(i, null, this);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params == null) {
                // Items without params default to their natural width and the full height.
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, params, true);
        }
    }

    private void measureItem(View child, int heightSpec) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // A positive fixed width is exact. WRAP_CONTENT and MATCH_PARENT both leave the width
        // unspecified, so the item takes its natural width.
        int widthSpec = params.width > 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = MeasureSpec.getSize(heightSpec);
        int childHeightSpec;
        // Height rules: a fixed height is exact, an unspecified parent stays unspecified,
        // MATCH_PARENT under an exact parent fills it exactly, and anything else is capped at the
        // available height.
        if (params.height > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        } else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT
                && MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        }
        child.measure(widthSpec, childHeightSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Building children here lets the row measure its real content. This also clears
        // mDataChanged before layout.
        fillChildren();
        // Children get the height left after vertical padding, in the parent's mode, and never
        // less than 0.
        int paddedHeightSpec = MeasureSpec.makeMeasureSpec(
                Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom()),
                MeasureSpec.getMode(heightMeasureSpec));
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureItem(child, paddedHeightSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // The width is always the size offered by the parent, whatever the mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = maxHeight + getPaddingTop() + getPaddingBottom();
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // An exact parent height wins. Otherwise the tallest child plus padding is used, capped
        // under AT_MOST.
        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Data that changed after the last measure is rebuilt here and measured against the final
        // exact height.
        if (mDataChanged) {
            fillChildren();
            int heightSpec = MeasureSpec.makeMeasureSpec(bottom - top - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
            for (int i = 0; i < getChildCount(); i++) {
                measureItem(getChildAt(i), heightSpec);
            }
        }
        // Advances a running fling by one step. Each layout consumes one Scroller position.
        if (mScroller.computeScrollOffset()) {
            mScrollX = mScroller.getCurrX();
        }
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            x += getChildAt(i).getMeasuredWidth();
        }
        // Content that overflows the view sets the scroll range. For five 200 px items with 10 px
        // side padding in a 600 px view: (10+1000+10) - 600 = 420.
        mMaxX = Math.max(0, x + getPaddingRight() - (right - left));
        // Re-clamping keeps the offset valid after items or the view size shrink.
        mScrollX = Math.max(0, Math.min(mMaxX, mScrollX));
        int childLeft = getPaddingLeft() - mScrollX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            // Each item sits at the top padding, placed immediately after the previous one with no
            // gap.
            child.layout(childLeft, getPaddingTop(), childLeft + w, getPaddingTop() + child.getMeasuredHeight());
            childLeft += w;
        }
        if (!mScroller.isFinished()) {
            // Schedules the next fling frame. Layout repeats until the Scroller finishes.
            post(this::requestLayout);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        // The detector sees every event even when a child handles it, so drags starting on an item
        // still scroll.
        handled |= mGesture.onTouchEvent(ev);
        return handled;
    }
}
