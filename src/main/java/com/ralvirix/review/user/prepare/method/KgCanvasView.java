/*
 * Draws a knowledge graph, held as a JSON object, on a custom View, and handles taps and
 * horizontal paging. The constructor sets the link paint and calls initCanvas, which decodes the
 * circle bitmaps, gives every node a style radius, moves the level-1 node within the nodes array
 * and calls initPosition. initPosition groups nodes by level and places them through paiCenterNode
 * and paiZiNodes, which write a double[] "position" into node objects. onDraw keeps the canvas and
 * calls draws, which paints links first, then node bitmaps, labels, mastery boxes and selection
 * markers. Node objects are changed in place ("style", "position", "selected", level), and the
 * sign flag controls how the first selection is chosen.
 */
package com.ralvirix.review.user.prepare.method;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ralvirix.processviewfragment.graph.StatusInfo;
import com.ralvirix.review.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 思维导图绘制组件
 * 负责：
 * 1、知识图谱初始化 布局
 * 2、图谱绘制线条以及图谱节点
 * 3、图谱的点击事件
 * 4、翻页
 */

public class KgCanvasView extends View {
    /**
     * Expected to hold a "nodes" array whose entries have "id", "name" and "attribute" (with
     * "level" and optionally "averMastery" and "ruleUri"), plus optional "links" (with "from"/"to"
     * ids) and "superiorUri"; layout writes its results back into these node objects.
     */
    public  JSONObject  kgJson;
    /**
     * Set by initCanvas to the last node with level 1 in array order, or left null if no node has
     * level 1.
     */
    public  JSONObject  centerNode;//定义中心节点
    public  Context     context;
    Paint               paint;
    public  double      multiple = 1.0;//放大倍数
    /**
     * Layout uses the width given to the constructor, not the measured width: group spacing, child
     * ring radius (width/3), label wrap width and page size all derive from it.
     */
    public  double      width;//控件的宽
    public  double      height;//控件的高
    private View.OnClickListener   myListener;//点击事件
    private onViewClick mViewClick;//点击事件
    /**
     * Assigned in onDraw, so draws and its helpers may run only while a draw pass is in progress.
     */
    public Canvas      canvas;//画板
    /** 图片 **/
    public Bitmap      kgImg;//整张思维导图的图片
    public Bitmap      JieImg;//节点的图片
    public Bitmap      blueImg; //蓝色节点
    public Bitmap      greenImg; //绿色节点
    public Bitmap      pinkImg; //粉色节点
    public Bitmap      grayImg; //灰色节点
    public Bitmap      selectedImg;//选中的图片

    /**
     * paiCenterNode sets both ends when a placed group has more than one node; draws then links
     * them with a thick horizontal line at height/2.
     */
    public  JSONObject studyLineStartNode=null;//学习路线选中的开始节点
    public  JSONObject studyLineEndNode=null;//学习路线选中的结束节点
    public  JSONObject clickNode;//选中的节点
    /**
     * Pages are counted from 1; paiCenterNode sets pagenumbers from the x of the last node it
     * placed.
     */
    public  int        nowPage=1;//当前页码
    public  int        pagenumbers;//页数
    /**
     * Set to the x of the first and last group node at layout time, then refreshed to the floored
     * x on each draw pass, so they follow page shifts.
     */
    public  double     studyLineStartNodePosition0 = 0;
    public  double     studyLineEndNodePosition0 = 0;

    /**
     * Stays true until the first addSelectedStatus call; while true, draws re-derives the initial
     * selection on every frame.
     */
    Boolean sign = true;
    private String TAG = "KgCanvasView";

    /**
     * 画布初始化
     * @param context
     * @param kgJson
     */
    public KgCanvasView(Context context, JSONObject kgJson,double width,double height) {
        super(context);
        this.context  = context;
        this.kgJson   = kgJson;
        this.width    = width;
        this.height   = height;
        // This paint draws the links and the study line; draws changes its colour and width for
        // the study line and then sets them back to these values.
        paint         = new Paint();
        paint.setColor(Color.rgb(135, 178,249));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3f);
        paint.setAntiAlias(true);
        // Must run after kgJson, width and height are assigned, because layout reads all three.
        initCanvas();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size comes from the default View measurement; node geometry uses the
        // constructor's width and height instead.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        int modeH = MeasureSpec.getMode(heightMeasureSpec);
        int sizeW = MeasureSpec.getSize(widthMeasureSpec);
        int sizeH = MeasureSpec.getSize(heightMeasureSpec);


    }

    /**
     * 判断键集合中是否包含指定的键
     * @param keySet
     * @param key
     * @return
     */
    public boolean keyscontainsKey(Iterator<String> keySet, String key){
        // Consumes the iterator passed in, so callers pass a fresh keys() each time; an empty
        // iterator gives false.
        boolean isContain = false;
        Iterator<String> it = keySet;
        while(it.hasNext()){
            ///循环判断
            if(it.next().equals(key)){
                isContain = true;
                break;
            }
        }
        return  isContain;
    }

    /**
     * 画布所有操作
     */
    public void draws(){

            //绘制线条
            drawCanvasLines();
        // Links were drawn just before this, so node bitmaps drawn below sit on top of the line
        // ends.
        try {
            //学习路线加载
            if(studyLineStartNode != null && (keyscontainsKey(studyLineStartNode.keys(),"position"))){
                // The study line is drawn before any node so the circles cover its ends; the paint
                // is restored afterwards because the next frame's links reuse it.
                paint.setColor(Color.rgb(130,151,241));
                paint.setStrokeWidth(12f);
                double[] statrPosition = (double[])  studyLineStartNode.get("position");
                double[] endPosition   = (double[])  studyLineEndNode.get("position");
                studyLineStartNodePosition0 = Math.floor(statrPosition[0]);
                studyLineEndNodePosition0 = Math.floor(endPosition[0]);
                canvas.drawLine((float) statrPosition[0], (float) height/2, (float) endPosition[0], (float) height/2, paint);
                paint.setColor(Color.rgb(135, 178,249));
                paint.setStrokeWidth(3f);
            }
            JSONArray kgNodesArray = kgJson.getJSONArray("nodes");
            // A missing "superiorUri" leaves it empty, which switches the initial selection to the
            // last node in the array.
            String superiorUri = "";
            if(kgJson.has("superiorUri")){
                superiorUri = kgJson.getString("superiorUri");
            }
            for (int i = 0; i < kgNodesArray.length(); i++) {
                    JSONObject node = kgNodesArray.getJSONObject(i);
                    // While sign is true, nodes whose attribute.ruleUri equals superiorUri are
                    // marked selected, or, with no superiorUri, the last array node is. The mark
                    // stays in the JSON, so it outlasts the frame.
                    if(!"".equals(superiorUri) && sign){
                            if(node.has("attribute")){
                                JSONObject attribute = node.getJSONObject("attribute");
                                if(attribute.has("ruleUri") && superiorUri.equals(attribute.getString("ruleUri"))){
                                    node.put("selected",true);
                                }
                            }
                    }else {
                        if(i==kgNodesArray.length()-1 && sign){
                            node.put("selected",true);
                        }
                    }

                // Nodes that layout did not place have no "position" and are skipped.
                if(keyscontainsKey(node.keys(),"position")){

                    // A node without "attribute" throws here, which ends the whole draw pass in
                    // the catch at the bottom.
                    int level = node.getJSONObject("attribute").getInt("level");
                    Matrix matrix = new Matrix();//1.首先创建一个Matrix对象
                    Bitmap bitmap = null;
                    double[] position = (double[]) node.get("position");
                    String label = node.getString("name");

                    Rect dst2  = null;
                    // The target square is 80 px wide and centred on the node, e.g. a node at
                    // (300,400) fills (260,360)–(340,440).
                    Rect dst   = new Rect((int) (position[0] - 40), (int) (position[1] - 40), (int) (position[0] + 40), (int) (position[1] + 40));
                    // Parsing example: "73.5%" gives 73.5; "-2" gives the sentinel -1; any other
                    // string without "%" keeps 0.
                    String mastery = "0%";//掌握度
                    float  masteryInt = 0f;//掌握度浮点类型
                    Boolean isKg = false;
                    if(node.has("attribute")){
                        JSONObject attribute = node.getJSONObject("attribute");
                        if(attribute.has("averMastery")){
                            mastery = attribute.getString("averMastery");
                            isKg =true;
                        }
                    }else {
                        Log.e(TAG, "缺少attribute字段!");
                    }

                    if(mastery.contains("%")){
                        masteryInt = Float.parseFloat(mastery.replace("%",""));
                    }else {
                        if("-2".equals(mastery)){
                            masteryInt = -1;
                        }
                    }

                    // Colour bands: -1 is gray, up to 60 (including the default 0) is pink, up to
                    // 85 is green, up to 100 is blue, e.g. 72 → green, 90 → blue. Nodes without
                    // averMastery are drawn blue.
                    if(isKg){
                        if(masteryInt==-1){
                            bitmap = grayImg;
                        }else if(masteryInt<=60){
                            bitmap = pinkImg;
                        }else if(masteryInt<=85){
                            bitmap = greenImg;
                        }else if(masteryInt<=100){
                            bitmap = blueImg;
                        }
                    }else{
                        bitmap = blueImg;
                    }

                    //知识点背景图
                    if(level==1){
                         dst2  = new Rect(0, 0, 40*2, 40*2);
                         matrix.postScale((float) (80.0/bitmap.getWidth()), (float) 80.0/bitmap.getHeight());
                        bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        canvas.drawBitmap(bitmap,dst2,dst,null);

                    }else {
                        dst2  = new Rect(0, 0, 40, 40);
                        matrix.postScale((float) (40.0/bitmap.getWidth()), (float) 40.0/bitmap.getHeight());
                        bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        canvas.drawBitmap(bitmap,dst2,dst,null);
                    }

                    //绘制名字
                    drawCanvasText(position,label,masteryInt,kgNodesArray.length(),isKg);

                    //选中标记
                    Matrix matrix2 = new Matrix();
                    // The marker is scaled to 80×80 and drawn with its top-left at (x−45, y−120),
                    // centred 5 px left of the node and 80 px above it, over the label box.
                    if(keyscontainsKey(node.keys(),"selected") && (Boolean) node.getBoolean("selected")){
                        matrix2.postScale((float) (80.0/selectedImg.getWidth()), (float) 80.0/selectedImg.getHeight());
                        bitmap = selectedImg;
                        bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(), bitmap.getHeight(), matrix2, true);
                        canvas.drawBitmap(bitmap,(float)(position[0]-bitmap.getWidth()/2-5),(float)(position[1]-80-bitmap.getHeight()/2),null);

                    }

                }
            }
        } catch (JSONException e) {
            // Any JSON error stops drawing of the remaining nodes for this frame.
            e.printStackTrace();
        }

    }

    //判断文字长度 超出长度换行
    private  void drawCanvasText(double[] position, String label, float masteryInt, int numbers,Boolean isKgNode ) {

        // Draws a rounded label box above the node with the wrapped name inside, and for nodes
        // with mastery data an outlined percentage box below the node.
        Paint p2 = new Paint();
        p2.setAntiAlias(true);// 设置画笔的锯齿效果
        p2.setColor(Color.BLACK);

        p2.setTextSize(24f);
        p2.setTextAlign(Paint.Align.CENTER);

        String str = label;
        // Only the first line of a multi-line name is drawn.
        if(str.contains("\n")){
            str = str.split("\n")[0];
        }
        float txtWith=p2.measureText(str);

        float  textWith = (float) position[0];//节点的x坐标
        float  textHeight = (float) position[1];//节点的y坐标

        // The wrap width shares the view width among all nodes plus one, e.g. width 1080 with 8
        // nodes gives 120 px.
        int maxWidth = (int) (width/(numbers+1));
        Rect bounds = new Rect();
        p2.getTextBounds(str, 0, str.length(), bounds);
        int textWidth = bounds.width()+10;
        int textHight=bounds.height();
        int hight = textHight;
        /**判断字体长度**/
        if(textWidth > maxWidth){
            int width2 = maxWidth;
            while (width2<textWidth){
                width2=width2+maxWidth;
                textHight=textHight+hight;
            }
            textWidth = maxWidth;
        }

        //大框
        p2.setColor(getResources().getColor(R.color.atlas_blue));
        // The box is textWidth+30 wide and runs from y−textHight−95 to y−50, so it ends just above
        // the node square, which starts at y−40.
        final RectF rect = new RectF((float)position[0]-textWidth/2-15,(float) (position[1]-textHight-80-15), (float) position[0]+textWidth/2+15,(float)(position[1]-80+30));
        canvas.drawRoundRect(rect, 20, 20, p2);//绘制圆角矩形
        int spacingMult = 1;//间距
        int spacingAdd = 0;

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(getResources().getColor(R.color.textblack3));
        textPaint.setTextSize(24f);
        textPaint.setAntiAlias(true);
        // StaticLayout wraps at the same maxWidth the height estimate used, so the wrapped text
        // fits the box.
        StaticLayout layout = new StaticLayout(str, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, spacingMult,
                spacingAdd, true);//设置换行显示
        // save/restore keeps the translate from shifting anything drawn after the label.
        canvas.save();
        // Puts the text's top-left 15 px inside the box's left edge and 5 px below its top.
        canvas.translate((float) position[0] - textWidth/2,( float) (position[1]-textHight-10-80));
        layout.draw(canvas);
        canvas.restore();
        //进度框
        if (isKgNode){
            p2.setColor(getResources().getColor(R.color.textdeepblue));
            // Nodes with the -1 sentinel get no percentage box.
            if (!(masteryInt == -1)){
                p2.setStyle(Paint.Style.STROKE);
                p2.setColor(getResources().getColor(R.color.bar_blue));
                // The outline spans 200 px centred on x, from 40 to 80 px below the node centre.
                final RectF rect2 = new RectF((float)((float)position[0]-80-20),(float) ((float)position[1]+40), (float) (((float)position[0]+80+20)),(float)((float)position[1]+80));
                canvas.drawRoundRect(rect2, 20, 20, p2);//绘制圆角矩形
                Paint p3 = new Paint();
                p3.setAntiAlias(true);// 设置画笔的锯齿效果
                p3.setTextSize(20f);
                p3.setTextAlign(Paint.Align.CENTER);
                p3.setColor(Color.parseColor("#000000"));
                // The value is printed as a float, e.g. 73 becomes "73.0%", centred at x+70 near
                // the box's right end with baseline y+72.
                canvas.drawText(String.valueOf(masteryInt)+"%",(float) (((float)position[0]+80-10)),(float)((float)position[1]+72),p3);//绘制百分比
            }
        }
        p2.reset();
    }

    @Override
    protected void onDraw(Canvas canvas){
        // Stored so draws and its helpers paint onto the canvas of the current pass.
        this.canvas = canvas;
        draws();
    }

    /**
     * 画连线
     */
    private  void   drawCanvasLines(){
        // For each link, the endpoints are found by a linear scan of the nodes, so the cost grows
        // with links times nodes.
        try {
            JSONArray kgNodesArray = kgJson.getJSONArray("nodes");
            if(keyscontainsKey(kgJson.keys(),"links")){
                JSONArray linkList     = kgJson.getJSONArray("links");
                for (int i = 0; i < linkList.length(); i++) {
                    JSONObject link = (JSONObject) linkList.get(i);
                    int fromId = link.getInt("from");
                    int  toId = link.getInt("to");
                    JSONObject fromNode = new JSONObject();
                    JSONObject toNode   = new JSONObject();
                    for (int j = 0; j < kgNodesArray.length(); j++) {
                        JSONObject kgNode = (JSONObject) kgNodesArray.get(j);
                        // Because of the else-if, a link whose from and to ids are equal only
                        // fills fromNode; toNode stays an empty object with no position and the
                        // link is not drawn. Unknown ids also leave empty objects.
                        if(kgNode.getInt("id")==fromId){fromNode = kgNode;}else if(kgNode.getInt("id")==toId){toNode=kgNode;}
                    }

                    if(keyscontainsKey(fromNode.keys(),"position") && keyscontainsKey(toNode.keys(),"position")){
                        //画连接线
                        double[] fromPosition = (double[]) fromNode.get("position");
                        double[] toPosition  =(double[]) toNode.get("position");


                        canvas.drawLine((float) fromPosition[0], (float) fromPosition[1], (float) toPosition[0], (float) toPosition[1], paint);

                        //画箭头线条
                        double aRadius = toNode.getJSONObject("style").getDouble("r");
                        double y1 = fromPosition[1];
                        double x1 = fromPosition[0];
                        double y2 = toPosition[1];
                        double x2 = toPosition[0];
                        // rad is the angle in degrees of the vector from the target to the source;
                        // the two 10 px barbs lie at ±30° from it.
                        double rad = Math.atan2(y1 - y2, x1 - x2) * (180.0 / Math.PI);//倾斜角度

                        double deviationAngle = 30;//偏移角度
                        double arrowhead1 = (rad +  deviationAngle) * Math.PI / 180;//箭头左侧线倾斜角度
                        double arrowhead2 = (rad - deviationAngle) * Math.PI / 180;//箭头右侧线倾斜角度
                        double arrowlength = 10;//箭头线长度
                        double arrowHeadX, arrowHeadY, arrowTailX, arrowTailY;

                        arrowHeadY = arrowlength * Math.sin(arrowhead1);
                        arrowHeadX = arrowlength * Math.cos(arrowhead1);
                        arrowTailY = arrowlength * Math.sin(arrowhead2);
                        arrowTailX = arrowlength * Math.cos(arrowhead2);

                        double rad2 = rad * Math.PI / 180;
                        //箭头顶点位于目标节点的边缘
                        double arrowX = toPosition[0]+(aRadius)*(Math.cos(rad2));
                        double arrowY = toPosition[1]+(aRadius)*(Math.sin(rad2));
                        canvas.drawLine((float)(arrowX + arrowHeadX), (float)(arrowY + arrowHeadY),(float) (arrowX), (float)(arrowY), paint);
                        canvas.drawLine((float)(arrowX + arrowTailX), (float)(arrowY + arrowTailY), (float)(arrowX), (float)(arrowY), paint);

                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        }


    /**
     *监听touch事件
     * @param event
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // super dispatch still runs onTouchEvent, but returning false reports the event as
        // unhandled to the parent whatever super returned.
        super.dispatchTouchEvent(event);
        return false;
    }

    /**
     * touch事件监听
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int state = StatusInfo.nowStatus;//当前状态
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A hit selects that node, records it for pageTurn, then calls the plain click
                // listener followed by the node callback.
                JSONObject clickNode = judgeBorder(event.getX(),event.getY());//获取点击节点
                try {
                    if(clickNode != null ){
                        int id =  clickNode.getInt("id");
                        addSelectedStatus(id);//点击事件选中
                        // Kept so pageTurn can reapply this selection after layout runs again.
                        this.clickNode = clickNode;
                        if (myListener != null) myListener.onClick(this);//执行onClick方法
                        if (mViewClick != null) mViewClick.onClick(clickNode);//执行onClick方法
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            }

            case MotionEvent.ACTION_UP: {
                // StatusInfo.nowStatus is shared static state; up and cancel put it back to IDLE.
                StatusInfo.nowStatus = StatusInfo.IDLE;//恢复状态
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                StatusInfo.nowStatus = StatusInfo.IDLE;//恢复状态
                break;
            }

        }
        // A redraw is requested for every touch event so selection changes show at once.
        invalidate();//绘制更新
        return false;
    }

    /**
     * 设置点击监听
     * @param l
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Stores the listener without passing it to View, so it fires from onTouchEvent on
        // ACTION_DOWN over a node, not through the View's normal click handling.
        myListener=l;
    }

    /**
     * 自定义
     * @param listener
     */
    public void kgViewClick(onViewClick listener) {
        mViewClick=listener;
    }

    /**
     * 判断点击位置 是否是在点击点内部
     * @param x
     * @param y
     * @return
     */
    public JSONObject  judgeBorder(double x,double y){
        // Returns the first node in array order whose circle of style radius contains the point,
        // e.g. a tap at (350,400) hits a node at (300,400) with r 75 (distance 50). Returns null
        // on no hit or on a JSON error.
        try {
            JSONArray kgNodesArray = kgJson.getJSONArray("nodes");
            for (int i = 0; i < kgNodesArray.length(); i++) {
                JSONObject node = kgNodesArray.getJSONObject(i);
                if(keyscontainsKey(node.keys(),"position")){
                    double[] position = (double[]) node.get("position");
                    double radius = node.getJSONObject("style").getDouble("r");
                    double distance = this.getDistance(x,y,(double)position[0],(double)position[1]);
                    if(distance <= radius){
                        return node;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 通过id获取node
     * @param id
     * @return
     */
    public JSONObject findNodeById(int id){
        // Returns the first node with a matching id, or null when none matches or "nodes" is
        // missing.
        try {
            JSONArray kgNodesArray = kgJson.getJSONArray("nodes");
            for (int i = 0; i < kgNodesArray.length(); i++) {
                JSONObject node = kgNodesArray.getJSONObject(i);
                if(id == node.getInt("id")){
                return  node;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * 计算两点之间的距离
     * @param fromX
     * @param fromY
     * @param toX
     * @param toY
     * @return
     */
    public double getDistance(double fromX,double fromY,double toX,double toY){

        // Euclidean distance, e.g. (0,0) to (3,4) gives 5.
        return Math.sqrt(Math.pow(fromX-toX,2)+Math.pow(fromY-toY,2));

    }

    /**
     * 布局
     * @param kgJson
     */
    public void  initPosition(JSONObject kgJson){
        // Buckets nodes by level after normalising levels, then places groups with paiCenterNode;
        // that call also places children and sets the study line and page count.
        Map<Integer,List> levelMap= new HashMap<Integer, List>();//各节点数组map统计
        try {
            JSONArray kgNodesArray = kgJson.getJSONArray("nodes");
            List levels    = new ArrayList();//层级

            for (int i = 0; i < kgNodesArray.length(); i++) {
                JSONObject node = kgNodesArray.getJSONObject(i);

                JSONObject attribute = node.getJSONObject("attribute");
                int level = attribute.getInt("level");
                if(levels.indexOf(level)<0){//不存在时,才添加
                    levels.add(level);
                    levelMap.put(level,new ArrayList());
                }
            }
            Collections.sort(levels);//重新排列,升序
            // With more than two distinct levels, every level above 1 is lowered by one and
            // written back into the node, so each later call (pageTurn calls this too) lowers them
            // again. Example: levels [1,2,3] become nodes at 1,1,2 and the list [1,2].
            if(levels.size()>2){//如果层级多于2个，则第一级以外的层级都减1
                for (int i = 0; i < kgNodesArray.length(); i++) {
                    JSONObject node = kgNodesArray.getJSONObject(i);
                    JSONObject attribute = node.getJSONObject("attribute");
                    if(attribute.getInt("level")>1){
                        attribute.put("level",attribute.getInt("level")-1);
                    }
                }
                levels.remove(levels.size()-1);//删除最后一个元素
            }
            // A node whose level is not in the trimmed list joins no bucket and gets no position
            // here.
            for (int i = 0; i < kgNodesArray.length(); i++) {
                JSONObject node = kgNodesArray.getJSONObject(i);
                JSONObject attribute = node.getJSONObject("attribute");
                int level = attribute.getInt("level");
                    for (Object level2:levels) {
                        if(level==((Integer)level2).intValue()){
                            List list = levelMap.get(level2);
                            list.add(node);
                            levelMap.put((Integer)level2,list);
                        }
                    }
            }

            /** 根据层级进行分类后放置元素,定义中心点**/
            int rows = 0;//各层级中最多的节点数
            for (int i = 0; i < levels.size(); i++) {
                if(rows<levelMap.get(levels.get(i)).size()){
                    rows=levelMap.get(levels.get(i)).size();//当前级别有多少节点
                }
            }

            if(levels.size()>0){
                int k = 0;//判断是否已放置只有一个点的集合
                // The first level whose bucket holds exactly one node is placed once; every other
                // iteration places the first level's bucket again, overwriting its positions and
                // page count. Example: bucket sizes [1,5] place the level-1 bucket twice.
                for (int i=0;i<levels.size();i++){
                    if((levelMap.get(levels.get(i))).size() == 1 && k==0){
                        paiCenterNode(levelMap.get(levels.get(i)));
                        k++;
                    }else {
                        paiCenterNode(levelMap.get(levels.get(0)));//第一层级的点
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println("--------------布局完毕-----------------");
    }

    /**
     * 初始化画布
     */
    public  void initCanvas() {
        // openRawResource accepts these drawable ids; decodeRaw returns null if a file cannot be
        // decoded.
        blueImg  = decodeRaw(R.drawable.circle_blue);
        pinkImg  = decodeRaw(R.drawable.circle_pink);
        greenImg = decodeRaw(R.drawable.circle_green);
        selectedImg = decodeRaw(R.drawable.img_xuanzhong);
        grayImg  = decodeRaw(R.drawable.circle_gray);
        try {
            // Every node gets style r 75, and the index of the last level-1 node is recorded for
            // the reordering below.
            JSONArray kgNodesArray = kgJson.getJSONArray("nodes");
            int         id     = 0 ;
            for (int i = 0; i < kgNodesArray.length(); i++) {
                JSONObject node = kgNodesArray.getJSONObject(i);
                JSONObject style = new JSONObject();
                JSONObject attribute=node.getJSONObject("attribute");
                int  level=attribute.getInt("level");
                if(level==1){//判断level
                    centerNode = node;
                    id = i;
                }
                style.put("r",75);
                node.put("style",style);
            }
            // Each node one level below the centre swaps places with the centre, which moves
            // forward step by step. Example: [A(L2), C(L1), B(L2)] becomes [C,A,B], then [A,C,B],
            // then [A,B,C], so the centre ends after the last such node.
            for (int i = 0; i < kgNodesArray.length(); i++) {
                    JSONObject node = kgNodesArray.getJSONObject(i);

                    if(centerNode != null && node.getJSONObject("attribute").getInt("level")-centerNode.getJSONObject("attribute").getInt("level")==1){
                        kgNodesArray.put(id,node);
                        kgNodesArray.put(i,centerNode);
                        id = i;
                    }

            }
            initPosition(kgJson);//布局
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stream is closed in finally whether decoding succeeds or throws.
     */
    private Bitmap decodeRaw(int resId) {
        InputStream in = getResources().openRawResource(resId);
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
     * 根节点放置
     * @param kgNodes
     */
    public void paiCenterNode(List kgNodes){

        // Spacing for nodes with more than three children splits the width into at most two slots,
        // e.g. width 1080 puts them at 270 and 810.
        int     nums = kgNodes.size() >2 ? 2 : kgNodes.size();
        double  diameters = width / nums;//每个元素的间隔
        double  x = 0 ;
        for (int i = 0; i < kgNodes.size(); i++) {
            JSONObject node = (JSONObject)kgNodes.get(i);
            try {
                if(findChildNodes(node).size()>3){
                    if(i==0){
                        x = diameters*0.5;
                    }else {
                        x = x + diameters;
                    }
                    double[] position = new double[2];
                    position[0] = x;
                    position[1] = this.height / 2;
                    node.put("position",position);//初始化node位置
                }else {
                    // Nodes with three or fewer children are spaced by their radius: the first
                    // goes to 2r, or to the centre width/2 if it is the only node, and later ones
                    // add 6r. Example r 75: x = 150, 600, 1050.
                    double r = node.getJSONObject("style").getDouble("r");
                    if(x==0){
                        //第一个的情况
                        if(i==kgNodes.size()-1){
                            x = width/2;
                        }else {
                            x = x + (r*2);
                        }
                    }else {
                        x = x + (r*6);
                    }
                    double[] position = new double[2];
                    position[0] = x;
                    position[1] = this.height / 2;
                    node.put("position",position);//初始化node位置
                }
                // Children are placed right after their parent, using the parent's new position.
                paiZiNodes(node);//当前节点指定后,需要放置孩子节点
                if(kgNodes.size()>1){
                    if(i==0){
                        studyLineStartNode = node;
                        studyLineStartNodePosition0 = x;
                    }else if(i==kgNodes.size()-1){
                        studyLineEndNode = node;
                        studyLineEndNodePosition0 = x;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The page count is the ceiling of the last x over the width, e.g. x 1050, width 1080
        // gives 1 and x 1500 gives 2; an empty group leaves 0.
        double page = Math.floor(x/ width);
        pagenumbers = (int)(page + (x % width > 0 ? 1 : 0));
    }

    /**
     * 自动化吧子点布局到圆的周围
     */
    private  void paiZiNodes(JSONObject node){
        try {
            double[] position = (double[]) node.get("position");
            // Only direct children one level deeper are placed; their own children are not handled
            // here.
            List<JSONObject> kgNodes = findChildNodes(node);
            if(kgNodes.size()>0){
                double  r = this.width /3;//半径
                // Integer angle steps start straight up and run clockwise, e.g. 4 children with
                // width 900 land 300 px above, right, below and left; 7 children use 51°, leaving
                // a 3° gap.
                int     angle = 360 / kgNodes.size();
                for (int i = 0; i < kgNodes.size(); i++) {
                    double  a  = (double) ((angle * i) * (Math.PI / 180.0));//使用360度计算 角度*（pai/180.0）=弧度
                    JSONObject childNode = kgNodes.get(i);
                    double[] cPosition = {(double)position[0]+Math.sin(a)*r,(double)position[1]-Math.cos(a)*r};
                    childNode.put("position",cPosition);
                    JSONObject childStyle= childNode.getJSONObject("style");
                    // Ring children get a smaller radius, which hit testing and arrow tips use.
                    childStyle.put("r",60);//点的半径大小
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 切换选中效果
     * @param sNodeId
     */
    public void addSelectedStatus(int sNodeId){

        try {
            // Turning sign off stops draws from re-deriving the initial selection, so selection
            // comes only from here from then on.
            sign = false;
            JSONArray kgNodesArray = kgJson.getJSONArray("nodes");
            for (int i = 0; i < kgNodesArray.length(); i++) {
                JSONObject node = kgNodesArray.getJSONObject(i);
                // Nodes with the given id are marked; every other node loses its "selected" key.
                if(sNodeId == node.getInt("id")){
                    node.put("selected",true);
                }else if(keyscontainsKey(node.keys(),"selected")) {
                    node.remove("selected");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 传入父节点 返回当前父节点下所有子节点
     * @param node
     * @return
     */
    public List<JSONObject> findChildNodes(JSONObject node){

        List<JSONObject> nodes = new ArrayList<>();
        try {
            int fromNodeId = node.getInt("id");
            // A missing "links" array throws and the caught error returns the list gathered so
            // far, here empty.
            JSONArray links = kgJson.getJSONArray("links");
            for (int i = 0; i < links.length(); i++) {
                JSONObject link  = links.getJSONObject(i);
                int        fromId = link.getInt("from");
                if(fromId==fromNodeId){

                    JSONObject toNode = findNodeById(link.getInt("to"));
                    if(toNode != null && keyscontainsKey(toNode.keys(),"id")){
                        //是否是第一个的子级
                        if((toNode.getJSONObject("attribute").getInt("level") - node.getJSONObject("attribute").getInt("level"))==1){
                            // indexOf compares node objects, so duplicate links to the same child
                            // add it once.
                            if(nodes.indexOf(toNode)<0){
                                nodes.add(toNode);
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  nodes;
    }

    /**
     * 翻页
     * @param trun
     * @return
     */
    public boolean pageTurn(String trun){
        // Left is refused on page 1 and right on the last page; any value other than "left" is
        // treated as a right turn.
        if("left".equals(trun) && nowPage==1){
            return false;
        }else if("right".equals(trun) && nowPage==pagenumbers){
            return false;
        }

        // Layout is recomputed so positions start from page-1 coordinates before the shift.
        initPosition(kgJson);

        int deformation = nowPage - 1;
        try {
            JSONArray kgNodesArray = kgJson.getJSONArray("nodes");
            for (int i = 0; i < kgNodesArray.length(); i++) {

                JSONObject node = kgNodesArray.getJSONObject(i);
                if (keyscontainsKey(node.keys(), "position")) {
                    //位置移动
                    double[] position = (double[]) node.get("position");
                    if ("left".equals(trun)) {
                        // Both shifts move content so the target page starts at x 0: from page 3,
                        // right shifts by −3·width (page 4) and left by −1·width (page 2).
                        position[0] = position[0] + this.width * (1 - deformation);
                        position[1] = position[1];
                        node.put("position", position);
                    } else {
                        position[0] = position[0] - this.width * (deformation + 1);
                        position[1] = position[1];
                        node.put("position", position);
                    }

                }

            }
            // Reapplies the last tapped node's selection after layout.
            if(clickNode != null && keyscontainsKey(clickNode.keys(), "id")){
                addSelectedStatus(clickNode.getInt("id"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        invalidate();//绘制更新
        if  ("left".equals(trun)) {
            nowPage--;
        }else {
            nowPage++;
        }
        return true;
    }

    /**
     * 节点点击回调
     */
    public   interface onViewClick{
        /**
         * Receives the node object from the nodes array, so changes made to it show up on the next
         * draw.
         */
        void onClick(JSONObject clickNode);
    }

}
