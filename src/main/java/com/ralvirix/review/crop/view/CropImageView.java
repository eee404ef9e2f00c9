/*
 * Lets the user pick a rectangle of a bitmap and returns that part as a new bitmap. The frame is
 * kept in bitmap pixels, and onDraw and onTouchEvent convert between view and bitmap coordinates
 * through the image matrix and padding. setImageBitmap resets the frame to the whole bitmap and
 * then reapplies any sections, so the two setters work in either order. moveFrame keeps the frame
 * inside the bitmap and stops a corner drag from moving an edge closer than MIN_SIZE to the
 * opposite edge.
 */
package com.ralvirix.review.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import org.json.JSONArray;

/**
 * An ImageView showing the whole image (fitCenter) with a crop frame on it. Dragging near a corner
 * moves that corner, dragging inside moves the frame. The frame starts on the whole image, or on
 * the section given by setSections ([left, top, right, bottom, width, height] in a width x height
 * space).
 */
public class CropImageView extends AppCompatImageView {

    /**
     * Gap in bitmap pixels that a corner drag keeps between opposite edges.
     */
    private static final float MIN_SIZE = 40f;
    private Bitmap bitmap;
    /** The frame in image pixels. */
    private RectF frame;
    /**
     * Only indexes 0 to 5 are read, and arrays shorter than 6 are ignored.
     */
    private JSONArray sections;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private int dragging = -1; // 0..3 corners (lt, rt, lb, rb), 4 the whole frame
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4f);
        framePaint.setColor(Color.parseColor("#1E88E5"));
        shadePaint.setColor(Color.parseColor("#88000000"));
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        // A new bitmap discards the earlier frame, and a null bitmap clears it so onDraw and
        // onTouchEvent skip the frame entirely.
        frame = bm == null ? null : new RectF(0, 0, bm.getWidth(), bm.getHeight());
        applySections();
        invalidate();
    }

    public void setSections(JSONArray sections) {
        this.sections = sections;
        applySections();
        invalidate();
    }

    /**
     * Scales the section from its width x height space into bitmap pixels; for example
     * [10,20,60,80,100,200] on a 500x400 bitmap gives sx=5, sy=2 and the frame (50,40,300,160).
     * intersect clips r to the bitmap, and the frame is replaced only when the clipped part is
     * over 1 pixel each way; otherwise the current frame stays.
     */
    private void applySections() {
        if (bitmap == null || sections == null || sections.length() < 6) {
            return;
        }
        float w = (float) sections.optDouble(4), h = (float) sections.optDouble(5);
        if (w <= 0 || h <= 0) {
            return;
        }
        float sx = bitmap.getWidth() / w, sy = bitmap.getHeight() / h;
        RectF r = new RectF((float) sections.optDouble(0) * sx, (float) sections.optDouble(1) * sy,
                (float) sections.optDouble(2) * sx, (float) sections.optDouble(3) * sy);
        if (r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) && r.width() > 1 && r.height() > 1) {
            frame = r;
        }
    }

    /** The part of the image inside the frame (the whole image when the frame was never moved). */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        // Rounds to whole pixels and clamps to the bitmap; if less than 1 pixel remains either way
        // the bitmap itself is returned rather than a copy.
        int l = Math.max(0, Math.round(frame.left)), t = Math.max(0, Math.round(frame.top));
        int r = Math.min(bitmap.getWidth(), Math.round(frame.right)), b = Math.min(bitmap.getHeight(), Math.round(frame.bottom));
        if (r - l < 1 || b - t < 1) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, l, t, r - l, b - t);
    }

    /** The frame in view coordinates. */
    private RectF viewFrame() {
        RectF r = new RectF(frame);
        // The image matrix carries the fitCenter scale and offset but not the padding, which is
        // added separately.
        getImageMatrix().mapRect(r);
        r.offset(getPaddingLeft(), getPaddingTop());
        return r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame == null) {
            return;
        }
        RectF r = viewFrame();
        // Four bands shade the areas above, below, left and right of the frame, leaving the framed
        // area clear before the outline is drawn.
        canvas.drawRect(0, 0, getWidth(), r.top, shadePaint);
        canvas.drawRect(0, r.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, shadePaint);
        canvas.drawRect(r.right, r.top, getWidth(), r.bottom, shadePaint);
        canvas.drawRect(r, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (frame == null) {
            return super.onTouchEvent(event);
        }
        // Touch points are mapped back into bitmap pixels so all frame logic works in one
        // coordinate space.
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        float[] p = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
        inverse.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] scale = new float[9];
                getImageMatrix().getValues(scale);
                // The 48 view-pixel grab radius is divided by the horizontal scale to express it
                // in bitmap pixels, so a scale of 0.5 gives 96; a zero scale falls back to 1 so
                // nothing is divided by zero.
                float reach = 48f / (scale[Matrix.MSCALE_X] == 0 ? 1 : scale[Matrix.MSCALE_X]);
                float[][] corners = {{frame.left, frame.top}, {frame.right, frame.top}, {frame.left, frame.bottom}, {frame.right, frame.bottom}};
                dragging = -1;
                // Corners are tested in the order lt, rt, lb, rb and the first one in reach wins;
                // a touch inside the frame but away from the corners drags the whole frame.
                for (int i = 0; i < 4; i++) {
                    if (Math.abs(p[0] - corners[i][0]) < reach && Math.abs(p[1] - corners[i][1]) < reach) {
                        dragging = i;
                        break;
                    }
                }
                if (dragging < 0 && frame.contains(p[0], p[1])) {
                    dragging = 4;
                }
                lastX = p[0];
                lastY = p[1];
                // Returning false for a touch outside the frame and its corners lets the view skip
                // the rest of that gesture.
                return dragging >= 0;
            case MotionEvent.ACTION_MOVE:
                // Each step applies only its distance from the previous point, so clamped movement
                // does not build up.
                float dx = p[0] - lastX, dy = p[1] - lastY;
                lastX = p[0];
                lastY = p[1];
                moveFrame(dx, dy);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = -1;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveFrame(float dx, float dy) {
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        if (dragging == 4) {
            // The offset is clamped so the whole frame stops at the bitmap edges without changing
            // size.
            dx = Math.max(-frame.left, Math.min(dx, w - frame.right));
            dy = Math.max(-frame.top, Math.min(dy, h - frame.bottom));
            frame.offset(dx, dy);
            return;
        }
        // Left corners move the left edge and right corners the right edge, then top and bottom
        // follow; for example left 100, right 130 and dx 20 give left = max(0, min(120, 90)) = 90.
        if (dragging == 0 || dragging == 2) {
            frame.left = Math.max(0, Math.min(frame.left + dx, frame.right - MIN_SIZE));
        } else if (dragging == 1 || dragging == 3) {
            frame.right = Math.min(w, Math.max(frame.right + dx, frame.left + MIN_SIZE));
        }
        if (dragging == 0 || dragging == 1) {
            frame.top = Math.max(0, Math.min(frame.top + dy, frame.bottom - MIN_SIZE));
        } else if (dragging == 2 || dragging == 3) {
            frame.bottom = Math.min(h, Math.max(frame.bottom + dy, frame.top + MIN_SIZE));
        }
    }
}
