/*
 * Provides a freehand drawing pad on a SurfaceView. Each touch event extends one shared Path.
 * After every event, draw() locks the surface canvas, fills it white and strokes the whole path
 * with a 3 px round-capped black paint. The view registers itself as both surface callback and
 * touch listener while it is constructed, and surfaceCreated triggers the first paint. All strokes
 * live in that single path, so clear() empties it and repaints a blank pad.
 */
package com.ralvirix.review.exercise;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DrawView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

    private SurfaceHolder surfaceHolder;

    private Paint paint = new Paint();

    private Path path = new Path();
    /**
     * draw() appends the same path object on every call, so this list holds repeated references to
     * one Path, not separate strokes.
     */
    private List<Path> listPaths = new ArrayList<Path>();
    private Path deletPath;

    private Context context;

    /**
     * Last accepted touch point, which serves as the control point of the next curve segment.
     */
    private float mX, mY;
    /**
     * Moves shorter than one pixel on both axes are ignored.
     */
    private static final float TOUCH_TOLERANCE = 1;

    public DrawView(Context context) {
        super(context);
        this.context = context;
        initSurfaceView(context);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initSurfaceView(context);
    }

    public DrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initSurfaceView(context);
    }

    void initSurfaceView(Context context) {

        paint.setColor(Color.BLACK);//画笔颜色
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setStrokeJoin(Paint.Join.ROUND);//笔刷图案样式
        paint.setStrokeCap(Paint.Cap.ROUND);//设置笔样式
        paint.setAntiAlias(true);

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        this.setOnTouchListener(this);


    }

    //将内容绘制到画板上
    public void draw() {
        // Only valid while the surface exists; lockCanvas returns null otherwise, and the next
        // line would then throw.
        Canvas canvas = surfaceHolder.lockCanvas();//锁定画布
        // Filling white and then redrawing the full path keeps earlier strokes visible, because
        // the path accumulates every stroke.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);//绘画
        listPaths.add(path);

        surfaceHolder.unlockCanvasAndPost(canvas);//解除锁定并显示
    }

    // Paints the pad into a canvas that is not the surface, e.g. a bitmap of the drawing.
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
    }

    /**
     * Resetting the shared path drops every stroke at once before the blank repaint.
     */
    public void clear() {
        path.reset();
        draw();
    }

    private void touch_start(float x, float y) {
        path.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves towards the midpoint, with the previous point as control: moving from (10,10)
            // to (20,14) ends the segment at (15,12).
            path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;//再次将要画线的起点放在上一次线的终点
        }
    }

    //画板创建时候进行绘图
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Paints the white pad as soon as the surface can be locked.
        draw();
    }

    //触摸事件
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                path.moveTo(x, y);
                draw();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                draw();
                break;
            // On lift, a straight line to the final point covers the gap left by the midpoint
            // curves.
            case MotionEvent.ACTION_UP:
                //将手指滑动的位置也进行描绘
                path.lineTo(x, y);
                draw();
                break;
        }
        // Consuming every event, DOWN included, keeps the MOVE and UP events of the gesture
        // arriving here.
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }
}
