/*
 * Lays out a knowledge graph held in a JSON object on a custom Android view, draws it, and lets
 * the user tap nodes, drag the row sideways and page through it. The constructor sets the size and
 * paint, then initCanvas loads the node bitmaps and has paiCenterNode give each top-level node a
 * spot on a horizontal row and place its children on a circle around it. Each onDraw runs draws,
 * which draws link arrows first, then node circles, then labels, mastery bars and the selection
 * badge. Touches and pageTurn change node "position" entries in place and call invalidate, and the
 * next draw uses the new positions.
 */
package com.ralvirix.knowledgefragment;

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
import android.view.MotionEvent;
import android.view.View;

import com.ralvirix.processviewfragment.graph.StatusInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KgCanvasView extends View {
    /**
     * Graph data, read and changed in place: a "kgNode" array of nodes (id, uri, predicate,
     * averMastery, style.r) and an optional "links" array of {from, to} ids; this class stores
     * each node's "position" as a Java double[] and casts it back on read.
     */
    public JSONObject kgJson;
    public double width;
    public double height;

    /**
     * Not read anywhere in this class.
     */
    public double multiple = 1;

    /**
     * Set on every onDraw; the drawing helpers use it, so they are only called from inside draws.
     */
    public Canvas canvas;
    public Bitmap blueImg;
    public Bitmap selectedImg;
    public Bitmap greenImg;
    public Bitmap pinkImg;

    public Context context;
    public JSONObject centerNode;
    /**
     * The study-line endpoints are set from outside this class; draws paints a thick line between
     * them and onTouchEvent only allows dragging while both are set.
     */
    public JSONObject studyLineStartNode = null;
    public JSONObject studyLineEndNode = null;
    /**
     * Page count found by paiCenterNode from the right-most node x; nowPage is 1-based and only
     * pageTurn changes it.
     */
    public int pagenumbers;
    public JSONObject clickNode;
    public int nowPage = 1;

    /**
     * Floored x of the study-line endpoints, refreshed on each draw and used by the drag bounds
     * check in onTouchEvent.
     */
    public double studyLineStartNodePosition0 = 0;
    public double studyLineEndNodePosition0 = 0;

    /**
     * While true, draws marks the first node as selected; addSelectedStatus clears it for good
     * after the first tap on a node.
     */
    private boolean sign = true;
    public KgCanvasView(Context c,JSONObject json,double width,double height) {
        super(c);
        context = c;
        this.width = width;
        this.height = height;
        kgJson = json;
        this.paint = new Paint();
        paint.setColor(Color.rgb(135, 178, 249));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
        // width and height must be set before this call, because the layout in initCanvas divides
        // them between the nodes.
        initCanvas();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Linear scan that uses up the iterator it is given, so each call needs a fresh keys()
     * iterator.
     */
    public boolean keyscontainsKey(Iterator<String> keys, String c) {
        while (keys.hasNext()) {
            if (keys.next().equals(c)) {
                return true;
            }
        }
        return false;
    }

    Paint paint;

    @Override
    protected void onDraw(Canvas c) {
        // Keep the platform canvas so the helper methods, which take no canvas argument, can draw
        // on it.
        this.canvas = c;
        this.draws();
    }

    public void draws() {
        // Links go down first so the circle bitmaps drawn after them cover the line ends.
        drawCanvasLines();
        try {

            //计算需要渲染的学习路径线条
            if (null != studyLineStartNode && keyscontainsKey(studyLineStartNode.keys(), "position")) {
                paint.setColor(Color.rgb(130, 151, 241));
                paint.setStrokeWidth(12);

                double[] startPosition = (double[]) studyLineStartNode.get("position");
                double[] endPosition = (double[]) studyLineEndNode.get("position");

                studyLineStartNodePosition0 = Math.floor(startPosition[0]);
                studyLineEndNodePosition0 = Math.floor(endPosition[0]);

                // The study line is drawn horizontally at half the view height, using only the x
                // of each endpoint.
                canvas.drawLine((float)startPosition[0] ,(float) (height / 2), (float)endPosition[0] , (float)height / 2, paint);
                paint.setColor(Color.rgb(135, 178, 249));
                paint.setStrokeWidth(3);
            }

            JSONArray jsonArray = kgJson.getJSONArray("kgNode");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // The first node's "selected" flag is set again on every draw until a tap turns
                // sign off.
                if (i == 0 && sign) {
                    jsonObject.put("selected",true);
                }
                if (keyscontainsKey(jsonObject.keys(), "position")) {
                    Matrix matrix = new Matrix();
                    double r = 50;
                    //截取图片
                    double[] position = (double[]) jsonObject.get("position");
                    // Source is the top-left 100x100 pixels of the bitmap; destination is a
                    // 100x100 square centred on the node, so every circle is drawn with radius 50.
                    Rect pauseRect = new Rect(0, 0, (int) (r * 2), (int) (r * 2));
                    Rect dstRect = new Rect((int) (position[0] - r), (int) (position[1] - r),
                            (int) (position[0] + r), (int) (position[1] + r));

                    String averMastery = "0%";
                    if (jsonObject.has("averMastery")) {
                        averMastery = jsonObject.getString("averMastery");
                    }
                    // Percent text such as "75%" becomes 75; a value without "%", such as "-2", is
                    // parsed as it is.
                    int mastery = Integer.parseInt(averMastery.replace("%", ""));
                    Bitmap bitmap = null;
                    // Buckets checked in order: -2 gives greenImg, 1..60 pinkImg, any other value
                    // up to 85 (0 included) greenImg, 86..100 blueImg; e.g. "75%" gives greenImg.
                    if (mastery == -2){//没有学习记录
                        bitmap = greenImg;
                    }else if (mastery > 0 && mastery <= 60 ){//未完成
                        bitmap = pinkImg;
                    }else if (mastery <= 85){//已学习
                        bitmap = greenImg;
                    }else if (mastery <= 100){//已掌握
                        bitmap = blueImg;
                    }


                    // The matrix is the identity, so this makes an unscaled copy of the chosen
                    // bitmap.
                    Bitmap btmp = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(),
                            matrix, true);
                    //开始绘图
                    canvas.drawBitmap(btmp, pauseRect, dstRect, null);

                }
            }
            // Labels and bars come last so they are drawn on top of the circles.
            drawCanvasText();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each link, finds the "from" and "to" nodes by id and draws a line with an arrowhead that
     * ends on the edge of the target circle. A JSON error, such as a target without style.r, stops
     * the remaining links.
     */
    private void drawCanvasLines() {
        try {
            JSONArray jsonArray = kgJson.getJSONArray("kgNode");
            if (keyscontainsKey(kgJson.keys(), "links")) {
                JSONArray linkArray = kgJson.getJSONArray("links");
                for (int i = 0; i < linkArray.length(); i++) {
                    JSONObject jsonObjectJson = (JSONObject) linkArray.get(i);
                    int linkFrom = jsonObjectJson.getInt("from");
                    int linkTo = jsonObjectJson.getInt("to");

                    // Empty placeholders: if either id is not found, the position check below
                    // skips this link.
                    JSONObject from = new JSONObject();
                    JSONObject to = new JSONObject();

                    //遍历知识点
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject = (JSONObject) jsonArray.get(j);
                        if (jsonObject.getInt("id") == linkFrom) {
                            from = jsonObject;
                        } else if (jsonObject.getInt("id") == linkTo) {
                            to = jsonObject;
                        }
                    }

                    if (keyscontainsKey(from.keys(), "position") && keyscontainsKey(to.keys(), "position")) {
                        double[] startLinkPoint = (double[]) from.get("position");
                        double[] endLinkPoint = (double[]) to.get("position");

                        canvas.drawLine(
                                (float) startLinkPoint[0],
                                (float) startLinkPoint[1],
                                (float) endLinkPoint[0],
                                (float) endLinkPoint[1],
                                paint);
                        // Direction in degrees pointing from the end point back to the start
                        // point; e.g. start (0,0), end (100,0) gives atan2(0,-100) = 180.
                        double angle = Math.atan2(
                                (startLinkPoint[1]-endLinkPoint[1]),(startLinkPoint[0]-endLinkPoint[0]))*180/Math.PI;
                        // The two arrow wings sit 30 degrees either side of that backward
                        // direction; with angle 180 they are at 210 and 150 degrees.
                        double _60 = (angle + 30) * Math.PI / 180;
                        double _300 = (angle - 30) * Math.PI / 180;
                        //箭头的长度
                        double arrowLength = 10;
                        //箭头的偏移距离x
                        double px = Math.cos(_60) * arrowLength;
                        //箭头的偏移距离y
                        double py = Math.sin(_60) * arrowLength;

                        //箭头的偏移距离x
                        double x = Math.cos(_300) * arrowLength;
                        //箭头的偏移距离y
                        double y = Math.sin(_300) * arrowLength;

                        // Radius of the target node, used to pull the arrow tip back from its
                        // centre to its edge.
                        double toR = to.getJSONObject("style").getDouble("r");

                        //计算延长线与圆相交的点
                        double linePoX = endLinkPoint[0]+Math.cos(angle * Math.PI / 180) * toR;
                        // With end (100,0), angle 180 and r 50 the tip is (50,0); a wing at 210
                        // degrees starts at about (41.34,-5).
                        double linePoY = endLinkPoint[1]+Math.sin(angle * Math.PI / 180) * toR;
                        canvas.drawLine(
                                (float) (linePoX + px),
                                (float) (linePoY + py),
                                (float) linePoX,
                                (float) (linePoY),
                                paint);

                        canvas.drawLine((float) (linePoX + x),
                                (float) (linePoY + y),
                                (float) linePoX,
                                (float) (linePoY),
                                paint);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws per-node labels: a rounded box sized to the wrapped name above the circle, a mastery
     * progress bar and text below it, and the selection badge above. A JSON error, such as a node
     * with no "predicate", ends the loop for the remaining nodes.
     */
    private void drawCanvasText() {
        try {
            JSONArray jsonArray = kgJson.getJSONArray("kgNode");
            Paint paint = new Paint();
            for (int i = 0; i < jsonArray.length(); ++i) {
                // Set again on each pass because paint.reset() at the end of the loop clears these
                // settings.
                paint.setAntiAlias(true);
                paint.setColor(Color.BLACK);
                paint.setTextSize(20);
                paint.setTextAlign(Paint.Align.CENTER);
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (keyscontainsKey(jsonObject.keys(), "position")) {
                    double[] position = (double[]) jsonObject.get("position");

                    //计算文字最大的宽度
                    String name = jsonObject.getString("predicate");
                    // Wrap width equals the node spacing from paiCenterNode; e.g. width 1000 and 3
                    // nodes give 250.
                    int maxTextWidth = (int) (width / (jsonArray.length() + 1));

                    //学习率
                    String averMastery = "0%";
                    if (jsonObject.has("averMastery")) {
                        averMastery = jsonObject.getString("averMastery");
                    }
                    int mastery = 0;
                    // Only percent values count toward the bar; "-2" leaves the bar at 0 and swaps
                    // its text for a fixed no-usage label.
                    if (averMastery.contains("%")){
                        mastery = Integer.parseInt(averMastery.replace("%", ""));
                    }else {
                        if ("-2".equals(averMastery)){
                            averMastery = "暂无使用记录";
                        }
                    }

                    Rect bounds = new Rect();
                    paint.getTextBounds(name, 0, name.length(), bounds);
                    int w = bounds.width();
                    int h = bounds.height();
                    int textWidthHeight = h;
                    // wrap long names: one extra line height per max width exceeded
                    if (w > maxTextWidth) {
                        while (w > maxTextWidth) {
                            w = w - maxTextWidth;
                            textWidthHeight = textWidthHeight + h;
                        }
                        w = maxTextWidth;
                    }

                    paint.setColor(getResources().getColor(R.color.atlas_blue));

                    // w / 2 is integer division; the box spans 10 px more than the text on each
                    // side and runs from 90 + text height above the centre to 55 above it.
                    float left = (float) position[0] - w / 2 - 10.0F;
                    float top = (float) (position[1] - textWidthHeight - 50 - 40);
                    float right = (float) position[0] + w / 2 + 10.0F;
                    float bottom = (float) (position[1] - 50 - 5);
                    RectF rectF = new RectF(left, top, right, bottom);
                    canvas.drawRoundRect(rectF, 20, 20, paint);

                    TextPaint textPaint = new TextPaint();

                    //绘制文字
                    textPaint.setColor(getResources().getColor(R.color.black));
                    textPaint.setTextSize(20);
                    textPaint.setAntiAlias(true);
                    // StaticLayout wraps the name at maxTextWidth; the translate below places its
                    // top-left 80 + text height above the node centre.
                    StaticLayout layout = new StaticLayout(name, textPaint, maxTextWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                    canvas.save();
                    canvas.translate((float) (position[0] - w / 2),
                            (float) (position[1] - textWidthHeight - 30 - 50));
                    layout.draw(canvas);
                    canvas.restore();

                    paint.setColor(getResources().getColor(R.color.bar_blue));
                    left = (float) (position[0] - 50 - 20);
                    top = (float) (position[1] + 50 + 20);
                    // The bar starts 70 px left of centre and fills up to 140 px; e.g. mastery 50
                    // ends the fill exactly at the node's x.
                    right = (float) ((float) (mastery / 100.0F * 140) + (position[0] - 50 - 20));
                    bottom = (float) (position[1] + 50 + 20 + 25);
                    rectF = new RectF(left, top, right, bottom);
                    canvas.drawRoundRect(rectF, 20, 20, paint);
                    paint.setColor(getResources().getColor(R.color.textdeepblue));
                    // Text is centred because paint's alignment is still CENTER from the top of
                    // the loop.
                    canvas.drawText(averMastery, (float) position[0], (float) (position[1] + 50 + 20 + 20), paint);

                    // The STROKE outline shows the full 140-px track around the fill drawn just
                    // before.
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(getResources().getColor(R.color.bar_blue));
                    left = (float) (position[0] - 50 - 20);
                    top = (float) (position[1] + 50 + 20);
                    right = (float) (position[0] + 50 + 20);
                    bottom = (float) (position[1] + 50 + 20 + 25);
                    rectF = new RectF(left, top, right, bottom);
                    canvas.drawRoundRect(rectF, 20, 20, paint);
                    paint.reset();

                    Matrix matrix = new Matrix();
                    //如果为选中状态，则补充选中样式
                    if (keyscontainsKey(jsonObject.keys(), "selected") && jsonObject.getBoolean("selected")) {
                        //选中图片
                        double imgSideLength = 100;
                        // Scales the badge to 100x100 before it is drawn centred above the node,
                        // about 100 px over its centre.
                        matrix.postScale((float) (imgSideLength / selectedImg.getWidth()), (float) (imgSideLength / selectedImg.getHeight()));
                        Bitmap btmp = Bitmap.createBitmap(selectedImg, 0, 0,
                                selectedImg.getWidth(), selectedImg.getHeight(),
                                matrix, true);

                        //在圆上方绘制
                        canvas.drawBitmap(btmp,
                                (float) (position[0] - btmp.getWidth() / 2 - 5),
                                (float) (position[1] - (100) - btmp.getHeight() / 2),
                                null);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int nowStatus = StatusInfo.nowStatus;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                JSONObject json = judgeBorder(event.getX(), event.getY());
                if (null != json) {
                    try {
                        addSelectedStatus(json.getString("uri"));
                        // mViewClick is set through kgViewClick; the callback gets the tapped node
                        // object.
                        mViewClick.onClick(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Set on every press, whether or not a node was hit, so any drag can pan the row.
                StatusInfo.nowStatus = StatusInfo.MOVE_START;
                break;
            case MotionEvent.ACTION_UP:
                StatusInfo.nowStatus = StatusInfo.IDLE;
                break;
            case MotionEvent.ACTION_MOVE:
                // The first move only records the anchor, so the view does not jump by the
                // distance moved since the press.
                if (nowStatus == StatusInfo.MOVE_START) {
                    StatusInfo.nowStatus = StatusInfo.MOVING;
                    StatusInfo.mouseLastPosition[0] = event.getX();
                    StatusInfo.mouseLastPosition[1] = event.getY();
                } else if (nowStatus == StatusInfo.MOVING) {
                    try {
                        JSONArray jsonArray = kgJson.getJSONArray("kgNode");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Only horizontal movement is applied; y changes are ignored.
                            double offsetX = event.getX() - StatusInfo.mouseLastPosition[0];
                            // stop dragging once the study line would leave the visible area
                            boolean outOfBounds = offsetX > 0
                                    ? (null != studyLineStartNode && studyLineStartNodePosition0 + offsetX > width - 125)
                                    : (null != studyLineEndNode && studyLineEndNodePosition0 + offsetX < 125);
                            if (!outOfBounds && null != studyLineEndNode && null != studyLineStartNode
                                    && keyscontainsKey(jsonObject.keys(), "position")) {
                                double[] pos = (double[]) jsonObject.get("position");
                                // Replaces the stored array rather than changing it, giving the
                                // node a new double[].
                                jsonObject.put("position", new double[]{pos[0] + offsetX, pos[1]});
                            }
                        }
                        if (null != clickNode) {
                            keyscontainsKey(clickNode.keys(), "id");
                        }
                        // Moving the anchor after every step makes each offset relative to the
                        // last event, not to where the drag started.
                        StatusInfo.mouseLastPosition[0] = event.getX();
                        StatusInfo.mouseLastPosition[1] = event.getY();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                StatusInfo.nowStatus = StatusInfo.IDLE;
                break;
        }
        invalidate();
        return true;
    }

    public interface onViewClick {
        public void onClick(JSONObject jsonObject);
    }

    /**
     * Holds a listener passed to setOnClickListener; it is not read anywhere in this class.
     */
    private View.OnClickListener myListener;

    private onViewClick mViewClick;

    /**
     * Stores the listener without calling super, so it is not registered with View.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        myListener = l;
    }

    public void kgViewClick(onViewClick onClick) {
        mViewClick = onClick;
    }

    /**
     * Hit test: returns the first node in array order whose centre lies within 125 px (2.5 times
     * the drawn radius of 50) of the touch, or null.
     */
    public JSONObject judgeBorder(double x, double y) {

        try {

            JSONArray jsonArray = kgJson.getJSONArray("kgNode");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (keyscontainsKey(jsonObject.keys(), "position")) {
                    double[] position = (double[]) jsonObject.get("position");
                    if (Math.sqrt(Math.pow((x - position[0]), 2)
                            + Math.pow((y - position[1]), 2)) <= 50 * 2.5) {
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
     * 根据id查询对象
     */
    public JSONObject findNodeById(int id) {
        // Returns the first node whose id matches; a node without an "id" throws, which is caught
        // and gives null.
        try {
            JSONArray jsonArray = kgJson.getJSONArray("kgNode");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (id == jsonObject.getInt("id")) {
                    return jsonObject;
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Plain Euclidean distance between two points.
     */
    public double getDistance(double x, double y, double radioX, double radioY) {
        return Math.sqrt(Math.pow((x - radioX), 2)
                + Math.pow((y - radioY), 2));
    }

    public void initCanvas() {
        // Each resource is read as a raw stream and decoded once; every draw reuses these bitmaps.
        blueImg = decodeRaw(R.drawable.circle_blue);
        pinkImg = decodeRaw(R.drawable.circle_pink);
        greenImg = decodeRaw(R.drawable.circle_pink);
        selectedImg = decodeRaw(R.drawable.img_xuanzhong);
        // Layout runs last and sets positions and pagenumbers before the first draw.
        paiCenterNode();
    }

    /**
     * Closes the resource stream in finally, whether or not decoding succeeded.
     */
    private Bitmap decodeRaw(int id) {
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
     * Largest node x, starting from 0, so an empty graph or one with only negative x gives 0.
     */
    private double maxNodeX() {
        double maxX = 0;
        try {
            JSONArray jsonArray = kgJson.getJSONArray("kgNode");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("position")) {
                    maxX = Math.max(maxX, ((double[]) jsonObject.get("position"))[0]);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return maxX;
    }

    /**
     * Spreads the nodes evenly along the middle row, x = width / (n + 1) * (j + 1); e.g. width
     * 1000 and 3 nodes give 250, 500, 750. Then the page count is the right-most x divided by
     * width, rounded up: 750 / 1000 gives 0 whole pages plus 1, so pagenumbers is 1.
     */
    public void paiCenterNode() {
        try {

            JSONArray jsonArray = kgJson.getJSONArray("kgNode");

            //遍历知识点
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonObject = jsonArray.getJSONObject(j);

                double x = (float) (width / (jsonArray.length() + 1)) * (j + 1);
                double y = height / 2;
                jsonObject.put("position", new double[]{x, y});
                // Child layout runs straight after each parent, so a child that is also a later
                // entry in "kgNode" gets its row spot when the loop reaches it.
                paiZiNodes(jsonObject);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        double contentWidth = maxNodeX();
        int wholePages =(int) Math.floor(contentWidth / width);
        int restPage = (contentWidth % width) > 0 ? 1 : 0;
        pagenumbers = wholePages + restPage;
    }

    /**
     * 寻找节点的子节点并排列
     *
     * @param jsonObject
     */
    private void paiZiNodes(JSONObject jsonObject) {

        try {

            // Puts the children on a circle of radius 320, starting straight above the parent and
            // going clockwise.
            double[] position = (double[]) jsonObject.get("position");
            List<JSONObject> jsons = findChildNodes(jsonObject);
            if (jsons.size() > 0) {
                // 360 / size is integer division before it becomes a double; 3 children give 120
                // degrees, 7 give 51.
                double rate = 360 / jsons.size();
                for (int i = 0; i < jsons.size(); i++) {
                    double angle = Math.PI / 180 * rate * i;
                    double x = position[0] + 320 * Math.sin(angle);
                    double y = position[1] - 320 * Math.cos(angle);
                    JSONObject json = jsons.get(i);
                    json.put("position", new double[]{x, y});
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets "selected" on the node with this uri and removes it from every other node, so at most
     * one node carries it. A node without "uri" throws and stops the loop.
     */
    public void addSelectedStatus(String uri) {
        //修改选中标识
        try {
            sign = false;
            JSONArray jsonArray = kgJson.getJSONArray("kgNode");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.getString("uri").equals(uri)) {
                    jsonObject.put("selected", true);
                    continue;
                }
                if (keyscontainsKey(jsonObject.keys(), "selected")) {
                    jsonObject.remove("selected");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the nodes that links point to from this node's id, in link order; if "links" is
     * missing the exception is caught and the list is empty.
     */
    public List<JSONObject> findChildNodes(JSONObject jsonObject) {
        List<JSONObject> nodes = new ArrayList<>();
        try {

            if (jsonObject.has("id")) {
                int id = jsonObject.getInt("id");
                JSONArray linksArray = kgJson.getJSONArray("links");
                for (int i = 0; i < linksArray.length(); i++) {
                    JSONObject link = linksArray.getJSONObject(i);
                    if (link.getInt("from") == id) {
                        JSONObject child = findNodeById(link.getInt("to"));
                        if (null != child) {
                            nodes.add(child);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return nodes;
    }

    /**
     * Shifts every node one view width: "left" adds width and moves to the previous page, any
     * other value subtracts it and moves to the next. Returns false without change at page 1 going
     * left or at pagenumbers going right; e.g. page 1 of 2 going right moves x 750 to -250 and
     * nowPage becomes 2.
     */
    public boolean pageTurn(String direction) {
        if (("left".equals(direction) && nowPage == 1)
                || ("right".equals(direction) && nowPage == pagenumbers)) {
            return false;
        }
        int offset = nowPage - 1;
        try {

            JSONArray jsonArray = kgJson.getJSONArray("kgNode");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (keyscontainsKey(jsonObject.keys(), "position")) {
                    double[] position = (double[]) jsonObject.get("position");
                    if ("left".equals(direction)) {
                        jsonObject.put("position", new double[]{(position[0] + width), position[1]});
                    } else {
                        jsonObject.put("position", new double[]{(position[0] - width), position[1]});
                    }
                }
            }


            if (null != clickNode) {
                keyscontainsKey(clickNode.keys(), "id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        invalidate();
        if ("left".equals(direction)){
            nowPage = nowPage - 1;
        }else {
            nowPage = nowPage + 1;
        }
        return true;
    }

}
