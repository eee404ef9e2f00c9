/*
 * Lays out and draws an interactive graph of nodes and directed links held in a JSON object with
 * "nodes" and "links" arrays, and lets the user drag nodes, pan the graph and pinch-zoom it. The
 * constructor runs initCanvas, which decodes each node's Base64 image, attaches a style with
 * radius and image size, and calls initPosition to place the nodes in rows by level. All later
 * state lives in those same node objects. onDraw hands its canvas to draws, which paints the links
 * with arrowheads, then small triangles, then the node bitmaps with their images. onTouchEvent
 * edits node positions and styles in place through a gesture state kept in static StatusInfo
 * fields, and each handled event invalidates the view so the next draw shows the change.
 */
package com.ralvirix.processviewfragment.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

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

public class JtCanvasView extends View {
	/**
	 * Shared stroke paint. drawCanvasLines replaces it for each link, so drawLATeXImg, which runs
	 * right after it in draws, uses whatever paint the last link set.
	 */
	Paint paint;

	/**
	 * Node images decoded from raw resources by initCanvas. draws scales copies of them to the
	 * node diameter and leaves these originals as they are.
	 */
	public Bitmap greenNode;
	public Bitmap pinkNode;
	public Bitmap blueNode;
	/**
	 * Graph model. Nodes get style, image and a position double[] added here, and touch handling
	 * rewrites position and style in place.
	 */
	public JSONObject solveJson;
	public JSONArray kgNode;
	/**
	 * Running zoom level. It starts at 1.5, and each applied pinch step adds or subtracts
	 * StatusInfo.scaleStep. It only gates further steps; drawing never reads it.
	 */
	public double multiple = 1.5;
	/**
	 * Canvas from the latest onDraw. The pinch code reads its width and height as the zoom centre,
	 * so a draw must have happened before a pinch.
	 */
	public Canvas canvas;
	/**
	 * Decoded node images keyed by node id, filled by initCanvas and read by draws.
	 */
	public Map<Integer,Bitmap> latexBitmaps = new HashMap<Integer, Bitmap>();

	/**
	 * width centres each row in initPosition. height is replaced by the total laid-out height.
	 */
	public double width;
	public double height;

	/**
	 * Layout happens here, before the view is attached. initCanvas runs last, so paint and the
	 * arguments are already set when it lays out the nodes.
	 */
	public JtCanvasView(Context context,JSONObject solveJson,JSONArray kgNode,double width,double height) {
		super(context);
		this.solveJson = solveJson;
		this.kgNode = kgNode;
		this.width = width;
		this.height = height;
		paint = new Paint();
		paint.setColor(Color.rgb(135, 178, 249));
		/* void setStrokeJoin (Paint.Join join)设置绘制时各图形的结合方式，如平滑效果等 */
		paint.setStrokeJoin(Paint.Join.ROUND);
		/*Cap 是线头的形状，有平、圆、方形三种。Cap.ROUND: 圆形样式
        Cap.SQUARE: 方形样式 */
		paint.setStrokeCap(Paint.Cap.ROUND);
		/*设置线宽*/
		paint.setStrokeWidth(3f);
		paint.setAntiAlias(true);

		System.out.println("***********************************");
		System.out.println(width);
		System.out.println("-------------------------------------");
		this.initCanvas();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Size comes from View.onMeasure, which takes the spec size in EXACTLY and AT_MOST modes.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
	}

	//判断迭代器中是否包含指定键
	public boolean keyscontainsKey(Iterator<String> it,String str){
		// Walks and consumes the given iterator until a match, so callers pass a fresh keys()
		// iterator each time. An empty iterator gives false.
		while(it.hasNext()){
			String key = it.next();
			if(key.equals(str)) return true;
		}
		return false;
	}

	//在节点下方绘制小三角
	public void drawLATeXImg() {
		try {
			JSONArray jsonNodeList = solveJson.getJSONArray("nodes");
			for(int i = 0;i<jsonNodeList.length();i++){
				JSONObject json = (JSONObject)jsonNodeList.get(i);

				// Only nodes with a position are marked. The position is a double[] stored in the
				// JSONObject and read back with a cast.
				if(keyscontainsKey(json.keys(),"position")){
					double[] p = (double[])json.get("position");
					double r = json.getJSONObject("style").getDouble("r");
					// Draws an upward triangle of side r/4, with its apex on the bottom of the
					// node circle at (x, y + r) and its base r/8·√3 lower. For r = 35 the side is
					// 8.75 and the base sits about 42.6 below the centre.
					canvas.drawLine((float) p[0], (float) (p[1]+r), (float) (p[0] - r/4/2), (float) (p[1]+r + r / 4 / 2 * Math.sqrt(3)), paint);
					canvas.drawLine((float) (p[0] - r / 4 / 2), (float) (p[1]+r + r / 4 / 2 * Math.sqrt(3)), (float) (p[0] + r / 4 / 2), (float) (p[1]+r + r / 4 / 2 * Math.sqrt(3)), paint);
					canvas.drawLine((float) (p[0] + r / 4 / 2), (float) (p[1]+r + r / 4 / 2 * Math.sqrt(3)), (float) (p[0]), (float) (p[1]+r ), paint);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//绘制节点和图表
	public void draws() {
		// The order sets the stacking: link lines first, then triangles, then node bitmaps and
		// their images. Nodes therefore cover the centre-to-centre link lines.
		this.drawCanvasLines();
		this.drawLATeXImg();
		try {
			Bitmap bitmap_1 = null;
			Bitmap bitmap_2 = null;
			Bitmap bitmap_3 = null;
			//初始化图

			JSONArray jsonNodeList = solveJson.getJSONArray("nodes");
			double nodeRadius = 0.0;
			if(jsonNodeList.length()>0){
				JSONObject json1 = (JSONObject) jsonNodeList.get(0);
				// All nodes are drawn at the first node's radius. initCanvas sets the same r on
				// every node, and the pinch code scales every positioned node alike.
				nodeRadius = json1.getJSONObject("style").getDouble("r");

				//对节点图片进行缩放
				Matrix matrix = new Matrix();
				// Scales each bitmap to a square of side 2r, so r = 35 gives 70×70. The source
				// rect below then covers the whole scaled copy.
				matrix.postScale((float)(nodeRadius*2/blueNode.getWidth()), (float)(nodeRadius*2/blueNode.getHeight()));
				bitmap_1 = Bitmap.createBitmap(blueNode, 0, 0, blueNode.getWidth(), blueNode.getHeight(), matrix, true);
				bitmap_2 = Bitmap.createBitmap(greenNode, 0, 0, greenNode.getWidth(), greenNode.getHeight(), matrix, true);
				bitmap_3 = Bitmap.createBitmap(pinkNode, 0, 0, pinkNode.getWidth(), pinkNode.getHeight(), matrix, true);
			}else {
				// With no nodes the loop draws nothing, so these unscaled bitmaps are only
				// placeholders.
				bitmap_1 = blueNode;
				bitmap_2 = greenNode;
				bitmap_3 = pinkNode;
			}

			for (int i = 0; i < jsonNodeList.length(); i++) {
				JSONObject json = (JSONObject) jsonNodeList.get(i);
				//绘制节点
				if (keyscontainsKey(json.keys(),"position")) {
					double[] pos = (double[]) json.get("position");
					// rf is the whole scaled bitmap, and rf1 is the 2r square centred on the node
					// position.
					Rect rf = new Rect(0, 0, (int) nodeRadius*2, (int) nodeRadius*2);
					Rect rf1 = new Rect((int) (pos[0] - nodeRadius), (int) (pos[1] - nodeRadius),
							(int) (pos[0] - nodeRadius + nodeRadius * 2), (int) (pos[1] - nodeRadius + nodeRadius * 2));
					// A node whose image is "yellow" gets no bitmap. Green and pink pick their own
					// bitmaps, and any other value, or no image key, gets blue.
					if (keyscontainsKey(json.keys(),"image")) {
						if (!"yellow".equals(json.getString("image"))) {
							if ("green".equals(json.getString("image"))) {
								canvas.drawBitmap(bitmap_2, rf, rf1, null);
							}else if ("pink".equals(json.getString("image"))) {
								canvas.drawBitmap(bitmap_3, rf, rf1, null);
							}else {
								canvas.drawBitmap(bitmap_1, rf, rf1, null);
							}
						}
					}else {
						canvas.drawBitmap(bitmap_1, rf, rf1, null);
					}

					//绘制LaTeXImg
					Bitmap latexBitmap = latexBitmaps.get(json.getInt("id"));
					double w = json.getJSONObject("style").getDouble("LaTeXImgWidth");
					double h = json.getJSONObject("style").getDouble("LaTeXImgHeight");
					Matrix m = new Matrix();
					// The node image is rescaled every frame to its style size, because pinch zoom
					// changes that size.
					m.postScale((float)(w/latexBitmap.getWidth()), (float)(h/latexBitmap.getHeight()));
					Bitmap latexBitmap_ = Bitmap.createBitmap(latexBitmap, 0, 0, latexBitmap.getWidth(), latexBitmap.getHeight(), m, true);
					Rect src = new Rect(0, 0, (int) w, (int) h);
					// The image is centred under the node, with its top 1.25r below the centre.
					// For r = 35 that is 43.75, just under the triangle whose base ends near 42.6.
					Rect dis = new Rect((int) (pos[0] - w/2), (int) (pos[1]+1.25*nodeRadius),
							(int) (pos[0] - w/2 +w),(int) (pos[1] + 1.25*nodeRadius + h));

					canvas.drawBitmap(latexBitmap_, src, dis, null);


				};
			};

		} catch (JSONException e) {
			e.printStackTrace();
		}
	};

	@Override
	protected void onDraw(Canvas canvas) {
		this.canvas = canvas;
		this.draws();
	}

	/**
	 * For each link, finds both endpoints by id, draws a line from centre to centre, and adds a
	 * 10-pixel arrowhead on the edge of the target node's circle.
	 */
	private void drawCanvasLines() {

		try {
			JSONArray jsonNodeList = solveJson.getJSONArray("nodes");
			JSONArray linkList = solveJson.getJSONArray("links");
			for (int i = 0; i < linkList.length(); i++) {
				JSONObject link = (JSONObject) linkList.get(i);
				int fromID = link.getInt("from");
				int toID = link.getInt("to");
				// These placeholders stay empty when an id is not found, and the keys().hasNext()
				// test below then skips the link. Because of the else-if, a link whose from and to
				// ids are equal leaves toNode empty and is also skipped.
				JSONObject fromNode = new JSONObject();
				JSONObject toNode = new JSONObject();
				for (int j = 0; j < jsonNodeList.length(); j++) {
					JSONObject node = (JSONObject) jsonNodeList.get(j);
					if (node.getInt("id") == fromID) {
						fromNode = node;
					}else if(node.getInt("id") == toID){
						toNode = node;
					}
				}
				if(fromNode.keys().hasNext() && toNode.keys().hasNext()){
					double[] p1 = (double[]) fromNode.get("position");
					double[] p2 = (double[]) toNode.get("position");
					paint = new Paint();
					//设置画笔颜色
					paint.setColor(Color.rgb(135,178,249));
					/* void setStrokeJoin (Paint.Join join)设置绘制时各图形的结合方式，如平滑效果等 */
					paint.setStrokeJoin(Paint.Join.ROUND);
					/*Cap 是线头的形状，有平、圆、方形三种。Cap.ROUND: 圆形样式
	                Cap.SQUARE: 方形样式 */
					paint.setStrokeCap(Paint.Cap.ROUND);
					/*设置线宽*/
					paint.setStrokeWidth(3f);
					paint.setAntiAlias(true);


					double l = 10.0;
					//两节点构成直线的角度
					double tan_a = Math.atan2((p1[1]-p2[1]), (p1[0] - p2[0]));
					double angle = tan_a*180/Math.PI;

					//箭头两侧的角度
					double left = (angle + 30)*Math.PI/180;
					double right = (angle - 30)*Math.PI/180;
					//箭头直线长度
					double lstart_x = l*Math.cos(left);
					double lstart_y = l*Math.sin(left);
					double rstart_x = l*Math.cos(right);
					double rstart_y = l*Math.sin(right);
					//箭头坐标
					double nodeRadius = toNode.getJSONObject("style").getDouble("r");
					// Example: a link from (0,0) to (100,0) with r = 35 gives angle 180° and end
					// (65, 0). The wings at 210° and 150° then start at (56.34, -5) and (56.34,
					// 5).
					double end_x = p2[0] + nodeRadius*Math.cos(angle*Math.PI/180);
					double end_y = p2[1] + nodeRadius*Math.sin(angle*Math.PI/180);
					rstart_x = end_x + rstart_x;
					rstart_y = end_y + rstart_y;
					lstart_x = end_x + lstart_x;
					lstart_y = end_y + lstart_y;
					// Links into kg nodes are dashed 6 on, 6 off in R.color.pink, which overrides
					// the rgb colour set just before. This paint keeps the default stroke width,
					// join and cap.
					if ("kg".equals(toNode.getJSONObject("attribute").getString("nodeType"))) {
						paint = new Paint();
						//设置画笔颜色
						paint.setColor(Color.rgb(135,178,249));
						paint.setAntiAlias(true);
						PathEffect effects = new DashPathEffect(new float[] { 6, 6}, 0);
						paint.setPathEffect(effects);
						paint.setColor(getResources().getColor(R.color.pink));

					}else {
						paint = new Paint();
						//设置画笔颜色
						paint.setColor(Color.rgb(135,178,249));
						/* void setStrokeJoin (Paint.Join join)设置绘制时各图形的结合方式，如平滑效果等 */
						paint.setStrokeJoin(Paint.Join.ROUND);
						/*Cap 是线头的形状，有平、圆、方形三种。Cap.ROUND: 圆形样式
		                Cap.SQUARE: 方形样式 */
						paint.setStrokeCap(Paint.Cap.ROUND);
						/*设置线宽*/
						paint.setStrokeWidth(3f);
						paint.setAntiAlias(true);

					}
					canvas.drawLine((float) p1[0], (float) p1[1], (float) p2[0], (float) p2[1], paint);
					canvas.drawLine((float) lstart_x, (float) lstart_y, (float) end_x, (float) end_y, paint);
					canvas.drawLine((float) rstart_x, (float) rstart_y, (float) end_x, (float) end_y, paint);
				}
			}

		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The state is snapshotted on entry, and every branch below tests this snapshot. A status
		// written earlier in the same event therefore only takes effect on the next event.
		int nowStatusInfo = StatusInfo.nowStatus;
		int length = event.getPointerCount();
		// Only one- or two-finger events are handled. Others are consumed without change, since
		// true is still returned.
		if(length>0 && length<3){
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (length==1) {
					//单击开始
					JSONObject mo = judgeBorder(event.getX(), event.getY());
					// A touch within a node's radius starts a drag and notifies both listeners, so
					// both must have been set through setOnClickListener and jtViewClick. A touch
					// on empty space starts a pan.
					if (mo != null) {
						StatusInfo.nowStatus = StatusInfo.DRAG_START;
						try {
							StatusInfo.dragTargetId = mo.getInt("id");
							myListener.onClick(this);
							mViewClick.onClick(mo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						StatusInfo.nowStatus = StatusInfo.MOVE_START;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (length==1) {
					//单击拖动
					if (nowStatusInfo == StatusInfo.DRAG_START) {
						StatusInfo.nowStatus = StatusInfo.DRAG_GING;
						JSONObject json = findNodeById(StatusInfo.dragTargetId);
						try {
							json.put("position", new double[]{event.getX(),event.getY()});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if(nowStatusInfo == StatusInfo.MOVE_START){
						StatusInfo.nowStatus= StatusInfo.MOVING;
						StatusInfo.mouseLastPosition[0]=event.getX();
						StatusInfo.mouseLastPosition[1]=event.getY();
					}else if(nowStatusInfo == StatusInfo.DRAG_GING){
						JSONObject json = findNodeById(StatusInfo.dragTargetId);
						try {
							json.put("position", new double[]{event.getX(),event.getY()});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if(nowStatusInfo == StatusInfo.MOVING){
						try {
							JSONArray jsonNodeList = solveJson.getJSONArray("nodes");
							for(int i = 0;i<jsonNodeList.length();i++){
								JSONObject json = jsonNodeList.getJSONObject(i);
								if(keyscontainsKey(json.keys(),"position")){
									// Every positioned node shifts by the same delta. A finger
									// moving from (100,100) to (110,95) moves each node by
									// (10,-5).
									double xt = event.getX()-StatusInfo.mouseLastPosition[0];
									double yt = event.getY()-StatusInfo.mouseLastPosition[1];
									double[] p = (double[])json.get("position");
									json.put("position",new double[]{p[0]+xt,p[1]+yt});
								}
							}
							//记录本次坐标
							StatusInfo.mouseLastPosition[0]=event.getX();
							StatusInfo.mouseLastPosition[1]=event.getY();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}else{
					// With two fingers, the first pinch move records both finger positions as the
					// baseline and switches to SUOFANG_ING. Later moves keep the baseline that the
					// zoom steps reset.
					if(!(nowStatusInfo == StatusInfo.IDLE)){
						if (nowStatusInfo != StatusInfo.SUOFANG_ING && nowStatusInfo != StatusInfo.FANG_START && nowStatusInfo != StatusInfo.SUO_START) {
							StatusInfo.SUOFANG_firstPosition[0][0]=event.getX(0);
							StatusInfo.SUOFANG_firstPosition[0][1]=event.getY(0);
							StatusInfo.SUOFANG_firstPosition[1][0]=event.getX(1);
							StatusInfo.SUOFANG_firstPosition[1][1]=event.getY(1);
						}
						invalidate();
						//多指
						StatusInfo.nowStatus = StatusInfo.SUOFANG_ING;

					}
					double siteScaleStep = StatusInfo.scaleStep;
					//判断是放大还是缩小
					if(nowStatusInfo == StatusInfo.SUOFANG_ING){
						double oldDistance = getDistance(StatusInfo.SUOFANG_firstPosition[0][0],StatusInfo.SUOFANG_firstPosition[0][1],StatusInfo.SUOFANG_firstPosition[1][0],StatusInfo.SUOFANG_firstPosition[1][1]);
						double newDistance = getDistance(event.getX(0),event.getY(0),event.getX(1),event.getY(1));
						if(newDistance>oldDistance){
							StatusInfo.nowStatus = StatusInfo.FANG_START;
						}else{
							StatusInfo.nowStatus = StatusInfo.SUO_START;
						}
					}else if(nowStatusInfo == StatusInfo.FANG_START){
						//放大，保存旧的缩放中心坐标，以便坐标变换
						if(multiple<StatusInfo.maxScale+2){
							// Zoom in scales each position about the canvas centre c by (1 +
							// step): p + (p − c)·step. With step 0.1 and width 1000, x = 700 goes
							// to 720, and radius and image size grow by the same factor. A step
							// applies only while multiple is below maxScale + 2.
							multiple += siteScaleStep;
							try {
								JSONArray jsonNodeList = solveJson.getJSONArray("nodes");
								for(int i = 0;i<jsonNodeList.length();i++){
									JSONObject json = jsonNodeList.getJSONObject(i);
									if(keyscontainsKey(json.keys(),"position")){
										double[] p = (double[])json.get("position");
										double xt = p[0];
										double yt = p[1];
										json.put("position",new double[]{p[0]+(xt-canvas.getWidth()/2)*siteScaleStep,p[1]+(yt-canvas.getHeight()/2)*siteScaleStep});
										JSONObject style = json.getJSONObject("style");
										double r = style.getDouble("r");
										double LaTeXImgWidth = style.getDouble("LaTeXImgWidth");
										double LaTeXImgHeight = style.getDouble("LaTeXImgHeight");
										style.put("r", r+r*siteScaleStep);
										style.put("LaTeXImgWidth", LaTeXImgWidth+LaTeXImgWidth*siteScaleStep);
										style.put("LaTeXImgHeight", LaTeXImgHeight+LaTeXImgHeight*siteScaleStep);
									}
								}
								// The baseline moves to the current fingers, so the next
								// comparison measures the spread since this step.
								StatusInfo.SUOFANG_firstPosition[0][0]=event.getX(0);
								StatusInfo.SUOFANG_firstPosition[0][1]=event.getY(0);
								StatusInfo.SUOFANG_firstPosition[1][0]=event.getX(1);
								StatusInfo.SUOFANG_firstPosition[1][1]=event.getY(1);

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}else if(nowStatusInfo == StatusInfo.SUO_START){
						//缩小，保存旧的缩放中心坐标，以便坐标变换
						if(multiple>StatusInfo.minScale-2){
							// Zoom out is the exact inverse, (p + c·step)/(1 + step) = c + (p −
							// c)/(1 + step). So x = 720 returns to (720 + 50)/1.1 = 700, and sizes
							// divide by 1 + step.
							multiple -= siteScaleStep;
							try {
								JSONArray jsonNodeList = solveJson.getJSONArray("nodes");
								for(int i = 0;i<jsonNodeList.length();i++){
									JSONObject json = jsonNodeList.getJSONObject(i);
									if(keyscontainsKey(json.keys(),"position")){
										double[] p = (double[])json.get("position");
										json.put("position",new double[]{(p[0]+canvas.getWidth()*siteScaleStep/2)/(1+siteScaleStep),(p[1]+canvas.getHeight()*siteScaleStep/2)/(1+siteScaleStep)});
										JSONObject style = json.getJSONObject("style");
										double r = style.getDouble("r");
										double LaTeXImgWidth = style.getDouble("LaTeXImgWidth");
										double LaTeXImgHeight = style.getDouble("LaTeXImgHeight");
										style.put("r", r/(1+siteScaleStep));
										style.put("LaTeXImgWidth", LaTeXImgWidth/(1+siteScaleStep));
										style.put("LaTeXImgHeight", LaTeXImgHeight/(1+siteScaleStep));
									}
								}
								StatusInfo.SUOFANG_firstPosition[0][0]=event.getX(0);
								StatusInfo.SUOFANG_firstPosition[0][1]=event.getY(0);
								StatusInfo.SUOFANG_firstPosition[1][0]=event.getX(1);
								StatusInfo.SUOFANG_firstPosition[1][1]=event.getY(1);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				}
				// Keeps a scrolling parent from taking over the gesture once the fingers move.
				// ACTION_CANCEL releases it again.
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_UP:
				// Lifting the finger returns to IDLE from any gesture state and clears the drag
				// target.
				if (nowStatusInfo == StatusInfo.DRAG_GING || nowStatusInfo == StatusInfo.MOVING || nowStatusInfo == StatusInfo.DRAG_START || nowStatusInfo == StatusInfo.MOVE_START || nowStatusInfo == StatusInfo.SUO_START || nowStatusInfo == StatusInfo.FANG_START || nowStatusInfo == StatusInfo.SUOFANG_ING ) {
					StatusInfo.nowStatus = StatusInfo.IDLE;
					StatusInfo.dragTargetId = 0;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				getParent().requestDisallowInterceptTouchEvent(false);
				StatusInfo.nowStatus = StatusInfo.IDLE;
				StatusInfo.dragTargetId = 0;
				break;
			default:
				break;
			}
			// Redraws after every handled event so moved or scaled nodes show.
			invalidate();
		}
		return true;
	}

	//根据坐标寻找节点
	public JSONObject judgeBorder(double dx,double dy){
		// Returns the first node in list order whose circle contains the point (distance ≤ r), or
		// null if none does or the JSON can't be read. Where nodes overlap, the earlier node wins,
		// even though draws paints later ones on top.
		try {
			JSONArray jsonNodeList = solveJson.getJSONArray("nodes");
			for (int i = 0; i < jsonNodeList.length(); i++) {
				JSONObject json = jsonNodeList.getJSONObject(i);
				if(keyscontainsKey(json.keys(),"position")){
					double[] nodePosition = (double[])json.get("position");
					double nodeRadius = json.getJSONObject("style").getDouble("r");
					double distance = getDistance(dx, dy, nodePosition[0], nodePosition[1]);
					if (distance <= nodeRadius) {
						return json;
					}
				}
			}
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	public JSONObject findNodeById(int id){
		// Linear scan returning the first node with this id, or null when none matches or reading
		// fails.
		try {
			JSONArray jsonNodeList = solveJson.getJSONArray("nodes");
			for(int i = 0;i<jsonNodeList.length();i++){
				JSONObject json = jsonNodeList.getJSONObject(i);
				if (id == json.getInt("id")) {
					return json;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	//获取两点之间距离
	public double getDistance(double x1,double y1,double x2,double y2){
		return  Math.sqrt(Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2));
	}
	//初始化节点坐标
	public void initPosition(JSONObject json,Double width,Double height){
		try {
			//按层级给节点排序，存入map
			JSONArray allNodes = new JSONArray();
			JSONArray kgNode = new JSONArray();
			JSONArray nodes = json.getJSONArray("nodes");
			for(int i = 0;i<nodes.length();i++){
				JSONObject node = nodes.getJSONObject(i);
				allNodes.put(node);
				if ("kg".equals(node.getJSONObject("attribute").getString("nodeType"))) {
					kgNode.put(node);
				}
				//根据节点属性设置节点图片
				if (keyscontainsKey(node.getJSONObject("attribute").keys(),"reasonType")) {
					if ("conclusion".equals(node.getJSONObject("attribute").getString("reasonType"))) {
						node.put("image", "green");
					}else {
						node.put("image", "blue");
					}
				}else {
					node.put("image", "blue");
				}

				if (keyscontainsKey(node.getJSONObject("attribute").keys(),"nodeType") && "kg".equals(node.getJSONObject("attribute").getString("nodeType"))) {
					node.put("image", "pink");
				}
			}
			// Groups nodes by attribute level. levels holds each distinct level once, so each node
			// lands in exactly one list.
			List<Integer> levels = new ArrayList<Integer>();
			Map<Integer,List<JSONObject>> map = new HashMap<Integer, List<JSONObject>>();
			for (int i = 0; i < allNodes.length(); i++) {
				JSONObject j = allNodes.getJSONObject(i);
				int k = j.getJSONObject("attribute").getInt("level");
				if (levels.indexOf(k)<0) {
					levels.add(k);
					map.put(k, new ArrayList<JSONObject>());
				}

			}
			for (int i = 0;i<allNodes.length();i++) {
				JSONObject n = allNodes.getJSONObject(i);
				int l = n.getJSONObject("attribute").getInt("level");
				for (int j = 0; j < levels.size(); j++) {
					if (l == levels.get(j)) {
						List<JSONObject> list = map.get(l);
						list.add(allNodes.getJSONObject(i));
						map.put(l, list);
					}
				}
			}
			//节点按层级升序排序
			Collections.sort(levels);
			//层级内按同级排序
			for (int level:levels) {
				List<JSONObject> nList = map.get(level);
				// Within a level, nodes sort in ascending attribute order by subtraction. A node
				// missing order compares as equal.
				Collections.sort(nList, new Comparator<JSONObject>(){
					@Override
					public int compare(JSONObject arg0, JSONObject arg1) {
						try {
							return arg0.getJSONObject("attribute").getInt("order")-arg1.getJSONObject("attribute").getInt("order");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return 0;

					}
				});
				map.put(level, nList);
			}
			//给每个节点设值坐标
			double cHeight=0;
			for(int levelKey:levels){
				List<JSONObject> nList = map.get(levelKey);
				double nodeRadius = 5;
				if (nList.size()>0) {
					nodeRadius = nList.get(0).getJSONObject("style").getDouble("r");
				}
				//根据节点个数和结点大小确定左右坐标取值范围
				double widthSum = 0;
				double heightMax = 0;
				for (int j = 0; j < nList.size(); j++) {
					JSONObject j1 = nList.get(j);
					double niw = j1.getJSONObject("style").getDouble("LaTeXImgWidth");
					double nih = j1.getJSONObject("style").getDouble("LaTeXImgHeight");
					if (nodeRadius>=niw) {
						// Each node takes max(2r, LaTeX width) of row width, and the gaps add 2r
						// between neighbours.
						widthSum+=2*nodeRadius;
					}else {
						widthSum+=niw;
					}
					// heightMax is the tallest 2r plus image height in the row, used below for the
					// gap to the next row.
					if (nodeRadius*2+nih>heightMax) {
						heightMax = nodeRadius*2+nih;
					}
				}

				//固定层级垂直间距
				double nodeSpace = nodeRadius/4;
				//同级节点水平间距
				double horizontalSpace = nodeRadius*2;
				// nLenStart centres the row, whose total width is widthSum plus 2r between
				// neighbours. For width 1000, r = 35 and image widths 20 and 100: widthSum = 70 +
				// 100 = 170 and start = (1000 − 240)/2 = 380. The centres are then 415 and 450 +
				// 50 + 70 = 570, and the row ends at 620.
				double nLenStart = (width-(widthSum+(nList.size()-1) * nodeRadius*2 ))/2;

				double nLenEnd = 0;
				//首层纵坐标起点
				if (cHeight == 0) {
					// Only the first level starts at r; later levels start where the previous one
					// ended. Every row's y is this value plus 100.
					cHeight = 1 * nodeRadius;
				}

				//放置当前级节点,当只有1个节点时，居中显示
				if (nList.size() == 1) {
					JSONObject nodeOne = nList.get(0);
					if ("step".equals(nodeOne.getJSONObject("attribute").getString("nodeType"))) {
						nodeOne.put("position",new double[]{width/2,cHeight + 100});
					}else {
						nodeOne.put("position",new double[]{1200,cHeight + 100});
					}
				}else {

					for(int k = 0;k<nList.size();k++){
						JSONObject knode = nList.get(k);
						double iw = knode.getJSONObject("style").getDouble("LaTeXImgWidth");
						double ih = knode.getJSONObject("style").getDouble("LaTeXImgHeight");
						if (nodeRadius>=iw) {
							// Each node advances the cursor by half its slot, then the 2r gap
							// (none before the first), then the other half.
							nLenEnd = nLenStart+nodeRadius+(k>0?horizontalSpace:0);
							if ("step".equals(knode.getJSONObject("attribute").getString("nodeType"))) {
								knode.put("position",new double[]{nLenEnd,cHeight + 100});
							}else {
								knode.put("position",new double[]{1200,cHeight + 100});
							}
							nLenStart = nLenEnd + nodeRadius;
						}else {
							nLenEnd = nLenStart+iw/2+(k>0?horizontalSpace:0);
							if ("step".equals(knode.getJSONObject("attribute").getString("nodeType"))) {
								knode.put("position",new double[]{nLenEnd,cHeight + 100});
							}else {
								knode.put("position",new double[]{1200,cHeight + 100});
							}
							nLenStart = nLenEnd + iw/2;
						}

					}

				}

				// The next row starts 2r + heightMax + r/4 lower. With r = 35 and a tallest image
				// of 40, that is 70 + 110 + 8.75 = 188.75.
				cHeight = cHeight +nodeRadius*2 +heightMax + nodeSpace;
			}

			double rgHeight = cHeight;
			// height becomes the total laid-out height, replacing the value passed to the
			// constructor.
			this.height = rgHeight;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("--------------\u5e03\u5c40\u5b8c\u6bd5-----------------");
	}

	private Bitmap decodeRawResource(int id) {
		// The stream is closed in finally whether decoding succeeds or throws. A null decode
		// result is returned as it is.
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

	public void initCanvas() {
		// All three node bitmaps must be loaded before draws scales them.
		blueNode = decodeRawResource(R.mipmap.img_zhuangtai1_lan);
		greenNode = decodeRawResource(R.mipmap.img_zhuangtai2_lv);
		pinkNode = decodeRawResource(R.mipmap.img_zhuangtai4_pink);
		try {
			JSONArray jsonNodeList = solveJson.getJSONArray("nodes");

			for(int i = 0 ;i<jsonNodeList.length();i++){
				JSONObject json = jsonNodeList.getJSONObject(i);
				//转化LaTex图片
				String str = json.getString("LaTeXImg").split(",")[1];
				byte[] input = Base64.decode(str,Base64.DEFAULT);
				Bitmap b = BitmapFactory.decodeByteArray(input, 0, input.length);
				latexBitmaps.put(json.getInt("id"), b);
				JSONObject style = new JSONObject();
				// Every node gets the same r of 35 and an image box 1.7 times the decoded bitmap's
				// pixel size. This new style replaces any existing one.
				style.put("r", 35);
				style.put("LaTeXImgWidth", b.getWidth()*1.7);
				style.put("LaTeXImgHeight", b.getHeight()*1.7);
				json.put("style", style);
			}


			// Layout reads the styles just set, so it must run after this loop.
			this.initPosition(solveJson,width,height);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Called with this view when a node is touched. setOnClickListener keeps it here instead of
	 * handing it to View.
	 */
	private OnClickListener myListener;
	private onViewClick mViewClick;
	@Override
	public void setOnClickListener(OnClickListener l) {
		myListener = l;
	}
	/**
	 * Receives the node JSONObject under the finger at touch-down.
	 */
	public interface onViewClick{
		public void onClick(JSONObject node);
	}
	public void jtViewClick(onViewClick viewClick){
		mViewClick = viewClick;
	}
}
