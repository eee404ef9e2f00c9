/*
 * Transforms a figure's JSON coordinates without touching the input: geometryScaling shifts every
 * point so the figure's top-left becomes the origin and multiplies by a factor, and geometryCenter
 * then adds fixed offsets. Both return a new object holding only "lines" and "symbols", or null
 * after logging when the input lacks those arrays or holds non-numeric values. In every coordinate
 * array even indices are treated as x and odd ones as y, and results are truncated to int.
 * getAngle supports arc drawing at a vertex by turning each arm into a 0–90 degree angle against
 * the horizontal.
 */
package com.ralvirix.geometryFragment.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 对图形进行相应处理的工具类
 */
public class GeometryUtils {

    /**
     * 图形缩放
     *
     * @param geometry 需要进行缩放的图形数据
     * @param needScale 需要进行缩放的比例
     */
    public JSONObject geometryScaling(JSONObject geometry, double needScale,int leftTopX, int leftTopY) {
        JSONObject result = new JSONObject();
        try {
            JSONArray lines = geometry.getJSONArray("lines");
            JSONArray symbols = geometry.getJSONArray("symbols");
            JSONArray resultLines = new JSONArray();
            for (int i = 0; i < lines.length(); i++) {//每条线
                JSONArray line = lines.getJSONArray(i);
                JSONArray tempLine = new JSONArray();
                for (int j = 0; j < line.length(); j++) {//两点
                    JSONArray coordinate = line.getJSONArray(j);//x,y
                    JSONArray tempCoordinate = new JSONArray();
                    for (int k = 0; k < coordinate.length(); k++) {
                        int int1 = coordinate.getInt(k);
                        if (k % 2 == 0) {//x1~xN
                            // Example: x 150 with leftTopX 100 and scale 3 becomes 150; the int
                            // cast truncates toward zero, so 10.9 becomes 10 and -0.5 becomes 0.
                            int1 = (int) ((int1 - leftTopX)* needScale);
                        } else {//y1~yN
                            int1 = (int) ((int1 - leftTopY) * needScale);
                        }
                      tempCoordinate.put(k, int1);
                  }
                  tempLine.put(j, tempCoordinate);
            }
            // 将线的开头0就是起点、结尾就是终点坐标点加入到线数组
            resultLines.put(i, tempLine);
        }
        // 将所有的线坐标加入返回结果
        result.put("lines", resultLines);
        
            // 对符号坐标放大
            JSONArray resultSymbols = new JSONArray();
        for (int i = 0; i < symbols.length(); i++) {
            JSONObject result_obj = new JSONObject();
            JSONObject symbolObj = symbols.getJSONObject(i);
            // Label points get the same shift and scale as line points, so labels stay aligned
            // with their segments.
            JSONArray dataArray = symbolObj.getJSONArray("symbolloc");
            JSONArray tempArray = new JSONArray();
            for (int j = 0; j < dataArray.length(); j++) {//角
                JSONArray coordinate = dataArray.getJSONArray(j);//x,y
                JSONArray tempCoordinate = new JSONArray();
                for (int k = 0; k < coordinate.length(); k++) {
                    int int1 = coordinate.getInt(k);
                    if (k % 2 == 0) {//x1~xN
                        int1 = (int) ((int1 - leftTopX) * needScale);
                    } else {//y1~yN
                        int1 = (int) ((int1 - leftTopY) * needScale);
                    }
                    tempCoordinate.put(k, int1);
                }
                  tempArray.put(j, tempCoordinate);
            }
            // 将另一个传入的符号名字也保存
            result_obj.put("symbol", symbolObj.getString("symbol"));
            result_obj.put("symbolloc", tempArray);
            resultSymbols.put(i, result_obj);
        }
        result.put("symbols", resultSymbols);
        return result;
    } catch (Exception e) {
        e.printStackTrace();
        Log.e("Geometry", "几何图缩放失败");
    }
    // Reached only after logging; if this null is passed to geometryCenter, that call logs its own
    // failure and also returns null.
    return null;
}

    /**
     * 图形居中处理
     *
     * @param geometry 原图形数据
     * @param widthtemp 横向偏移量
     * @param heighttemp 纵向偏移量
     */
    public JSONObject geometryCenter(JSONObject geometry, int widthtemp, int heighttemp) {
        // Pure translation with no scaling or rounding, so the offsets must already be in the
        // scaled units produced by geometryScaling.
        JSONObject result = new JSONObject();
        try {
        JSONArray lines = geometry.getJSONArray("lines");
        JSONArray symbols = geometry.getJSONArray("symbols");
        JSONArray resultLines = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {//每条线
            JSONArray line = lines.getJSONArray(i);
            JSONArray tempLine = new JSONArray();
            for (int j = 0; j < line.length(); j++) {//两点
                JSONArray coordinate = line.getJSONArray(j);//x,y
                JSONArray tempCoordinate = new JSONArray();
                for (int k = 0; k < coordinate.length(); k++) {
                    int int1 = coordinate.getInt(k);
                    if (k % 2 == 0) {//x1~xN
                        int1 = int1 + widthtemp;
                    } else {//y1~yN
                        int1 = int1 + heighttemp;
                    }
                    tempCoordinate.put(k, int1);
                }
                tempLine.put(j, tempCoordinate);
            }
            // 将线的开头0就是起点、结尾就是终点坐标点加入到线数组
            resultLines.put(i, tempLine);
        }
        // 将所有的线坐标加入返回结果
        result.put("lines", resultLines);

        // 对符号坐标来居中处理
        JSONArray resultSymbols = new JSONArray();
        for (int i = 0; i < symbols.length(); i++) {
            JSONObject result_obj = new JSONObject();
            JSONObject symbolObj = symbols.getJSONObject(i);
            JSONArray dataArray = symbolObj.getJSONArray("symbolloc");
            JSONArray tempArray = new JSONArray();
            for (int j = 0; j < dataArray.length(); j++) {//角
                JSONArray coordinate = dataArray.getJSONArray(j);//x,y
                JSONArray tempCoordinate = new JSONArray();
                for (int k = 0; k < coordinate.length(); k++) {
                    int int1 = coordinate.getInt(k);
                    if (k % 2 == 0) {//x1~xN
                        int1 = int1 + widthtemp;
                    } else {//y1~yN
                        int1 = int1 + heighttemp;
                    }
                    tempCoordinate.put(k, int1);
                }
                tempArray.put(j, tempCoordinate);
            }
            // 将另一个传入的符号名字也保存
            result_obj.put("symbol", symbolObj.getString("symbol"));
            result_obj.put("symbolloc", tempArray);
            resultSymbols.put(i, result_obj);
        }
        result.put("symbols", resultSymbols);
        return result;
    } catch (Exception e) {
        e.printStackTrace();
        Log.e("Geometry", "几何图缩放失败");
        }
        return null;
    }

    /**
     * 计算作用角的右下角坐弧的位置
     * @return 起始角度和扫过的角度
     */
    public int[] getAngle(float[] mLeftAngle, float[] leftVertex, float[] rightVertex) {
        // 计算两条斜线与轴的现实角度
        int left = getSpot(mLeftAngle, leftVertex);
        // Both arms are measured from leftVertex, the arc's centre in drawarc. Example: mLeftAngle
        // (10,0) and rightVertex (0,10) around (0,0) give 0 and 90, so the result is [0,90]. Since
        // getSpot ignores the signs of dx and dy, both angles fall in 0–90, which Canvas.drawArc
        // places in the lower-right quarter wherever the arms point.
        int right = getSpot(rightVertex, leftVertex);
        // 比较哪条角度大，弧线小就从哪边开始画
        return left > right ? new int[] { right, Math.abs(left - right) }
        : new int[] { left, Math.abs(left - right) };
     }

    /**
     * acos of |dx|/distance lies in [0, π/2], so the result is between 0 and 90. When the two
     * points coincide, 0/0 is NaN, and the int cast turns it into 0.
     */
    private int getSpot(float[] p3, float[] p4) {
        // Example: p3 (13,4) and p4 (10,0) give |dx| 3 over distance 5, and acos(0.6) ≈ 53.13
        // degrees truncates to 53.
        return (int) (Math.acos(Math.abs(p3[0] - p4[0]) / Math
                .sqrt((p3[0] - p4[0]) * (p3[0] - p4[0]) + (p3[1] - p4[1]) * (p3[1] - p4[1]))) / Math.PI * 180);
    }
}
