/*
 * Draws a guide graph held in a JSON object as a node-and-arrow diagram and lets the user drag
 * nodes, pan the view and pinch-zoom it. Construction decodes each node's base64 LaTeX image and
 * gives every node a style with a radius and a label size. It then lays out the "step" nodes level
 * by level, and the resulting double[] positions and styles are stored inside the JSON itself.
 * onDraw draws the links with arrowheads, then a small triangle, a node bitmap and a scaled label
 * for each positioned node. Touch handling edits those same JSON positions and sizes, tracking
 * gesture state in static StatusInfo fields, and then requests a redraw.
 */
package com.ralvirix.review.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.ralvirix.processviewfragment.graph.StatusInfo;
import com.ralvirix.review.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads all geometry from solveJson on every draw, so any change to a node's "position" or "style"
 * shows on the next invalidate.
 */
public class guideAtlasView extends View {

    /**
     * A single paint shared by the links, arrowheads and triangles: blue, 3px wide, with round
     * joins and caps.
     */
    Paint paint;

    /**
     * Target width used by initPosition to centre each row of nodes horizontally.
     */
    public double width;
    /**
     * Replaced by initPosition with the total laid-out height of all levels, so the value passed
     * to the constructor does not survive initialisation.
     */
    public double height;
    /**
     * Holds a "nodes" array and a "links" array. Nodes gain "style", "image" and (for step nodes)
     * "position" entries during initialisation, and those entries are later mutated by gestures.
     */
    public JSONObject solveJson;
    private View.OnClickListener myListener;
    /**
     * Called on every single-finger press that hits a node; it has no null check, so
     * GuideViewClick must be called before touches arrive.
     */
    private onViewClick mViewClick;
    /**
     * The canvas from the latest onDraw; the draw helpers and the zoom branches use it, so zooming
     * relies on at least one draw having happened first.
     */
    public  Canvas canvas;
    public Bitmap greenNode;
    public Bitmap blueNode;
    /**
     * Decoded LaTeX bitmaps keyed by node id, filled by initCanvas and looked up by id in draws.
     */
    public Map<Integer,Bitmap> latexBitmaps = new HashMap<>();
    /**
     * Running zoom factor: each pinch step adds or subtracts StatusInfo.scaleStep, bounded below
     * by StatusInfo.minScale and above by StatusInfo.maxScale + 2.
     */
    public double multiple = 1;

    /**
     * The fields must be assigned before initCanvas runs, because initCanvas reads solveJson and
     * passes width and height on to the layout.
     */
    public guideAtlasView(Context context, JSONObject json,double width,double height) {
        super(context);
        this.solveJson = json;
        this.width = width;
        this.height = height;
        paint = new Paint();
        paint.setColor(Color.rgb(135,178,249));
        // 设置画笔 “边界处的连接”  样式
        paint.setStrokeJoin(Paint.Join.ROUND);
        // 设置画笔笔刷类型
        paint.setStrokeCap(Paint.Cap.ROUND);
        // 设置画笔宽度
        paint.setStrokeWidth(3);
        //打开抗锯齿
        paint.setAntiAlias(true);
        System.out.println("***********************************");
        System.out.println(width);
        System.out.println("-------------------------------------");
        //初始化画布
        initCanvas();

    }

    /**
     * Size is settled by the default View measurement in super.onMeasure.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize =  MeasureSpec.getSize(heightMeasureSpec);

    }

    /**
     * Scans the iterator linearly and stops at the first match, so the iterator is partly or fully
     * consumed; callers pass a fresh keys() iterator each time.
     */
    public boolean keyscontainsKey(Iterator<String> iterator, String Key){
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.equals(Key)){
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a small equilateral triangle under each positioned node, with its apex touching the
     * bottom of the circle at (x, y+r) and its base r/4 wide. For r = 50, the base sits about
     * 10.8px lower, at y+60.8, and spans x-6.25 to x+6.25, so the label drawn at y+1.25r starts
     * just below it.
     */
    public void drawLATeXImg(){

        try {
            JSONArray nodes = solveJson.getJSONArray("nodes");
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject nodeJson = (JSONObject) nodes.get(i);
                if (keyscontainsKey(nodeJson.keys(), "position")) {
                    // Positions are stored in the node JSON as raw double[] values, which is why
                    // they are read back with a cast rather than as a JSONArray.
                    double[] nodePosition = (double[]) nodeJson.get("position");
                    double radius = nodeJson.getJSONObject("style").getDouble("r");

                    //绘制三角形
                    canvas.drawLine((float) nodePosition[0], (float) (nodePosition[1]+radius), (float) (nodePosition[0]-radius/4/2), (float) (nodePosition[1]+radius+radius/4/2*Math.sqrt(3)), paint);
                    canvas.drawLine((float) (nodePosition[0]-radius/4/2), (float) (nodePosition[1]+radius+radius/4/2*Math.sqrt(3)), (float) (nodePosition[0]+radius/4/2), (float) (nodePosition[1]+radius+radius/4/2*Math.sqrt(3)), paint);
                    canvas.drawLine((float) (nodePosition[0]+radius/4/2), (float) (nodePosition[1]+radius+radius/4/2*Math.sqrt(3)), (float) nodePosition[0], (float) (nodePosition[1]+radius), paint);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draw order matters: the links go first so that the node bitmaps and labels drawn afterwards
     * cover the line ends at the node centres.
     */
    public void draws(){
        drawCanvasLines();
        drawLATeXImg();

        Bitmap newGreenBitmap;
        Bitmap newBlueBitmap;
        try {
            JSONArray nodes = solveJson.getJSONArray("nodes");
            double nodeR = 0;
            if(nodes.length()>0){
                // Only the first node's radius sets the bitmap scale, so every node is drawn at
                // that one size.
                nodeR = ((JSONObject)nodes.get(0)).getJSONObject("style").getDouble("r");
                //缩放
                Matrix scaleMatrix = new Matrix();

                //缩放比例根据节点半径
                float scaleWidth = (float) (nodeR*2 / blueNode.getWidth());
                // Example: with r = 50 and a 200px-wide source bitmap, the scale is 100/200 = 0.5,
                // giving a 100px bitmap that matches the node diameter.
                float scaleHeight = (float) (nodeR*2 / blueNode.getHeight());
                scaleMatrix.postScale(scaleWidth, scaleHeight);
                //创建缩放后的新位图
                newBlueBitmap = Bitmap.createBitmap(blueNode,0,0,
                        blueNode.getWidth(), blueNode.getHeight(), scaleMatrix, true);
                newGreenBitmap = Bitmap.createBitmap(greenNode,0,0,
                        greenNode.getWidth(), greenNode.getHeight(), scaleMatrix, true);
            } else {
                // With no nodes the loop below never runs, so the unscaled bitmaps are never
                // actually drawn.
                newBlueBitmap = blueNode;
                newGreenBitmap = greenNode;
            }

            // Nodes without a "position" (everything that is not a step node after layout) are
            // skipped entirely.
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject nodeJson = (JSONObject) nodes.get(i);
                if (keyscontainsKey(nodeJson.keys(), "position")) {
                    double[] nodePosition = (double[]) nodeJson.get("position");
                    //图片绘制 (位图, 要绘制的有效区域[从位图中的哪个地方开始画把需要绘制的位图属性丢入], 绘制的对象 , 画笔)
                    Rect rect = new Rect(0, 0, (int)nodeR//位图开始横放
                            * 2, (int)nodeR//位图开始竖放
                            * 2);//最后为位图可以绘制  有效区域的宽高 ,从[0][0]开始到第二个参数为止  绘制有效对图

                    // Centres the diameter-sized square on the node position, e.g. a node at (300,
                    // 50) with r = 50 covers (250, 0) to (350, 100).
                    Rect target = new Rect((int) (nodePosition[0] - nodeR), //在画布的哪里开始横放绘制
                            (int) (nodePosition[1] - nodeR),//在画布的哪里开始竖放绘制
                            (int) (nodePosition[0] - nodeR + 2 * nodeR),//在画布的哪里开始绘制  结束横坐标
                            (int) (nodePosition[1] - nodeR + 2 * nodeR));//在画布的哪里开始绘制 结束的纵坐标
                    if (keyscontainsKey(nodeJson.keys(), "image")) {
                        String style = nodeJson.getString("image");
                        // A node whose image is "yellow" gets no circle bitmap, only its triangle
                        // and label.
                        if ("yellow".equals(style)) {

                        } else if ("green".equals(style)) {
                            canvas.drawBitmap(newGreenBitmap, rect, target, null);
                        } else {
                            canvas.drawBitmap(newBlueBitmap, rect, target, null);
                        }
                    }else {
                        // Nodes without an "image" entry fall back to the blue bitmap.
                        canvas.drawBitmap(newBlueBitmap, rect, target, null);
                    }

                    //绘制LaTeX
                    Bitmap childBitmap = latexBitmaps.get(nodeJson.getInt("id"));
                    // The label is rescaled on every draw from the decoded bitmap to the style
                    // size, which zooming keeps changing.
                    double nodeImgWidth = nodeJson.getJSONObject("style").getDouble("LaTeXImgWidth");
                    double nodeImgHeight = nodeJson.getJSONObject("style").getDouble("LaTeXImgHeight");
                    Matrix scaleImgMatrix = new Matrix();
                    //缩放比例根据LaTeX图片的宽高
                    float scaleImgWidth = (float) (nodeImgWidth / childBitmap.getWidth());
                    float scaleImgHeight = (float) (nodeImgHeight / childBitmap.getHeight());
                    scaleImgMatrix.postScale(scaleImgWidth, scaleImgHeight);
                    //创建缩放后的新位图
                    Bitmap newLatexBitmap = Bitmap.createBitmap(childBitmap, 0, 0,
                            childBitmap.getWidth(), childBitmap.getHeight(), scaleImgMatrix, true);
                    Rect imgRect = new Rect(0, 0, (int)nodeImgWidth//位图开始横放
                            ,(int)nodeImgHeight);//最后为位图可以绘制  有效区域的宽高 ,从[0][0]开始到第二个参数为止  绘制有效对图
                    Rect imgTarget;
                    // Centres the label horizontally under the node, with its top 1.25r below the
                    // centre; judgeBorder tests clicks against this same rectangle.
                    imgTarget = new Rect((int) (nodePosition[0] - nodeImgWidth / 2),//在画布的哪里开始横放绘制
                            (int) (nodePosition[1] + 1.25 * nodeR),//在画布的哪里开始竖放绘制
                            (int) (nodePosition[0] - nodeImgWidth / 2 + nodeImgWidth),//在画布的哪里开始绘制  结束横坐标
                            (int) (nodePosition[1] + 1.25 * nodeR + nodeImgHeight));//在画布的哪里开始绘制 结束的纵坐标

                    canvas.drawBitmap(newLatexBitmap, imgRect, imgTarget, null);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Keeps the canvas so that the draw helpers and the zoom handling in onTouchEvent can use
        // it outside onDraw.
        this.canvas = canvas;

        draws();

    }

    /**
     * For each link, the from and to nodes are found by a linear scan of the nodes by id. If
     * either is not found, the link is skipped, because the placeholder JSONObject has no keys. A
     * JSONException on any link ends drawing for all remaining links, because the catch surrounds
     * the whole loop.
     */
    private void drawCanvasLines() {
        try {
            JSONArray nodes = solveJson.getJSONArray("nodes");
            JSONArray links = solveJson.getJSONArray("links");
            for (int i = 0; i < links.length(); i++) {
                JSONObject linkJson = (JSONObject) links.get(i);
                int from = linkJson.getInt("from");
                int to = linkJson.getInt("to");
                JSONObject fromJson = new JSONObject();
                JSONObject toJson = new JSONObject();
                for (int j = 0; j < nodes.length(); j++) {
                    JSONObject nodeJson = (JSONObject) nodes.get(j);
                    // The else-if means a link whose from and to ids are equal never sets toJson,
                    // so that link is skipped.
                    if (nodeJson.getInt("id") == from) {
                        fromJson = nodeJson;
                    } else if (nodeJson.getInt("id") == to) {
                        toJson = nodeJson;
                    }
                }
                if (!fromJson.keys().hasNext() || !toJson.keys().hasNext()) {
                    continue;
                }
                // Links touching a node whose attribute nodeType is "kg" are not drawn.
                if ("kg".equals(fromJson.getJSONObject("attribute").getString("nodeType")) || "kg".equals(toJson.getJSONObject("attribute").getString("nodeType"))) {
                    continue;
                }
                double[] fromPosition = (double[]) fromJson.get("position");
                double[] toPosition = (double[]) toJson.get("position");
                //绘制线段
                canvas.drawLine((float) fromPosition[0], (float) fromPosition[1], (float) toPosition[0], (float) toPosition[1], paint);
                //绘制箭头
                double f1 = fromPosition[1] - toPosition[1];
                // The angle points from the target back toward the source, so the arrow tip lands
                // on the target circle's edge facing the source.
                double f2 = fromPosition[0] - toPosition[0];
                double angle = (Math.atan2(f1, f2)) * 180 / Math.PI;
                double arrowTheta1 = (angle + 30) * Math.PI / 180;
                double arrowTheta2 = (angle - 30) * Math.PI / 180;
                double distance = 10;
                double X1 = distance * Math.cos(arrowTheta1);
                double Y1 = distance  * Math.sin(arrowTheta1);
                double X2 = distance  * Math.cos(arrowTheta2);
                double Y2 = distance  * Math.sin(arrowTheta2);
                double toR = toJson.getJSONObject("style").getDouble("r");
                // Example: from (0,0) to (100,0) with r = 50 gives an angle of 180°, so the tip is
                // at (50,0). The wings at 210° and 150° end at (41.3,-5) and (41.3,5), so the
                // arrowhead points at the target.
                double P1 = (toPosition[0] + toR * Math.cos(angle * Math.PI / 180));
                double P2 = (toPosition[1] + toR * Math.sin(angle * Math.PI / 180));
                canvas.drawLine((float) (P1 + X1), (float) (P2 + Y1), (float) P1, (float) P2, paint);
                canvas.drawLine((float) (P1 + X2), (float) (P2 + Y2), (float) P1, (float) P2, paint);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A gesture state machine shared through static StatusInfo fields. A single finger either
     * drags the node under it or pans every node. Two fingers alternate between comparing the
     * finger spread with the last recorded pair and applying one fixed zoom step about the canvas
     * centre. Only one- and two-pointer events are handled, and each handled event ends with a
     * redraw.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 事件开始时的状态
        int nowStatus = StatusInfo.nowStatus;
        JSONObject borderNode = null;
        //多点触控数量
        int pCount = event.getPointerCount();
        if(pCount>0&&pCount<3){
            //touch钩子
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if(pCount==1) {
                        // A hit on a node starts a drag and reports the node to the listener; a
                        // miss starts a pan.
                        borderNode = judgeBorder((double) event.getX(), (double) event.getY());
                        if (borderNode != null) {
                            StatusInfo.nowStatus = StatusInfo.DRAG_START;
                            try {
                                StatusInfo.dragTargetId = borderNode.getInt("id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mViewClick.onClick(borderNode);
                        } else {
                            StatusInfo.nowStatus = StatusInfo.MOVE_START;
                        }

                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(pCount==1) {
                        // The first move after a hit switches to DRAG_GING and already moves the
                        // node, so the node follows the finger from the first movement.
                        if (nowStatus == StatusInfo.DRAG_START) {
                            StatusInfo.nowStatus = StatusInfo.DRAG_GING;
                            JSONObject targetJson = findNodeById(StatusInfo.dragTargetId);
                            //改变位置
                            try {
                                double nodePosition[] = {event.getX(), event.getY()};
                                // findNodeById returns null if the id is no longer present, and
                                // put is called on that result directly.
                                targetJson.put("position", nodePosition);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (nowStatus == StatusInfo.MOVE_START) {
                            // The first pan move only records the finger position; panning starts
                            // with the next move, which measures its delta from this point.
                            StatusInfo.nowStatus = StatusInfo.MOVING;
                            StatusInfo.mouseLastPosition[0] = event.getX();
                            StatusInfo.mouseLastPosition[1] = event.getY();
                        } else if (nowStatus == StatusInfo.DRAG_GING) {
                            JSONObject targetJson = findNodeById(StatusInfo.dragTargetId);
                            //改变位置
                            try {
                                double nodePosition[] = {event.getX(), event.getY()};
                                targetJson.put("position", nodePosition);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else if (nowStatus == StatusInfo.MOVING) {
                            //获取画布上的所有图形
                            try {
                                JSONArray nodes = solveJson.getJSONArray("nodes");
                                for (int i = 0; i < nodes.length(); i++) {
                                    JSONObject nodeJson = nodes.getJSONObject(i);
                                    if (keyscontainsKey(nodeJson.keys(), "position")) {
                                        // Every positioned node is shifted by the same finger
                                        // delta since the last move, then the reference point
                                        // advances so that the deltas do not accumulate.
                                        double dx = event.getX() - StatusInfo.mouseLastPosition[0];
                                        double dy = event.getY() - StatusInfo.mouseLastPosition[1];
                                        double nodePosition[] = (double[]) nodeJson.get("position");
                                        nodeJson.put("position", new double[]{nodePosition[0] + dx, nodePosition[1] + dy});
                                    }
                                }
                                StatusInfo.mouseLastPosition[0] = event.getX();
                                StatusInfo.mouseLastPosition[1] = event.getY();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }else{
                        //首次双指
                        if (nowStatus != StatusInfo.IDLE){
                            invalidate();
                            StatusInfo.nowStatus = StatusInfo.SUOFANG_ING;

                        }
                        double scaleStep = StatusInfo.scaleStep;
                        //缩放
                        if(nowStatus == StatusInfo.SUOFANG_ING){
                            double firstD = getDistance(StatusInfo.SUOFANG_firstPosition[0][0],StatusInfo.SUOFANG_firstPosition[0][1],StatusInfo.SUOFANG_firstPosition[1][0],StatusInfo.SUOFANG_firstPosition[1][1]);
                            double nowD = getDistance(event.getX(0),event.getY(0),event.getX(1),event.getY(1));
                            // Fingers farther apart than at the last recorded step mean zoom in
                            // (FANG_START); otherwise zoom out (SUO_START).
                            if(nowD > firstD){
                                StatusInfo.nowStatus = StatusInfo.FANG_START;
                            }else{
                                StatusInfo.nowStatus = StatusInfo.SUO_START;
                            }
                        } else if(nowStatus == StatusInfo.FANG_START){
                                // Each step pushes every position away from the canvas centre by
                                // scaleStep, i.e. p' = c + (p - c)(1 + s). Radii and label sizes
                                // grow by the same factor. Example: s = 0.1, centre x 500, node x
                                // 600, r 50 become x 610 and r 55.
                                if (multiple < StatusInfo.maxScale+2) {
                                    multiple += scaleStep;
                                    try {
                                        //获取画布上的所有图形
                                        JSONArray nodes = solveJson.getJSONArray("nodes");
                                        for (int i = 0; i < nodes.length(); i++) {
                                            JSONObject nodeJson = nodes.getJSONObject(i);
                                            if (keyscontainsKey(nodeJson.keys(), "position")) {
                                                double nodePosition[] = (double[]) nodeJson.get("position");
                                                double dx = nodePosition[0] - (canvas.getWidth() / 2);
                                                double dy = nodePosition[1] - (canvas.getHeight() / 2);
                                                nodeJson.put("position", new double[]{nodePosition[0] + dx * scaleStep, nodePosition[1] + dy * scaleStep});
                                                JSONObject mStyle = nodeJson.getJSONObject("style");
                                                double r = mStyle.getDouble("r");
                                                double LaTeXImgWidth = mStyle.getDouble("LaTeXImgWidth");
                                                double LaTeXImgHeight = mStyle.getDouble("LaTeXImgHeight");
                                                mStyle.put("r",r+r*scaleStep);
                                                mStyle.put("LaTeXImgWidth",LaTeXImgWidth+LaTeXImgWidth*scaleStep);
                                                mStyle.put("LaTeXImgHeight",LaTeXImgHeight+LaTeXImgHeight*scaleStep);
                                            }
                                        }

                                        // Records the current finger pair as the baseline for the
                                        // next direction test.
                                        StatusInfo.SUOFANG_firstPosition[0][0] = event.getX(0);
                                        StatusInfo.SUOFANG_firstPosition[0][1] = event.getY(0);
                                        StatusInfo.SUOFANG_firstPosition[1][0] = event.getX(1);
                                        StatusInfo.SUOFANG_firstPosition[1][1] = event.getY(1);


                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                        }else if(nowStatus == StatusInfo.SUO_START){
                            // The exact inverse of the zoom-in step, p' = (p + c·s)/(1 + s) = c +
                            // (p - c)/(1 + s). Example: x 610 with centre 500 and s = 0.1 returns
                            // to 600, and r 55 returns to 50.
                            if(multiple > StatusInfo.minScale) {
                                multiple -= scaleStep;
                                try {
                                    //获取画布上的所有图形
                                    JSONArray nodes = solveJson.getJSONArray("nodes");
                                    for (int i = 0; i < nodes.length(); i++) {
                                        JSONObject nodeJson = nodes.getJSONObject(i);
                                        if (keyscontainsKey(nodeJson.keys(), "position")) {
                                            double nodePosition[] = (double[]) nodeJson.get("position");
                                            double dx = (nodePosition[0] + canvas.getWidth() * scaleStep / 2) / (1 + scaleStep);
                                            double dy = (nodePosition[1] + canvas.getHeight() * scaleStep / 2) / (1 + scaleStep);
                                            nodeJson.put("position", new double[]{dx, dy});
                                            JSONObject mStyle = nodeJson.getJSONObject("style");
                                            double r = mStyle.getDouble("r");
                                            double LaTeXImgWidth = mStyle.getDouble("LaTeXImgWidth");
                                            double LaTeXImgHeight = mStyle.getDouble("LaTeXImgHeight");
                                            mStyle.put("r", r / (1 + scaleStep));
                                            mStyle.put("LaTeXImgWidth", LaTeXImgWidth / (1 + scaleStep));
                                            mStyle.put("LaTeXImgHeight", LaTeXImgHeight / (1 + scaleStep));
                                        }
                                    }

                                    StatusInfo.SUOFANG_firstPosition[0][0] = event.getX(0);
                                    StatusInfo.SUOFANG_firstPosition[0][1] = event.getY(0);
                                    StatusInfo.SUOFANG_firstPosition[1][0] = event.getX(1);
                                    StatusInfo.SUOFANG_firstPosition[1][1] = event.getY(1);


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Any active status returns to IDLE and clears the drag target, which ends the
                    // current drag, pan or zoom.
                    if (nowStatus == StatusInfo.DRAG_GING || nowStatus == StatusInfo.MOVING || nowStatus == StatusInfo.DRAG_START || nowStatus == StatusInfo.MOVE_START|| nowStatus == StatusInfo.SUO_START || nowStatus == StatusInfo.FANG_START || nowStatus == StatusInfo.SUOFANG_ING) {
                        //更改状态变量
                        StatusInfo.nowStatus = StatusInfo.IDLE;
                        StatusInfo.dragTargetId = 0;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture is reset unconditionally, whatever the current status.
                    StatusInfo.nowStatus = StatusInfo.IDLE;
                    StatusInfo.dragTargetId = 0;
                    break;
            }

            invalidate();
        }

        return false;
    }

    @Override
    public void setOnClickListener(OnClickListener l){
        // Stores the listener in its own field, replacing the base View behaviour of this method.
        myListener = l;
    }

    //	定义点击接口
    public interface onViewClick{
        /**
         * Receives the node JSON hit by a single-finger press.
         */
        void onClick(JSONObject node);
    }

    /**
     * Must be called before any touch, because onTouchEvent calls the registered callback without
     * a null check.
     */
    public void GuideViewClick(onViewClick arg){
        mViewClick = arg;
    }


    /**
     * Returns the first node in array order whose circle or label rectangle contains the point, so
     * overlapping nodes resolve to the earlier one. Returns null on a miss or on a JSON error.
     * Nodes without a position can never be hit.
     */
    public JSONObject judgeBorder(double x, double y){
        try {
            JSONArray nodes = solveJson.getJSONArray("nodes");
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject nodeJson = nodes.getJSONObject(i);
                if (keyscontainsKey(nodeJson.keys(), "position")) {
                    double[] nodePosition = (double[]) nodeJson.get("position");
                    double radius = nodeJson.getJSONObject("style").getDouble("r");
                    double nodeImgWidth = nodeJson.getJSONObject("style").getDouble("LaTeXImgWidth");
                    double nodeImgHeight = nodeJson.getJSONObject("style").getDouble("LaTeXImgHeight");
                    // 点在节点圆内，或在节点下方的LaTeX图片区域内
                    if (Math.sqrt(Math.pow(x-nodePosition[0],2)+Math.pow(y-nodePosition[1],2))<=radius || (x>=nodePosition[0]-nodeImgWidth/2 &&x<=nodePosition[0]+nodeImgWidth/2) && (y>=nodePosition[1]+1.25*radius &&y<=nodePosition[1]+1.25*radius+nodeImgHeight)) {
                        return nodeJson;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Linear search by id; returns null if no node matches or if reading the array fails.
     */
    public JSONObject findNodeById(int id){
        try {
            JSONArray nodes = solveJson.getJSONArray("nodes");
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject nodeJson = nodes.getJSONObject(i);
                if(id==nodeJson.getInt("id")){
                    return nodeJson;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Euclidean distance, used to compare the two-finger spread between pinch steps.
     */
    public double getDistance(double x1,double y1,double x2,double y2){
        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * First tags every node with a bitmap colour: green when attribute reasonType is "conclusion",
     * otherwise blue. Then only nodeType "step" nodes are positioned. They are grouped by
     * attribute level, levels are placed top to bottom in ascending order, and each level forms
     * one horizontal row sorted by attribute order. this.height ends as the total laid-out height.
     */
    public void initPosition(JSONObject solveJson,Double width,Double height){
        try {
            JSONArray refactorJson = new JSONArray();
            JSONArray nodes = solveJson.getJSONArray("nodes");
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject nodeJson = nodes.getJSONObject(i);
                if(("step").equals(nodeJson.getJSONObject("attribute").getString("nodeType"))){
                    refactorJson.put(nodeJson);
                }

                if(keyscontainsKey(nodeJson.getJSONObject("attribute").keys(), "reasonType")) {
                    if(("conclusion").equals(nodeJson.getJSONObject("attribute").getString("reasonType"))){
                        nodeJson.put("image", "green");
                    }else {
                        nodeJson.put("image", "blue");
                    }

                }else {
                    nodeJson.put("image", "blue");
                }
            }

            // The list keeps each distinct level once, in first-seen order, until it is sorted
            // below; the map holds that level's nodes.
            ArrayList<Integer> refactorKeyList = new ArrayList<>();
            Map<Integer,ArrayList<JSONObject>> refactorJsonArray = new HashMap<>();
            for (int i = 0; i < refactorJson.length(); i++) {
                int level = refactorJson.getJSONObject(i).getJSONObject("attribute").getInt("level");
                if(refactorKeyList.indexOf(level)<0) {
                    refactorKeyList.add(level);
                    refactorJsonArray.put(level, new ArrayList<JSONObject>());
                }
            }
            for (int i = 0; i < refactorJson.length(); i++) {
                int level = refactorJson.getJSONObject(i).getJSONObject("attribute").getInt("level");
                // Each level occurs once in the key list, so every node is appended to exactly one
                // bucket.
                for (int j = 0; j < refactorKeyList.size(); j++) {
                    if(level==refactorKeyList.get(j)){
                        ArrayList<JSONObject> Range = refactorJsonArray.get(level);
                        Range.add(refactorJson.getJSONObject(i));
                        refactorJsonArray.put(level, Range);
                    }
                }
            }
            Collections.sort(refactorKeyList);
            for (Integer level : refactorKeyList) {
                ArrayList<JSONObject> Range = refactorJsonArray.get(level);
                //这里只按照order升序排列
                Collections.sort(Range, new Comparator<JSONObject>() {
                    // Sorts ascending by attribute order. If an order is missing, the pair
                    // compares as equal.
                    @Override
                    public int compare(JSONObject arg0, JSONObject arg1) {
                        int ret= 0;
                        try {
                            ret = arg0.getJSONObject("attribute").getInt("order")-arg1.getJSONObject("attribute").getInt("order");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return ret;
                    }
                });

                //排序之后的第level层的集合
                refactorJsonArray.put(level, Range);
            }

            double widthLeft = 0;
            double heightTemp=0;
            double totalHeight = 0;
            for (Integer level : refactorKeyList) {
                ArrayList<JSONObject> range = refactorJsonArray.get(level);
                // Rows may use different radii: each row takes its radius from its first node, and
                // the fallback of 5 applies only to an empty row.
                double nodeR = 5;
                if(range.size()>0) {
                    nodeR = range.get(0).getJSONObject("style").getDouble("r");
                }
                //同层节点宽总长度
                double rangeTotalWidth=0;
                double rangeTotalHeight=0;

                for (int i = 0; i < range.size(); i++) {
                    double nodeImgWidth;
                    double nodeImgHeight;
                    JSONObject refactorNode = range.get(i);
                    nodeImgWidth = refactorNode.getJSONObject("style").getDouble("LaTeXImgWidth");
                    nodeImgHeight = refactorNode.getJSONObject("style").getDouble("LaTeXImgHeight");
                    //统计该层所有点的宽总长度
                    if(nodeR >= nodeImgWidth){
                        rangeTotalWidth = rangeTotalWidth + nodeR;
                    }else{
                        rangeTotalWidth = rangeTotalWidth + nodeImgWidth;
                    }

                    //统计该层的节点的最大高度
                    double rangeHeight = nodeImgHeight+(2*nodeR);
                    if(rangeHeight>rangeTotalHeight){
                        rangeTotalHeight = rangeHeight;
                    }

                }

                //每层之间的Y轴方向额外间距
                double padding = nodeR/4;
                //同层节点之间的X轴方向间距
                double interval = nodeR*2;
                double rangeTotalWidthAndpadding = rangeTotalWidth + (range.size()-1) * interval;
                //X坐标开始位置
                widthLeft = (width-rangeTotalWidthAndpadding)/2;
                if(heightTemp==0){
                    heightTemp=nodeR*1;
                }
                //同层节点位置设置
                if(range.size()==1) {
                    JSONObject refactorNode = range.get(0);
                    // A lone node in its row is centred at width/2, whatever its label width.
                    double[] position = {width/2, heightTemp};
                    refactorNode.put("position", position);
                }else {
                    for (int i = 0; i < range.size(); i++) {
                        double nodeImgWidth;
                        double nodeImgHeight;
                        JSONObject refactorNode = range.get(i);
                        nodeImgWidth = refactorNode.getJSONObject("style").getDouble("LaTeXImgWidth");
                        nodeImgHeight = refactorNode.getJSONObject("style").getDouble("LaTeXImgHeight");

                        if (nodeR >= nodeImgWidth) {

                            widthLeft = widthLeft + nodeR + (i > 0 ? interval : 0);
                            double[] position = {widthLeft, heightTemp};
                            refactorNode.put("position", position);
                            widthLeft = widthLeft + nodeR;

                        } else {
                            // Continuing the example: the first node gets x = 200 + 100 = 300 and
                            // the cursor moves to 400; the second gets x = 400 + 150 + 100 = 650
                            // and the cursor ends at 800.
                            widthLeft = widthLeft + nodeImgWidth / 2 + (i > 0 ? interval : 0);
                            double[] position = {widthLeft, heightTemp};
                            refactorNode.put("position", position);
                            widthLeft = widthLeft + nodeImgWidth / 2;
                        }

                    }
                }

                // Example: r 50 and a tallest label of 40 give a step of 100 + 140 + 12.5, so the
                // first row at y 50 is followed by the next at y 302.5.
                heightTemp = heightTemp + (interval + rangeTotalHeight + padding);
                totalHeight = heightTemp;

            }

            //canvas的高度最大值
            this.height = totalHeight;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println("--------------布局完毕-----------------");
    }

    /**
     * Closes the stream in finally whether or not decoding succeeds; BitmapFactory returns null
     * when the data cannot be decoded.
     */
    private Bitmap decodeRawResource(int id) {
        InputStream in = getResources().openRawResource(id);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run before the first draw: it fills latexBitmaps and replaces every node's "style",
     * both of which draws and judgeBorder read. A JSONException on any node stops the remaining
     * nodes and skips the layout, because both are inside the same try block.
     */
    public void initCanvas(){
        // These two bitmaps are scaled per draw to the node diameter; the green one is used for
        // nodes tagged "green" and the blue one for the rest.
        blueNode = decodeRawResource(R.mipmap.img_zhuangtai1_lan);
        greenNode = decodeRawResource(R.mipmap.img_zhuangtai2_lv);

        try {
            JSONArray nodes = solveJson.getJSONArray("nodes");
            //解码每个节点的LaTeX图片并设置节点样式
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject nodeJson = nodes.getJSONObject(i);
                String latexData = nodeJson.getString("LaTeXImg");
                // Expects a data string with a header before the first comma and the base64
                // payload after it; a string without a comma throws an
                // ArrayIndexOutOfBoundsException, which the JSONException catch does not handle.
                byte[] decodedString = Base64.decode(latexData.split(",")[1], Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                latexBitmaps.put(nodeJson.getInt("id"),decodedByte);
                JSONObject style = new JSONObject();
                style.put("r",50);
                // Labels start at 2.5 times the decoded size, e.g. an 80×20 bitmap becomes 200×50,
                // and every node starts with radius 50.
                style.put("LaTeXImgWidth",(decodedByte.getWidth()*2.5));
                style.put("LaTeXImgHeight",(decodedByte.getHeight()*2.5));
                nodeJson.put("style",style);
            }
            //先做节点的位置布局计算
            initPosition(solveJson,width,height);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
