/*
 * Renders a graph held in a JSON object as a custom Android view, and lets the user drag one node,
 * pan all nodes or pinch to zoom. At construction each node's image text is decoded into a bitmap
 * and each node gets a style with a radius and an image size. The nodes of type "step" are then
 * laid out in centered rows by level and order. Drawing reads positions and styles straight back
 * out of that same JSON, and handled touch events edit them in place and call invalidate, so
 * onDraw repaints from the changed JSON. Gesture state lives in static StatusInfo fields shared
 * across events, and the zoom math uses the canvas captured by the latest onDraw.
 */
package com.ralvirix.processviewfragment.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.motion.utils.Oscillator;

import com.ralvirix.processviewfragment.R;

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
 * Holds the graph JSON as both model and layout store: positions (as double arrays) and styles are
 * written into its node objects and read back on every draw.
 */
public class JtCanvasViewP extends View {
    /**
     * Source node images loaded once in initCanvas; draws rescales them to the node diameter on
     * every pass and leaves these originals unchanged.
     */
    public Bitmap blueNode;
    public Bitmap greenNode;
    //latex图片转成的Bitmap
    public Map<Integer, Bitmap> latexBitmaps = new HashMap<>();

    /**
     * Zoom level counter, starting at 1 and moved by StatusInfo.scaleStep per applied zoom step;
     * it only bounds zooming, because the scaling itself is applied to node positions and sizes.
     */
    public double multiple = 1;
    /**
     * Set by onDraw each frame; the drawing helpers and the zoom branches of onTouchEvent read
     * this field, so it is null until the first onDraw.
     */
    public Canvas canvas;
    public JSONObject solveJson;
    /**
     * width is the layout width passed to initPosition; height starts as the given screen height
     * and is replaced by the laid-out graph height.
     */
    public double width,height;
    Paint paint;
    /**
     * Linear scan that consumes the iterator, so each call needs a fresh keys() iterator; an empty
     * object yields false.
     */
    public boolean keyscontainsKey(Iterator<String> keys, String key) {
        while (keys.hasNext()) {
            String key_y = keys.next();
            if (key_y.equals(key)) return true;
        }
        return false;
    }
    /**
     * Draws a small equilateral triangle of side R/4 under each positioned node, with its apex on
     * the bottom of the circle; e.g. R = 25 at (x, y) puts the apex at (x, y+25) and the base
     * corners at x ± 3.125, y + 25 + 5.41.
     */
    public void drawLATeXImg(){
        try{
            JSONArray jsonNodes = solveJson.getJSONArray("nodes");
            for(int i = 0;i<jsonNodes.length();i++){
                JSONObject node = (JSONObject)jsonNodes.get(i);
                Iterator<String> itr=node.keys() ;
                if(keyscontainsKey(itr,"position")){
                    double[] position = (double[]) node.get("position");
                    double R = node.getJSONObject("style").getDouble("r");
                    canvas.drawLine((float)(position[0]),(float)(position[1]+R),(float)(position[0] - R/4/2),(float)(position[1]+R + Math.sqrt(3) * (R/4/2)),paint);
                    canvas.drawLine((float)(position[0] - R/4/2),(float)(position[1]+R + Math.sqrt(3) * (R/4/2)), (float)(position[0]+R/4/2),(float)(position[1]+R + Math.sqrt(3) * (R/4/2)),paint);
                    canvas.drawLine((float)(position[0] + R/4/2),(float)(position[1]+R + Math.sqrt(3) * (R/4/2)), (float)(position[0]),(float)(position[1]+R) ,paint);

                }
            }

        }catch (JSONException e){
            // The try spans the whole loop, so one node without a style or r stops the triangles
            // for all nodes after it.
            e.printStackTrace();
        }
    }
    /**
     * Paints in layers: edges and arrowheads first, then the triangles, then node images over
     * them, then each node's image below its circle; only nodes with a position are drawn.
     */
    public void draws(){
        drawCanvasLines();
        drawLATeXImg();
        try {

            JSONArray jsonNodes = solveJson.getJSONArray("nodes");
            Bitmap blueReal=null;
            Bitmap greenReal=null;
            //图像缩放,如果有节点才去处理缩放，否则在下面的循环中也不会进行使用
            double r=0;
            if(jsonNodes.length()>0){
                // One radius, from the first node in the array, sizes the node bitmap used for
                // every node.
                r = ((JSONObject)jsonNodes.get(0)).getJSONObject("style").getDouble("r");
                // 两种节点图都按蓝色节点图的尺寸缩放
                Matrix matrixBlue= new Matrix();
                // The scale maps the source to a 2r square; e.g. r = 25 and a 100-pixel source
                // give 0.5, a 50 by 50 result.
                matrixBlue.postScale((float) (r*2/blueNode.getWidth()),(float) (r*2/blueNode.getHeight()));
                blueReal = Bitmap.createBitmap(blueNode,0,0,blueNode.getWidth(),blueNode.getHeight(),matrixBlue,true);

                // greenReal reuses the blue matrix, so it comes out 2r square only when the green
                // source has the blue source's size.
                greenReal = Bitmap.createBitmap(greenNode,0,0,greenNode.getWidth(),greenNode.getHeight(),matrixBlue,true);
            }
            else{
                // With no nodes the loop below never runs, so these unscaled originals are not
                // drawn.
                blueReal = blueNode;
                greenReal = greenNode;
            }

            for(int i = 0; i< jsonNodes.length(); i++){
                JSONObject node = (JSONObject)jsonNodes.get(i);
                Iterator<String> itr=node.keys() ;
                // 有了位置的节点才绘制图像，否则无法确定图像的位置
                if(keyscontainsKey(itr,"position")){

                    double[] position = (double[]) node.get("position");
                    // src covers the 2r square of the scaled bitmap and dst centers that square on
                    // the node; e.g. r = 25 at (200, 300) gives dst (175, 275, 225, 325).
                    Rect srcBlue = new Rect(0, 0, (int)r*2, (int)r*2);
                    Rect dstBlue = new Rect((int)(position[0]-r), (int)(position[1]-r), (int)(position[0]- r + (r*2)),(int)(position[1]- r + (r*2)));
                    // "yellow" draws no node image, "green" uses the green bitmap, and any other
                    // value or a missing key uses blue; initPosition writes only green or blue.
                    if(keyscontainsKey(node.keys(),"image"))
                    {
                        String ImageField = node.getString("image");
                        if (!ImageField.equals("yellow")) {
                            if(ImageField.equals("green")){
                                canvas.drawBitmap(greenReal,srcBlue,dstBlue,null);
                            }
                            else {

                                canvas.drawBitmap(blueReal,srcBlue,dstBlue,null);
                            }
                        }
                    }
                    else{
                        canvas.drawBitmap(blueReal,srcBlue,dstBlue,null);
                    }

                    //取出LATeXImg解码后的图片，并且绘图

                    Bitmap latexImgShow = latexBitmaps.get(node.getInt("id"));
                    // The style size is what zoom rescales, while the decoded bitmap keeps its
                    // original size, so it is rescaled to the style size on each draw.
                    double LaTeXImgWidth = node.getJSONObject("style").getDouble("LaTeXImgWidth");
                    double LaTeXImgHeight = node.getJSONObject("style").getDouble("LaTeXImgHeight");
                    Matrix matrixLatexImg= new Matrix();
                    matrixLatexImg.postScale((float) (LaTeXImgWidth/latexImgShow.getWidth()),(float) (LaTeXImgHeight/latexImgShow.getHeight()));
                    Bitmap LatexRealShow = Bitmap.createBitmap(latexImgShow,0,0,latexImgShow.getWidth(),latexImgShow.getHeight(),matrixLatexImg,true);

                    Rect srcLatex = new Rect(0, 0, (int)LaTeXImgWidth, (int)LaTeXImgHeight);
                    // The image is centered under the node with its top 1.25r below the center, a
                    // quarter radius under the circle; e.g. r = 25, width 80 at (200, 300) gives
                    // left 160 and top 331.
                    Rect dstLatex = new Rect((int)(position[0]-LaTeXImgWidth/2), (int)(position[1]+1.25*r), (int)(position[0]-LaTeXImgWidth/2 + (LaTeXImgWidth)),(int)(position[1]+1.25*r + (LaTeXImgHeight)));
                    canvas.drawBitmap(LatexRealShow,srcLatex,dstLatex,null);

                    Log.e(Oscillator.TAG, "drawCanvasLines: 绘制图谱完成");

                }
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // Capture the canvas before draws, since every drawing helper and the zoom math in
        // onTouchEvent use this field.
        this.canvas = canvas;
        draws();
        Log.e(Oscillator.TAG, "drawCanvasLines: "+"draw");
    }
    /**
     * The fields must be set before initCanvas runs, because it reads solveJson and passes width
     * and height to the layout.
     */
    public JtCanvasViewP(Context context,JSONObject json,double scrw,double scrh) {
        super(context);
        solveJson = json;
        width = scrw;
        height = scrh;
        paint = new Paint();
        // One paint, a light blue 3-pixel round stroke, serves for edges, arrowheads and the node
        // triangles.
        paint.setColor(Color.rgb(135, 178, 249));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3f);
        paint.setAntiAlias(true);
        System.out.println("***********************************");
        System.out.println(scrw);
        System.out.println("-------------------------------------");
        // Loads the images, builds each node's style and computes positions, so the view is laid
        // out before its first draw.
        initCanvas();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super records the default measured size; the modes and sizes read below stay in locals
        // and do not change it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //测量的是View的宽高模式
        int widthMode = MeasureSpec.getMode(widthMeasureSpec); //精确、未知
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        //测量的是View的具体宽高尺寸
        int widthSize = MeasureSpec.getSize(widthMeasureSpec); //获取测量的宽的尺寸
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    }

    /**
     * For each link, finds both end nodes by id with a linear scan, draws a line between their
     * centers and a two-stroke arrowhead on the edge of the target circle.
     */
    private void drawCanvasLines(){
        try {
            JSONArray jsonNodes = solveJson.getJSONArray("nodes");
            JSONArray jsonEdges = solveJson.getJSONArray("links");
            for(int i = 0; i< jsonEdges.length(); i++){
                JSONObject edge = (JSONObject)jsonEdges.get(i);
                int edge_begin = edge.getInt("from");
                int edge_end = edge.getInt("to");

                JSONObject node_begin = new JSONObject();
                JSONObject node_end = new JSONObject();
                // Because of the else-if, a link whose from and to are the same id never fills
                // node_end, so it is skipped below.
                for(int idx = 0;idx<jsonNodes.length();idx++){
                    JSONObject node = (JSONObject)jsonNodes.get(idx);
                    if(node.getInt("id")==edge_begin){
                        node_begin = node;
                    }
                    else if(node.getInt("id")==edge_end){
                        node_end = node;
                    }
                }
                // An empty JSONObject has no keys, which marks an id that matched no node.
                if(!node_begin.keys().hasNext()||!node_end.keys().hasNext()) continue;
                // A line is drawn only when neither end node has nodeType "kg".
                if(!"kg".equals(node_begin.getJSONObject("attribute").getString("nodeType"))&&!"kg".equals(node_end.getJSONObject("attribute").getString("nodeType"))){
                    double[] position_begin = (double[]) node_begin.get("position");
                    double[] position_end = (double[]) node_end.get("position");


                    canvas.drawLine((float)position_begin[0],(float)position_begin[1],(float)position_end[0],(float)position_end[1],paint);
                    // theta is the direction from the end node back toward the start, in degrees;
                    // e.g. start (0, 0) and end (100, 0) give 180.
                    double theta = (180 * Math.atan2(position_begin[1]-position_end[1],position_begin[0]-position_end[0]) / Math.PI);
                    // Each arrowhead stroke runs 10 pixels from the tip at theta ± 30 degrees, so
                    // the two strokes open back toward the start node.
                    double RotateAngle1 = ((theta + 30) * Math.PI) / 180;
                    double RotateAngle2 = ((theta - 30) * Math.PI) / 180;
                    double delta = 10;
                    double offsetX1 = delta * Math.cos(RotateAngle1);
                    double offsetY1 = delta * Math.sin(RotateAngle1);
                    double offsetX2 = delta * Math.cos(RotateAngle2);
                    double offsetY2 = delta * Math.sin(RotateAngle2);
                    // 箭头落在终点节点的圆周上
                    double r = node_end.getJSONObject("style").getDouble("r");
                    // The tip lies on the end circle facing the start; continuing the example with
                    // r = 25, the tip is (75, 0) and the strokes end near (66.34, -5) and (66.34,
                    // 5).
                    double startX = (position_end[0] + r * Math.cos(theta * Math.PI / 180));
                    double startY = (position_end[1] + r * Math.sin(theta * Math.PI / 180));
                    // 画箭头
                    canvas.drawLine((float)(startX+offsetX1),(float)(startY+offsetY1),(float)startX,(float)startY,paint);
                    canvas.drawLine((float)(startX+offsetX2),(float)(startY+offsetY2),(float)startX,(float)startY,paint);
                    Log.e(Oscillator.TAG, "drawCanvasLines: 绘制图谱完成");
                }
            }


        }catch (JSONException e){
            // Any JSON error, such as a node without attribute or position, ends drawing for the
            // remaining links.
            e.printStackTrace();
        }
    }

    /**
     * Runs a state machine kept in StatusInfo: one finger on a node drags it, one finger elsewhere
     * pans every node, and two fingers zoom; the state read into s at entry picks the branch for
     * this event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int s = StatusInfo.nowStatus;
        int pointerCount = event.getPointerCount(); // 返回此事件中的指针数（一般就是手指数）
        // More than two pointers are consumed with no state change and no redraw.
        if (pointerCount > 2||pointerCount<=0){
            return true;
        }
        // getAction is compared unmasked, so only plain down, move, up and cancel match; any other
        // action skips the switch and just redraws.
        switch (event.getAction()){
            // 刚触摸时
            case MotionEvent.ACTION_DOWN:
                // 单点的分割
                if(pointerCount==1){
                    // The touched node is remembered by id and looked up again on every move
                    // event.
                    JSONObject pointed = this.judgeBorder(event.getX(),event.getY());
                    if(pointed!=null){
                        StatusInfo.nowStatus = StatusInfo.DRAG_START;
                        try {
                            StatusInfo.dragTargetId = pointed.getInt("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        StatusInfo.nowStatus = StatusInfo.MOVE_START;
                    }
                }else{
                    // Two fingers at down time store both positions as the baseline spread for the
                    // first zoom decision.
                    StatusInfo.nowStatus = StatusInfo.SUOFANG_ING;
                    StatusInfo.SUOFANG_firstPosition[0][0] = event.getX(0);
                    StatusInfo.SUOFANG_firstPosition[0][1] = event.getY(0);
                    StatusInfo.SUOFANG_firstPosition[1][0] = event.getX(1);
                    StatusInfo.SUOFANG_firstPosition[1][1] = event.getY(1);
                }
                break;
            // 移动触摸点时
            case MotionEvent.ACTION_MOVE:
                if(pointerCount == 1){
                    // A drag moves the node center to the finger, not keeping the offset at which
                    // it was touched.
                    if(s == StatusInfo.DRAG_START){
                        StatusInfo.nowStatus = StatusInfo.DRAG_GING;
                        JSONObject pointed = this.findNodeById(StatusInfo.dragTargetId);
                        try {
                            pointed.put("position",new double[]{event.getX(), event.getY()});
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else if(s == StatusInfo.MOVE_START){
                        // The first pan move only records the finger; nodes shift from the next
                        // move on, by the difference to this point.
                        StatusInfo.nowStatus = StatusInfo.MOVING;
                        StatusInfo.mouseLastPosition[0] = event.getX();
                        StatusInfo.mouseLastPosition[1] = event.getY();
                    }else if(s == StatusInfo.DRAG_GING){
                        JSONObject pointed = this.findNodeById(StatusInfo.dragTargetId);
                        try {
                            pointed.put("position",new double[]{event.getX(), event.getY()});
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else if(s == StatusInfo.MOVING){
                        // 移动所有节点
                        try {
                            JSONArray jsonNodes = solveJson.getJSONArray("nodes");
                            for (int i = 0; i < jsonNodes.length(); i++) {
                                JSONObject jsonObject = jsonNodes.getJSONObject(i);
                                Iterator<String> itr=jsonObject.keys() ;
                                // 只处理有位置的节点
                                if(keyscontainsKey(itr,"position")){

                                    // Every positioned node gets the same offset; e.g. last (100,
                                    // 100) and now (110, 95) move each node by (10, -5).
                                    double dist_x = event.getX() - StatusInfo.mouseLastPosition[0];
                                    double dist_y = event.getY() - StatusInfo.mouseLastPosition[1];
                                    double[] position = (double[]) jsonObject.get("position");
                                    jsonObject.put("position",new double[]{position[0] + dist_x, position[1] + dist_y});
                                }
                            }
                            // Updated only after the loop, so every node shifts by the same delta.
                            StatusInfo.mouseLastPosition[0] = event.getX();
                            StatusInfo.mouseLastPosition[1] = event.getY();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    // From any active state except IDLE and the comparing state, a second finger
                    // rearms the comparison with a new baseline. Because s was read at entry, an
                    // event in FANG_START or SUO_START both rearms and applies one step, so
                    // applied steps alternate with comparing events. In IDLE a two-finger move
                    // changes nothing.
                    if(s!= StatusInfo.IDLE && s != StatusInfo.SUOFANG_ING){
                        invalidate();
                        StatusInfo.nowStatus = StatusInfo.SUOFANG_ING;
                        StatusInfo.SUOFANG_firstPosition[0][0] = event.getX(0);
                        StatusInfo.SUOFANG_firstPosition[0][1] = event.getY(0);
                        StatusInfo.SUOFANG_firstPosition[1][0] = event.getX(1);
                        StatusInfo.SUOFANG_firstPosition[1][1] = event.getY(1);
                    }
                    double maxSclae = StatusInfo.maxScale;
                    double minSclae = StatusInfo.minScale;
                    double stepSize = StatusInfo.scaleStep;
                    // 缩放
                    if(s == StatusInfo.SUOFANG_ING){

                        double distance = this.getDistance(StatusInfo.SUOFANG_firstPosition[0][0],StatusInfo.SUOFANG_firstPosition[0][1],StatusInfo.SUOFANG_firstPosition[1][0],StatusInfo.SUOFANG_firstPosition[1][1]);
                        double firstD = this.getDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));

                        // Fingers further apart than the baseline choose enlarging; an equal or
                        // smaller spread chooses shrinking.
                        if(firstD>distance){
                            StatusInfo.nowStatus = StatusInfo.FANG_START;
                        }else{
                            StatusInfo.nowStatus = StatusInfo.SUO_START;
                        }
                    }else if(s == StatusInfo.FANG_START){
                        // Enlarging stops once multiple reaches maxScale + 2, and shrinking stops
                        // once it falls to minScale.
                        if(multiple < maxSclae + 2){
                            multiple += stepSize;
                            // 放大：以画布中点为中心，计算出比例变化后的坐标和尺寸
                            try {
                                JSONArray jsonNodes = solveJson.getJSONArray("nodes");
                                for (int i = 0; i < jsonNodes.length(); i++) {
                                    JSONObject jsonObject = jsonNodes.getJSONObject(i);
                                    Iterator<String> itr=jsonObject.keys() ;
                                    // 只处理有位置的节点
                                    if(keyscontainsKey(itr,"position")){
                                        double[] position = (double[]) jsonObject.get("position");

                                        // Each position moves away from the canvas center by
                                        // stepSize times its offset, and r and the image size grow
                                        // by the factor 1 + stepSize; e.g. stepSize 0.1 on a
                                        // 1000-wide canvas turns x = 700 into 720 and r = 25 into
                                        // 27.5.
                                        double dist_x = position[0] - canvas.getWidth()/2;
                                        double dist_y = position[1] - canvas.getHeight()/2;
                                        jsonObject.put("position",new double[]{position[0] + stepSize * dist_x, position[1] + stepSize * dist_y});
                                        JSONObject styleObject = jsonObject.getJSONObject("style");
                                        double oldR = styleObject.getDouble("r");
                                        double oldLaTeXWidth = styleObject.getDouble("LaTeXImgWidth");
                                        double oldLaTeXHeight = styleObject.getDouble("LaTeXImgHeight");
                                        styleObject.put("r",oldR + oldR * stepSize);
                                        styleObject.put("LaTeXImgWidth",oldLaTeXWidth + oldLaTeXWidth * stepSize);
                                        styleObject.put("LaTeXImgHeight",oldLaTeXHeight + oldLaTeXHeight * stepSize);
                                    }
                                }
                                // The baseline becomes the current spread, so the next comparison
                                // measures the change since this step.
                                StatusInfo.SUOFANG_firstPosition[0][0] = event.getX(0);
                                StatusInfo.SUOFANG_firstPosition[0][1] = event.getY(0);
                                StatusInfo.SUOFANG_firstPosition[1][0] = event.getX(1);
                                StatusInfo.SUOFANG_firstPosition[1][1] = event.getY(1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }else if(s == StatusInfo.SUO_START){
                        if(multiple > minSclae){
                            multiple -= stepSize;
                            // 缩小：以画布中点为中心，计算出比例变化后的坐标和尺寸
                            try {
                                JSONArray jsonNodes = solveJson.getJSONArray("nodes");
                                for (int i = 0; i < jsonNodes.length(); i++) {
                                    JSONObject jsonObject = jsonNodes.getJSONObject(i);
                                    Iterator<String> itr=jsonObject.keys() ;
                                    // 只处理有位置的节点
                                    if(keyscontainsKey(itr,"position")){
                                        double[] oldPos = (double[]) jsonObject.get("position");
                                        // Shrinking divides by 1 + stepSize about the same center,
                                        // undoing one enlarge step: (720 + 1000 · 0.1 / 2) / 1.1 =
                                        // 700, and 27.5 / 1.1 = 25.
                                        double[] newPos = new double[]{(oldPos[0] + canvas.getWidth() * stepSize /2) / (stepSize + 1), (oldPos[1] + canvas.getHeight() * stepSize / 2) / (stepSize + 1)};
                                        jsonObject.put("position",newPos);
                                        JSONObject styleObject = jsonObject.getJSONObject("style");
                                        double oldR = styleObject.getDouble("r");
                                        double oldLaTeXWidth = styleObject.getDouble("LaTeXImgWidth");
                                        double oldLaTeXHeight = styleObject.getDouble("LaTeXImgHeight");
                                        styleObject.put("r",oldR / (stepSize + 1));
                                        styleObject.put("LaTeXImgWidth",oldLaTeXWidth / (stepSize + 1));
                                        styleObject.put("LaTeXImgHeight",oldLaTeXHeight / (stepSize + 1));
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
            // 放开触摸点时
            case MotionEvent.ACTION_UP:
                // Lifting the finger returns every gesture state to IDLE and clears the drag
                // target.
                if(s == StatusInfo.DRAG_GING||s == StatusInfo.MOVING||s == StatusInfo.DRAG_START||s == StatusInfo.MOVE_START||s == StatusInfo.SUO_START||s == StatusInfo.FANG_START||s == StatusInfo.SUOFANG_ING){
                    StatusInfo.nowStatus = StatusInfo.IDLE;
                    StatusInfo.dragTargetId = 0;
                }
                break;
            // 触摸被取消时
            case MotionEvent.ACTION_CANCEL:
                // Cancel resets the state whatever it was.
                StatusInfo.nowStatus = StatusInfo.IDLE;
                StatusInfo.dragTargetId = 0;
                break;
        }
        // 使onDraw()方法重绘
        invalidate();
        // Returning true keeps this view receiving the rest of the gesture's events.
        return true;
    }
    /**
     * Returns the first positioned node in array order whose circle contains the point, border
     * included; e.g. a center at (200, 300) with r = 25 is hit by (215, 320), at distance exactly
     * 25. Returns null when none matches or on a JSON error.
     */
    public JSONObject judgeBorder(double x,double y){
        try {
            JSONArray jsonNodes = solveJson.getJSONArray("nodes");
            // 遍历节点
            for (int i = 0; i < jsonNodes.length(); i++) {
                JSONObject jsonObject = jsonNodes.getJSONObject(i);
                Iterator<String> itr=jsonObject.keys() ;
                // 只判断有位置的节点
                if(keyscontainsKey(itr,"position")){
                    double[] position = (double[]) jsonObject.get("position");
                    double xi = position[0];
                    double yi = position[1];
                    // 核心圆圈的r
                    double ri = jsonObject.getJSONObject("style").getDouble("r");
                    // 计算距离
                    double dis =  Math.sqrt(Math.pow(x-xi,2.0) + Math.pow(y-yi,2.0));
                    if(dis<=ri){
                        return jsonObject;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Linear search returning the first node with that id, or null when none has it.
     */
    public JSONObject findNodeById(int id){
        try {
            JSONArray jsonNodes = solveJson.getJSONArray("nodes");
            // 遍历节点
            for (int i = 0; i < jsonNodes.length(); i++) {
                JSONObject jsonObject = jsonNodes.getJSONObject(i);
                if(id == jsonObject.getInt("id")){
                    return jsonObject;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public double getDistance(double x1,double y1,double x2,double y2){
        return Math.sqrt(Math.pow(x1 -x2, 2.0) + Math.pow(y1 - y2, 2.0));
    }

    // 针对树的初始化布局
    public void initPosition(JSONObject jsonObject, Double defaultWidth, Double defaultHeight){
        // Lays out only nodes of type step, one row per level from top to bottom, with rows sorted
        // by level, nodes within a row sorted by order, and each row centered in defaultWidth. It
        // also tags every node with the image color that draws uses.
        try {
            // 选择核心节点用于呈现
            JSONArray selectedJson = new JSONArray();
            JSONArray jsonNodes = jsonObject.getJSONArray("nodes");
            for (int i = 0; i < jsonNodes.length(); i++) {
                JSONObject jsonObject_y = jsonNodes.getJSONObject(i);
                Log.e("initPosition: ", jsonObject_y.toString());
                if("step".equals(jsonObject_y.getJSONObject("attribute").getString("nodeType"))){
                   selectedJson.put(jsonObject_y);
                }

                // Every node gets an image: green when reasonType is conclusion, blue otherwise,
                // including nodes that have no reasonType.
                if(keyscontainsKey(jsonObject_y.getJSONObject("attribute").keys(),"reasonType")){
                    if("conclusion".equals(jsonObject_y.getJSONObject("attribute").getString("reasonType"))){
                        jsonObject_y.put("image", "green");
                    }else{
                        jsonObject_y.put("image", "blue");
                    }
                }else{
                    jsonObject_y.put("image", "blue");
                }
            }
            ArrayList<Integer> levels = new ArrayList<>();
            Map<Integer,List<JSONObject>> selectedJsonMap = new HashMap<>();
            // Collects distinct levels in first-seen order, each with an empty list, so every
            // level in levels ends up with at least one node.
            for (int i = 0; i < selectedJson.length(); i++) {
                int level = selectedJson.getJSONObject(i).getJSONObject("attribute").getInt("level");
                if(levels.indexOf(level)<0){
                    levels.add(level);
                    selectedJsonMap.put(level,new ArrayList<>());
                }
            }
            for (int i = 0; i < selectedJson.length(); i++) {

                int level = selectedJson.getJSONObject(i).getJSONObject("attribute").getInt("level");
                // Since levels holds each level once, each node is appended exactly once.
                for(int j = 0;j<levels.size();j++){
                    if(level==levels.get(j)){
                        List<JSONObject> levelNodeArr = selectedJsonMap.get(level);
                        levelNodeArr.add(selectedJson.getJSONObject(i));
                        selectedJsonMap.put(level,levelNodeArr);
                    }
                }
            }
            Collections.sort(levels); // 按照从小到大的顺序排序

            // 每组按order排序
            for(Integer level:levels){
                List<JSONObject> levelNodeArr = selectedJsonMap.get(level);
                // Sorts ascending by order; a node without order compares as equal.
                Collections.sort(levelNodeArr, new Comparator<JSONObject> () {
                    @Override
                    public int compare(JSONObject jsonObject1, JSONObject jsonObject2) {
                        int sort1,sort2;
                        try {
                            sort1 = jsonObject1.getJSONObject("attribute").getInt("order");
                            sort2 = jsonObject2.getJSONObject("attribute").getInt("order");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return 0;
                        }
                        return sort1 - sort2;
                    }
                });
                selectedJsonMap.put(level,levelNodeArr);
            }
            double currentH = 0;

            // 从第一层开始，从上到下摆放元素
            for(Integer level:levels){

                List<JSONObject> levelNodeArr = selectedJsonMap.get(level);
                // 找到每层的基础尺寸
                double nodeR = 5;
                if(levelNodeArr.size()>0){
                    // The first node's r is the row's base radius, used for spacing and for the
                    // row height.
                    nodeR = levelNodeArr.get(0).getJSONObject("style").getDouble("r");
                }
                double realW = 0;
                double realH = 0;

                // Each node takes 2·nodeR of row width when its image width is at most nodeR,
                // otherwise the image width; the row height is the tallest image plus 2·nodeR.
                for(int j = 0;j<levelNodeArr.size();j++){
                    double w = levelNodeArr.get(j).getJSONObject("style").getDouble("LaTeXImgWidth");
                    double h = levelNodeArr.get(j).getJSONObject("style").getDouble("LaTeXImgHeight");
                    if(nodeR>=w){
                        realW+=2*nodeR;
                    }else{
                        realW+=w;
                    }
                    if(h + 2 * nodeR > realH){
                        realH = h + 2 * nodeR;
                    }

                }
                // Gaps are 2·nodeR between neighbors and between rows, plus nodeR/4 more after
                // each row.
                double betweenR = nodeR/4;
                double betweenA = 2*nodeR;
                // 计算居中起始点
                double x_shift = (defaultWidth - (realW + betweenA * (levelNodeArr.size() - 1))) / 2 ;
                // Only the first row is pushed down by nodeR, so its circles start inside the top
                // edge.
                if(currentH == 0 ){
                    currentH += 1 * nodeR;
                }
                if(levelNodeArr.size()==1){
                    // A single node is centered directly.
                    levelNodeArr.get(0).put("position",new double[]{defaultWidth / 2,currentH});
                }else{
                    for(int j = 0;j<levelNodeArr.size();j++){
                        double w = levelNodeArr.get(j).getJSONObject("style").getDouble("LaTeXImgWidth");
                        double h = levelNodeArr.get(j).getJSONObject("style").getDouble("LaTeXImgHeight");
                        // Each slot adds the gap (except before the first node), then half the
                        // slot to reach the center, then the other half.
                        if(nodeR>=w){
                            if(j>0){
                                x_shift+=betweenA;
                            }
                            x_shift+=nodeR;
                            levelNodeArr.get(j).put("position",new double[]{x_shift,currentH});
                            x_shift += nodeR;
                        }else{
                            if(j>0){
                                x_shift+=betweenA;
                            }
                            x_shift+=w/2;
                            levelNodeArr.get(j).put("position",new double[]{x_shift,currentH});
                            x_shift += w/2;
                        }

                    }
                }
                // The next row starts below this one; e.g. nodeR 25 and a tallest image of 40 add
                // 50 + 90 + 6.25 = 146.25. The final total becomes the view's height.
                currentH += betweenA + realH + betweenR;
            }
            // 设置图的高度
            this.height = currentH;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println("--------------布局完毕-----------------");
    }
    /**
     * Loads both node images from raw resources. Then, for each node, decodes the base64 text
     * after the first comma of LaTeXImg into a bitmap stored by id, replaces the node's style with
     * r 25 and the bitmap's size, and finally runs the layout.
     */
    public void initCanvas(){
        try (InputStream blueIn = getResources().openRawResource(R.mipmap.img_zhuangtai1_lan);
             InputStream greenIn = getResources().openRawResource(R.mipmap.img_zhuangtai2_lv)) {
            blueNode = BitmapFactory.decodeStream(blueIn);
            greenNode = BitmapFactory.decodeStream(greenIn);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //解码
        try{
            JSONArray jsonNodes = solveJson.getJSONArray("nodes");
            for(int i = 0;i<jsonNodes.length();i++){
                JSONObject node = (JSONObject)jsonNodes.get(i);
                String latexImgStr = node.getString("LaTeXImg");
                // Only the part between the first and second comma is decoded; split drops
                // anything after a second comma.
                byte[] decodeByte = Base64.decode(latexImgStr.split(",")[1],Base64.DEFAULT);
                Bitmap  Bitmap2 = BitmapFactory.decodeByteArray(decodeByte, 0, decodeByte.length);
                latexBitmaps.put(node.getInt("id"),Bitmap2);
                JSONObject styleObject = new JSONObject();
                styleObject.put("r",25);
                styleObject.put("LaTeXImgWidth",(double)Bitmap2.getWidth());
                styleObject.put("LaTeXImgHeight",(double)Bitmap2.getHeight());
                // Any style the node already had is replaced here.
                node.put("style",styleObject);

            }
            // The layout runs after every style exists, because it reads r and the image sizes.
            initPosition(solveJson,width,height);
        }catch (JSONException e){
            // One failing node ends decoding for the remaining nodes and skips the layout.
            e.printStackTrace();
        }

    }
}
