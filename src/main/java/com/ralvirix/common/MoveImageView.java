/*
 * Full-page image that turns a tap into a topic index. The tap is mapped from view coordinates
 * through the inverse image matrix into image pixels. It is then tested against each topic's
 * sectionloc rectangle, and the first match is reported as {"number": i}.
 */
package com.ralvirix.common;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 整页图片：点击某题的区域（topics[i].sectionloc = [left, top, right, bottom]，图片像素坐标）
 * 时回调 {"number": i}
 */
public class MoveImageView extends ImageView {
    private JSONArray topics = new JSONArray();
    private MoveImageClickListener listener;
    private float downX, downY;

    public MoveImageView(Context context) {
        super(context);
    }

    public MoveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTopics(JSONArray topics) {
        this.topics = topics != null ? topics : new JSONArray();
    }

    public void moveImageClick(MoveImageClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Returning true on down is what makes the view receive the matching up event.
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Only a release within the touch slop of the press counts as a tap, so drags do
                // not select topics.
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    performClick();
                    clickAt(event.getX(), event.getY());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * 把视图坐标换算为图片坐标，找到所在题目
     */
    private void clickAt(float x, float y) {
        if (listener == null || getDrawable() == null) return;
        // Removes padding first, because the image matrix applies inside the padded area.
        float[] point = {x - getPaddingLeft(), y - getPaddingTop()};
        Matrix inverse = new Matrix();
        // If the matrix cannot be inverted, the padded view point is used unchanged.
        if (getImageMatrix().invert(inverse)) {
            // If the matrix scales by 0.5, a tap at (100, 200) maps to image pixel (200, 400).
            inverse.mapPoints(point);
        }
        for (int i = 0; i < topics.length(); i++) {
            try {
                JSONArray loc = topics.getJSONObject(i).getJSONArray("sectionloc");
                // Edges are inclusive, and topics are checked in array order, so overlapping
                // rectangles resolve to the lowest index.
                if (point[0] >= loc.getInt(0) && point[1] >= loc.getInt(1)
                        && point[0] <= loc.getInt(2) && point[1] <= loc.getInt(3)) {
                    JSONObject number = new JSONObject();
                    number.put("number", i);
                    listener.onClick(number);
                    return;
                }
            } catch (JSONException e) {
                // A topic with a missing or malformed sectionloc is skipped, and the search
                // continues.
                e.printStackTrace();
            }
        }
    }

    public interface MoveImageClickListener {
        void onClick(JSONObject position);
    }
}
