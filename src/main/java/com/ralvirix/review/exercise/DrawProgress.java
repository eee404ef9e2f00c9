/*
 * Draws a horizontal step indicator of lenght nodes, spaced 50 px apart from x=40 along a centre
 * line at y=27. Nodes before currentProgress are a white ring around a light-blue dot. The node at
 * currentProgress is the img_jindu bitmap centred on its position. Later nodes are darker blue
 * dots. onDraw stores the canvas before calling draws(), so draws() relies on a canvas that onDraw
 * has already supplied.
 */
package com.ralvirix.review.exercise;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.ralvirix.review.R;

/**
 * 绘制
 */
public class DrawProgress extends View {

    private Context context;
    private Canvas canvas;
    /**
     * Number of nodes; zero or a negative value draws nothing.
     */
    private int lenght;
    private int currentProgress;
    Paint paint;

    public DrawProgress(Context context, int lenght, int currentProgress) {
        super(context);
        this.context = context;

        this.lenght = lenght;
        this.currentProgress = currentProgress;

        this.paint = new Paint();
        paint.setColor(Color.rgb(94, 197, 242));
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.canvas = canvas;
        draws();
    }

    public void draws() {

        Paint paint = new Paint();
        paint.setColor(Color.rgb(255, 255, 255));

        Paint paint2 = new Paint();
        paint2.setColor(Color.rgb(36, 116, 212));

        for (int i = 0; i < this.lenght; i++) {
            //节点之间的线段
            if (i < this.lenght - 1) {
                // Bar i joins nodes i and i+1 and turns light blue only once node i+1 is reached.
                // With lenght 4 and currentProgress 2, bars 0 and 1 are light blue and bar 2 is
                // dark blue; bar 0 spans x 52 to 78 and y 22 to 32.
                if ((i + 1) > this.currentProgress) {
                    canvas.drawRect((0 + i * 50 + 40) + 12, 22, (0 + (i + 1) * 50 + 40) - 12, 32, paint2);
                } else {
                    canvas.drawRect((0 + i * 50 + 40) + 12, 22, (0 + (i + 1) * 50 + 40) - 12, 32, this.paint);
                }
            }

            //湖蓝色当前进度小图标
            if (i == this.currentProgress) {
                // The bitmap is decoded again on every draw.
                Bitmap location = BitmapFactory.decodeResource(getResources(), R.drawable.img_jindu);
                int r = location.getWidth();
                int o = location.getHeight();
                Rect src = new Rect(0, 0, r, o);//创建一个原图刻画区域
                // Centres the bitmap on the node: a 30x30 image at i=2 gets dst from (125,12) to
                // (155,42).
                int sx = 40 + i * 50 - r / 2; //定位
                int sj = 27 - o / 2;
                Rect dst = new Rect(sx, sj, sx + r, sj + o);//创建一个目标刻画区域
                canvas.drawBitmap(location, src, dst, this.paint);  //按刻画区域起始点绘图

            } else {
                // Reached nodes get a radius-13 white disc under a radius-12 light-blue disc,
                // which leaves a one-pixel white ring.
                if (i > this.currentProgress) {
                    //蓝色小圆
                    canvas.drawCircle(40 + i * 50, 27, 12, paint2);
                } else {
                    //白色大圆
                    canvas.drawCircle(40 + i * 50, 27, 13, paint);
                    //湖蓝小圆
                    canvas.drawCircle(40 + i * 50, 27, 12, this.paint);
                }

            }
        }
    }
}
