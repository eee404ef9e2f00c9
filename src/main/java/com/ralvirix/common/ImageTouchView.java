/*
 * Image view driven by its own matrix. A new drawable or size change fits the image centered.
 * Pinching zooms around the fingers, limited to between the fitted scale and five times it. A
 * single-finger drag pans. baseScale and currentScale track the zoom so every pinch can be clamped
 * against the fitted size.
 */
package com.ralvirix.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、单指拖动的图片
 */
public class ImageTouchView extends ImageView {
    private static final float MAX_SCALE = 5f;
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    /**
     * The scale at which the whole image fits the view, set by fitCenter.
     */
    private float baseScale = 1f;
    /**
     * The current total scale, kept in step with every postScale on mMatrix.
     */
    private float currentScale = 1f;
    private float lastX, lastY;
    private boolean fitted;

    public ImageTouchView(Context context) {
        this(context, null);
    }

    public ImageTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Clamps the proposed scale to [baseScale, 5*baseScale], then turns the clamped
                // value back into a relative factor. With baseScale 0.5, currentScale 2.4 and
                // factor 1.1, 2.64 clamps to 2.5 and the factor becomes 2.5/2.4 ≈ 1.042.
                float target = Math.max(baseScale, Math.min(baseScale * MAX_SCALE, currentScale * factor));
                factor = target / currentScale;
                currentScale = target;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Clearing the flag forces a refit, which discards any zoom and pan.
        fitted = false;
        fitCenter();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitted = false;
        fitCenter();
    }

    /**
     * 初始时图片居中完整显示
     */
    private void fitCenter() {
        Drawable d = getDrawable();
        // Waits until a drawable, a laid-out size and a positive intrinsic size all exist.
        // onSizeChanged calls it again once the view has dimensions.
        if (fitted || d == null || getWidth() == 0 || getHeight() == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        // For a 1000x800 view and a 2000x1000 image, min(0.5, 0.8) = 0.5. The scaled 1000x500
        // image is shifted by (0, 150) to center it.
        baseScale = Math.min(getWidth() / dw, getHeight() / dh);
        currentScale = baseScale;
        mMatrix.reset();
        mMatrix.postScale(baseScale, baseScale);
        mMatrix.postTranslate((getWidth() - dw * baseScale) / 2, (getHeight() - dh * baseScale) / 2);
        setImageMatrix(mMatrix);
        fitted = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so the pan branch can tell whether a pinch is
        // in progress.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(mMatrix);
                }
                // The last position updates even while pinching, so the drag resumes without a
                // jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When one finger of two lifts, tracking moves to the remaining finger so the next
                // move is measured from it.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(keep);
                lastY = event.getY(keep);
                break;
            case MotionEvent.ACTION_UP:
                performClick();
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
