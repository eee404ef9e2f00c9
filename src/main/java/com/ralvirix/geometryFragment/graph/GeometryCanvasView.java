/*
 * Draws one or more geometry figures described as JSON onto a custom Android View, fitting each
 * into the width and height given at construction. On every onDraw the canvas is stored in a
 * field, solveDataArray scales each figure from its own bounding box into that area with
 * GeometryUtils and centres it, and drawSymbolLine walks the transformed figures. For each figure,
 * point names and positions from UserAnswerGeometry are recorded in stepmap, segments are drawn,
 * and point labels are written, with segments and labels turned red when the optional linesColors
 * object lists them. A single Paint is shared by all drawing helpers, so the helpers set the
 * colour or style they need before drawing and several restore it afterwards.
 */
package com.ralvirix.geometryFragment.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.ralvirix.geometryFragment.utils.GeometryUtils;
import com.ralvirix.geometryFragment.utils.UserAnswerGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeometryCanvasView extends View{
	
	// 画布宽高
	public double width;
	public double height;
	public JSONArray linesColor;
	public JSONObject geometryJson;
	public Canvas canvas;  //画布
	public List<String> pointsStrs;  //储存点名称的列表
	Paint paint;  //画笔
	private boolean colorFlash = true;  //是否画阴影

	public String substring;  //储存点名称的字符串
	private JSONArray layoutGeometry;  //要画的图形解析数据
	private GeometryUtils geometryUtils = new GeometryUtils();  //实例化专门处理图形的工具类
	/**
	 * Keys are point names and values their screen x,y after scaling and centring; entries persist
	 * across figures and redraws, so a name reused by a later figure overwrites the earlier
	 * position.
	 */
	private Map<String, float[]> stepmap = new HashMap<String, float[]>();  //储存点坐标的Map
	/**
	 * When non-null, its "lines" array holds pairs of point names whose segment and end labels are
	 * drawn in red; null means nothing is highlighted.
	 */
	private JSONObject linesColors;  //要标色的图形

	/**
	 * 初始化
	 *
	 * @param width 画布宽度
	 * @param height 画布高度
	 * @param geometryData 要画的图形解析数据
	 */
	public GeometryCanvasView(Context context, double width, double height, JSONArray geometryData) {
		super(context);
		this.width = width;
		this.height = height;
		if (substring != null) {
			substring = substring.replaceAll(" ", "");  //去除所有空格
		}
		// Only the raw data is kept; solveDataArray re-derives scaled coordinates on every draw,
		// so a new width or height takes effect on the next redraw.
		this.layoutGeometry = geometryData;
		this.pointsStrs = new ArrayList<String>();
		this.paint = new Paint();
		this.paint.setColor(Color.BLACK);  //初始画笔颜色为黑色
		this.paint.setStrokeJoin(Paint.Join.ROUND);  // 设置画笔转弯的连接风格
		this.paint.setStrokeCap(Paint.Cap.ROUND);  // 设置笔刷的图形样式(体现在线的端点上)
		this.paint.setStrokeWidth(3f);  // 设置画笔的线条粗细
		this.paint.setTextSize(26);  // 设置画笔的字体大小
		this.paint.setAntiAlias(true);
	}

	/**
	 * @param width 画布宽度
	 * @param height 画布高度
	 * @param geometryData 要画的图形解析数据
	 * @param linesColors 要标色的图形
	 */
	public GeometryCanvasView(Context context, double width, double height, JSONArray geometryData,JSONObject linesColors) {
		super(context);
		this.width = width;
		this.height = height;
		if (substring != null) {
			substring = substring.replaceAll(" ", "");
		}
		this.layoutGeometry = geometryData;
		this.linesColors = linesColors;
		this.pointsStrs = new ArrayList<String>();  //储存点名称的列表

		this.paint = new Paint(); 
		this.paint.setColor(Color.BLACK);  // 设置画笔颜色为黑色
		this.paint.setStrokeJoin(Paint.Join.ROUND);  // 设置画笔转弯的连接风格
		this.paint.setStrokeCap(Paint.Cap.ROUND);  // 设置笔刷的图形样式(体现在线的端点上)
		this.paint.setStrokeWidth(3f);  // 设置画笔的线条粗细
		this.paint.setTextSize(26);  // 设置画笔的字体大小
		this.paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Every helper draws through this field rather than a parameter, so it has to be assigned
		// before draws runs.
		this.canvas = canvas;
		draws(colorFlash);
	}
	
	/**
	 * 开始绘制
	 */
	public boolean draws(boolean isColor) {
		// 获取解析数据
		JSONArray pointData = solveDataArray();

		try {
			// 画线和符号
			drawSymbolLine(pointData);
			System.out.println("-------------几何图绘画完成--------------------");
		} catch (Exception e) {
			return false;
		} finally {
			// 每次画完后通知清空
			pointsStrs = new ArrayList<String>();
		}
		// Reached whenever drawSymbolLine returns, which includes the case where it caught and
		// printed its own exception.
		return true;
	}

	/**
	 * 画线和符号
	 * @param paintData 处理后的图形数据
	 */
	private void drawSymbolLine(JSONArray paintData){
		try {
			for (int i = 0; i < paintData.length(); i++) {
				// 取数据
				JSONArray mapLine = new UserAnswerGeometry().relationLineCoordinate(paintData.getJSONObject(i));
				JSONObject lines = paintData.getJSONObject(i);
				// Records each named point's first two symbolloc values as its position in
				// stepmap.
				for (int k = 0; k < mapLine.length(); k++) {
					JSONObject symbolsss = mapLine.getJSONObject(k);
					JSONArray symbolss = symbolsss.getJSONArray("symbolloc");
					float[] temp = {symbolss.getInt(0), symbolss.getInt(1)};
					// 将符号坐标编号和符号坐标值存入map
					stepmap.put(symbolsss.getString("symbol"), temp);
				}
				// 画线
				drawLine(lines.getJSONArray("lines"), mapLine);
				// 画点名称
				drawSymbols(lines.getJSONArray("symbols"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 是否画阴影
	 */
	private boolean isTriangle(String mSymbol) {
		if(colorFlash){
			// 阴影是灰色的
			int left;
			Boolean isT = false;
			while ((left = mSymbol.indexOf("\u25b3")) != -1) {
				String tt = mSymbol.substring(left, left + 4);
				drawTriangle(stepmap.get(tt.substring(1, 2)), stepmap.get(tt.substring(2, 3)),
						stepmap.get(tt.substring(3, 4)));
				mSymbol = mSymbol.replace(tt, "");
				isT = true;
			}
			// Same for the LaTeX form: the nine characters of \triangle plus three names, e.g.
			// "\triangleABC" takes A, B and C from offsets 9 to 11; fewer than three characters
			// after the marker makes substring throw.
			while ((left = mSymbol.indexOf("\\triangle")) != -1) {
				String tt = mSymbol.substring(left, left + 12);
				drawTriangle(stepmap.get(tt.substring(9, 10)), stepmap.get(tt.substring(10, 11)),
						stepmap.get(tt.substring(11, 12)));
				mSymbol = mSymbol.replace(tt, "");
				isT = true;
			}
			return isT ;
		}else{
			return true;
		}
	}


	/**
	 * 画灰色的三角形阴影
	 */
	private void drawTriangle(float[] stepA, float[] stepB, float[] stepC) {
		// A name absent from stepmap arrives here as null and the first moveTo throws
		// NullPointerException.
		Path p = new Path();
		p.moveTo(stepA[0], stepA[1]);
		p.lineTo(stepB[0], stepB[1]);
		p.lineTo(stepC[0], stepC[1]);
		p.close();
		// Light grey fill, then back to black so later lines and text are not grey; the fill
		// depends on the paint style being FILL at this point.
		this.paint.setColor(Color.rgb(211, 211, 211));
		this.canvas.drawPath(p, this.paint);
		this.paint.setColor(Color.BLACK);
	}

	/**
	 * 画线
	 *
	 * @param jsonLines 线的坐标数据
	 * @param mapLine 线和符号的坐标以及字符属性
	 */
	private boolean drawLine(JSONArray jsonLines, JSONArray mapLine){
		try {
			int linesSize = jsonLines.length();
			for (int i = 0; i < linesSize; i++) {
				JSONArray coordinates = jsonLines.getJSONArray(i);
				// 如果l数组中只有一个元素就为点，不画线
				if (coordinates.length() > 1) {
					// 标色判断
					if(drawLineHighlight(coordinates,mapLine)){
						// The colour is set for every segment in both branches, so red from a
						// highlighted segment never carries into the next one.
						this.paint.setColor(Color.RED);
					}else{
						this.paint.setColor(Color.BLACK);
					}
					
					// Only the first two points of an entry form the segment; any further points
					// are ignored.
					JSONArray start = coordinates.getJSONArray(0);
					JSONArray stop = coordinates.getJSONArray(1);
					// 画线
					this.canvas.drawLine(start.getInt(0), start.getInt(1), stop.getInt(0), stop.getInt(1), this.paint);
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 画线是否标色
	 * @param coordinates  线的坐标
	 * @param mapLine 线和符号的坐标以及字符属性
	 */
	private boolean drawLineHighlight( JSONArray coordinates ,JSONArray mapLine){
		if(this.linesColors == null){
			return false;
		}
		
		try {
			// Collects the names of mapLine points whose symbolloc equals either endpoint,
			// stopping at two; their order follows mapLine, not start and stop, which is why both
			// orders are compared below.
			JSONArray symbol = new JSONArray();
			JSONArray start = coordinates.getJSONArray(0);
			JSONArray stop = coordinates.getJSONArray(1);
			for (int k = 0; k < mapLine.length(); k++) {
				JSONObject symbolsss = mapLine.getJSONObject(k);
				if(symbolsss.getJSONArray("symbolloc").equals(start) || symbolsss.getJSONArray("symbolloc").equals(stop)){
					symbol.put(symbolsss.getString("symbol"));
				}
				if(2 == symbol.length()){
					break;
				}
			}
			
			if (this.linesColors.has("lines")) {
				// 所有要标记的线
				JSONArray highlights = this.linesColors.getJSONArray("lines");
				// 每条线的节点判断
				if(symbol.length()>1){
					String start1 = symbol.getString(0);
					String stop1 = symbol.getString(1);
					for (int j = 0; j < highlights.length(); j++) {
						JSONArray highlight = highlights.getJSONArray(j);
						String start2 = highlight.getString(0);
						String stop2 = highlight.getString(1);
						// Example: a segment from B to A matches the highlight pair ["A","B"]
						// through the second clause.
						if((start1.equals(start2) && stop1.equals(stop2)) || (start1.equals(stop2) && stop1.equals(start2))){
							return true;
						}
					}
				}else{
					// With fewer than two endpoint names the segment cannot be identified, so it
					// stays black.
					return false;
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * 验证点是否标色
	 */
	private boolean drawSymbolsHighlight(String symbol){
		if(this.linesColors == null){
			return false;
		}
		
		try {
			if (this.linesColors.has("lines")) {
				// 所有要标记的线
				JSONArray highlights = this.linesColors.getJSONArray("lines");
				// 每条线的节点判断
				for (int j = 0; j < highlights.length(); j++) {
					JSONArray highlight = highlights.getJSONArray(j);
					String start = highlight.getString(0);
					String stop = highlight.getString(1);
					// A label turns red if it is either end of any highlighted pair, so a label
					// named A or B is red whenever AB is highlighted.
					if(symbol.equals(start) || symbol.equals(stop)){
						return true;
					}
				}
			}
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 画点和角
	 * @param symbolData 点的数据
	 */
	private boolean drawSymbols(JSONArray symbolData){
		try {
			int pointsSize = symbolData.length();
			for (int m = 0; m < pointsSize; m++) {
				JSONObject pointData = symbolData.getJSONObject(m);
				JSONArray pointCoords = pointData.getJSONArray("symbolloc");
				String tempSymbol = pointData.getString("symbol");
				if("\\bot".equals(tempSymbol)){ // 特殊情况下的直角
					continue;
				}
				
				if(drawSymbolsHighlight(tempSymbol)){
					this.paint.setColor(Color.RED);
				}else{
					this.paint.setColor(Color.BLACK);
				}
				
				// symbolloc needs at least three points here; the label sits at the integer
				// midpoint of points 0 and 2, e.g. (10,20) and (30,41) give (20,30), and drawText
				// uses that y as the text baseline.
				JSONArray a = pointCoords.getJSONArray(0);
				JSONArray c = pointCoords.getJSONArray(2);
				// 在x，y坐标上绘制点名称
				this.canvas.drawText(tempSymbol, (a.getInt(0) + c.getInt(0)) / 2, (a.getInt(1) + c.getInt(1)) / 2,
						this.paint);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 对解析数据进行处理
	 */
	public JSONArray solveDataArray() {
		JSONArray coordinatArray = new JSONArray();
		try {
			for (int figTemp = 0; figTemp < layoutGeometry.length(); figTemp++) {

				JSONObject figureObj = layoutGeometry.getJSONObject(figTemp);
				// figureloc is read as [left, top, right, bottom] of the figure in source
				// coordinates.
				JSONArray figureCoord = figureObj.getJSONArray("figureloc");
				JSONObject geometry = figureObj.getJSONObject("content");
				// 图形本身的宽度
				int figureWidth = figureCoord.getInt(2) - figureCoord.getInt(0);
				// 高
				int figureHeight = figureCoord.getInt(3) - figureCoord.getInt(1);
				// 图形要缩放的比例
				double realSize1 = this.width / (figureWidth * 1.0);
				double realSize2 = this.height / (figureHeight * 1.0);
				// The smaller ratio keeps the whole figure inside both bounds. Example: a 600×400
				// area and a 200×100 figure give 3 and 4, so 3 is used, the figure becomes 600×300
				// and the centring offsets are 0 and 50. A zero-size axis gives an infinite ratio,
				// so the other axis decides.
				double realSize = realSize1 < realSize2 ? realSize1 : realSize2;
				// 对图形进行缩放处理
				geometry = geometryUtils.geometryScaling(geometry, realSize, figureCoord.getInt(0),
						figureCoord.getInt(1));
				// 图形居中的横向偏移
				int newFigureWidth = (int)(this.width - figureWidth * realSize) / 2;
				// 图形居中的纵向偏移
				int newFigureHeight = (int)(this.height - figureHeight * realSize) / 2;
				// 对图形进行居中处理
				geometry = geometryUtils.geometryCenter(geometry, newFigureWidth, newFigureHeight);
				// Each entry holds only "lines" and "symbols", since both GeometryUtils methods
				// build new objects with just those keys.
				coordinatArray.put(geometry);
			}
			return coordinatArray;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failure in any one figure discards the whole result.
		return null;
	}

	/**
	 * 画圆形
	 * @param value 圆坐标数据
	 */
	private void drawCircular(JSONArray value) {
		try {
			float centerX = (float) value.getDouble(0);
			float centerY = (float) value.getDouble(1);
			// value is [centerX, centerY, radius]; STROKE draws only the outline, and FILL is
			// restored because the triangle shading relies on it.
			float radius = (float) value.getDouble(2);

			this.paint.setStyle(Paint.Style.STROKE);
			this.canvas.drawArc(centerX + radius, centerY + radius, centerX - radius, centerY - radius, 0, 360, false, this.paint);
			this.paint.setStyle(Paint.Style.FILL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawarc(float[] start, float[] stop, float[] temp) {
		this.paint.setColor(Color.YELLOW);
		this.paint.setStyle(Paint.Style.STROKE);
		int[] pian = geometryUtils.getAngle(start, stop, temp);
		// A 40×40 box centred on the middle point, the angle's vertex, bounds the arc; pian holds
		// the start angle and sweep in degrees from getAngle.
		this.canvas.drawArc(stop[0]-20, stop[1]-20, stop[0]+20, stop[1]+20, pian[0], pian[1], false, this.paint);
		this.paint.setColor(Color.BLACK);
		this.paint.setStyle(Paint.Style.FILL);
	}

	private boolean isAngle(String mSymbol) {
		int left;
		while ((left = mSymbol.indexOf("\u2220")) != -1) {
			String tt = mSymbol.substring(left, left + 4);
			// 画角顶点右下角的弧
			this.paint.setColor(Color.YELLOW);
			drawarc(stepmap.get(tt.substring(1, 2)), stepmap.get(tt.substring(2, 3)), stepmap.get(tt.substring(3, 4)));
			mSymbol = mSymbol.replace(tt, "");
		}

		return false;
	}

}
