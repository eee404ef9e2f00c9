/*
 * Keeps a four-corner outline keyed 0 to 3 and strokes it with a 4-pixel anti-aliased line.
 * getOrderedPoints turns an unordered list of four points into that keyed form, setPoints stores
 * such a map and asks for a redraw, and onDraw draws nothing until isValidShape accepts the map.
 */
package com.ralvirix.review.crop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws the outline of four points (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right).
 */
public class PolygonView extends View {

    private Map<Integer, PointF> points = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PolygonView(Context context) {
        this(context, null);
    }

    public PolygonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(Color.parseColor("#1E88E5"));
    }

    public void setPoints(Map<Integer, PointF> points) {
        // Keeps the caller's map itself, so later changes to it show at the next redraw; the
        // initial empty map makes onDraw skip drawing.
        this.points = points;
        invalidate();
    }

    /** Orders four points: by y the upper two and the lower two, each pair by x. */
    public Map<Integer, PointF> getOrderedPoints(List<PointF> list) {
        Map<Integer, PointF> ordered = new HashMap<>();
        // Any other count gives an empty map, which isValidShape rejects.
        if (list.size() != 4) {
            return ordered;
        }
        PointF[] p = list.toArray(new PointF[0]);
        // Ascending y puts the upper pair first, since screen y grows downward; e.g.
        // (10,5),(90,8),(12,95),(88,90) sort as 5, 8, 90, 95 and give 0=(10,5), 1=(90,8),
        // 2=(12,95), 3=(88,90).
        java.util.Arrays.sort(p, (a, b) -> Float.compare(a.y, b.y));
        // With equal x, <= keeps the point that sorted earlier as the left one.
        ordered.put(0, p[0].x <= p[1].x ? p[0] : p[1]);
        ordered.put(1, p[0].x <= p[1].x ? p[1] : p[0]);
        ordered.put(2, p[2].x <= p[3].x ? p[2] : p[3]);
        ordered.put(3, p[2].x <= p[3].x ? p[3] : p[2]);
        return ordered;
    }

    public boolean isValidShape(Map<Integer, PointF> map) {
        return map != null && map.size() == 4;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isValidShape(points)) {
            return;
        }
        // Walks 0, 1, 3, 2 and back to 0, the perimeter top-left, top-right, bottom-right,
        // bottom-left, so no edge crosses the middle.
        int[] order = {0, 1, 3, 2, 0};
        for (int i = 0; i < 4; i++) {
            PointF a = points.get(order[i]), b = points.get(order[i + 1]);
            canvas.drawLine(a.x, a.y, b.x, b.y, paint);
        }
    }
}
