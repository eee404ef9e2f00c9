/*
 * Draws an ImageView clipped to a circle centred in the view, whose diameter is the view's shorter
 * side, so its image and background appear round.
 */
package com.ralvirix.review.user;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Round avatar: an ImageView whose content and background are clipped to the largest centred circle. */
public class HeadImageView extends ImageView {
    private final Path circle = new Path();

    public HeadImageView(Context context) {
        super(context);
    }

    public HeadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        // The path is rebuilt on each draw so it follows size changes. For a 120×80 view the
        // circle is centred at (60, 40) with radius 40.
        circle.reset();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Saving and restoring around the clip keeps it from affecting anything drawn on this
        // canvas afterwards.
        int save = canvas.save();
        canvas.clipPath(circle);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }
}
