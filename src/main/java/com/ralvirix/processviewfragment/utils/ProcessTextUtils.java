/*
 * Turns solution data from JSON into display text and canvas measurements. loadStepData joins each
 * step's name, run through the LaTeX helper, into one line-broken string. getJtCanvasHeight
 * decodes each node's Base64 image to get its size, groups the step nodes by level, sorts them,
 * and sums per-level heights. The two methods share no state.
 */
package com.ralvirix.processviewfragment.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.ralvirix.latexview.latex.StringLaTeXUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessTextUtils {

    /**
     * The element at index 1 is the answer. Any exception, such as a missing "name" key, returns
     * "".
     */
    public String loadStepData(JSONArray jsonArray) {
        try {
            String stepStr = "";
            // name属性就是解题步骤
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                if (i==1) {
                    stepStr += "答案:<br/>　　"+ StringLaTeXUtil.makeLaTeX(obj.getString("name").replaceAll("data@","变量"),0).replaceAll("<br/>","")+"<br/>　　";
                    continue;
                } else if (i == jsonArray.length() -1) {
                    stepStr += StringLaTeXUtil.makeLaTeX(obj.getString("name").replaceAll("data@","变量"),0).replaceAll("<br/>","");
                } else if(i == 0){
                    stepStr += StringLaTeXUtil.makeLaTeX(obj.getString("name").replaceAll("data@","变量"),0).replaceAll("<br/>","")+"<br/>";
                }else{
                    stepStr += StringLaTeXUtil.makeLaTeX(obj.getString("name").replaceAll("data@","变量"),0).replaceAll("<br/>","")+"<br/>　　";
                }

            }
            // Strips LaTeX \left and \right sizing before parentheses and bars, so
            // "\left(x\right)" becomes "(x)".
            stepStr = stepStr.replaceAll("\\\\right[)]",")").replaceAll("\\\\left[(]","(")
                    .replaceAll("\\\\right[|]","|").replaceAll("\\\\left[|]","|");
            return stepStr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the layout height in pixels, or 2000 if the JSON lacks an expected key.
     */
    public int getJtCanvasHeight(JSONObject jtData, double width){
        int height;
        try {
            // Works on a reparsed copy, so the style and position written below never reach
            // jtData.
            JSONObject jsonObject = new JSONObject(jtData.toString());
            JSONArray chartsArr = new JSONArray();
            JSONArray nodes = jsonObject.getJSONArray("nodes");
            for(int i=0; i < nodes.length(); i++){
                JSONObject node = nodes.getJSONObject(i);
                //把LaTeX换算为图片信息添加到节点样式style中
                if(node.has("LaTeXImg")){
                    String img = node.getString("LaTeXImg");
                    // Only the text after the first comma is Base64-decoded.
                    byte[] decode = Base64.decode(img.split(",")[1], Base64.DEFAULT);
                    Bitmap bm = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                    // Bitmap size is scaled by 2.5, so a 40x20 image becomes 100x50. Every node
                    // with an image gets radius 50.
                    double scale = 2.5;
                    double LaTeXImgWidth = bm.getWidth()*scale;
                    double LaTeXImgHeight = bm.getHeight()*scale;
                    int r = 50;
                    JSONObject style =  new JSONObject();
                    style.put("r",r);
                    style.put("LaTeXImgWidth",LaTeXImgWidth);
                    style.put("LaTeXImgHeight",LaTeXImgHeight);
                    node.put("style",style);
                    // Only step nodes that carry an image take part in the height. A step node
                    // without LaTeXImg is skipped.
                    if("step".equals(node.getJSONObject("attribute").getString("nodeType"))){
                        chartsArr.put(node);
                    }
                }
            }
            List<Integer> levels = new ArrayList<>();
            Map<Integer, List<JSONObject>> LevelChartsArr =  new HashMap<>();
            for(int i=0; i<chartsArr.length(); i++){
                int l = chartsArr.getJSONObject(i).getJSONObject("attribute").getInt("level");
                // levels keeps each distinct level once, in first-seen order, with an empty list
                // for each.
                if(levels.indexOf(l)<0){
                    levels.add(l);
                    LevelChartsArr.put(l,new ArrayList<JSONObject>());
                }
            }

            for(int i=0; i<chartsArr.length(); i++){
                int l = chartsArr.getJSONObject(i).getJSONObject("attribute").getInt("level");
                // levels has no duplicates, so each node matches one level and is added once.
                for(int j=0; j<levels.size(); j++){
                    if(l == levels.get(j)){
                        List<JSONObject> arr = LevelChartsArr.get(l);
                        arr.add(chartsArr.getJSONObject(i));
                        LevelChartsArr.put(l,arr);
                    }
                }
            }

            // Levels are laid out in ascending order, and nodes within a level in ascending
            // "order".
            Collections.sort(levels);
            for(int level:levels){
                List<JSONObject> chartArr = LevelChartsArr.get(level);
                Collections.sort(chartArr, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject o1, JSONObject o2) {
                        try {
                            return o1.getJSONObject("attribute").getInt("order") - o2.getJSONObject("attribute").getInt("order");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });
                LevelChartsArr.put(level,chartArr);
            }

            // 逐层累加y坐标，得到画布高度
            double y = 0;
            for (int level:levels) {
                List<JSONObject> chartArr =LevelChartsArr.get(level);
                // 取本层第一个节点的半径
                double maxR = 20;
                // Every level list holds at least one node, so maxR comes from the first node's r,
                // which is 50 here.
                if(chartArr.size() > 0) {
                    maxR = chartArr.get(0).getJSONObject("style").getDouble("r");
                }

                // 本层节点中最大的占用高度
                double maxLevelHeight = 0;
                for(int i=0; i < chartArr.size(); i++){
                    JSONObject obj = chartArr.get(i);
                    double maxLaTeXImgWidth = obj.getJSONObject("style").getDouble("LaTeXImgWidth");
                    double maxLaTeXImgHeight = obj.getJSONObject("style").getDouble("LaTeXImgHeight");
                    // The height a node takes up is its circle diameter plus its image height.
                    double maxChaoChu = 2 * maxR + maxLaTeXImgHeight;

                    if (maxChaoChu > maxLevelHeight) {
                        maxLevelHeight = maxChaoChu;
                    }
                }
                // Each level advances y by r/4 + 2r + maxLevelHeight. For one level with r=50 and
                // image height 50: maxLevelHeight=150, y=50+12.5+100+150=312.5.
                double qujian = maxR / 4;
                double yiliangti = 2 * maxR;
                double linggan = 1;
                // y is zero only before the first level, which starts at one radius down.
                if(y == 0){
                    y = linggan * maxR;
                }
                // 本层只有一个节点时放在画布水平中间
                if(chartArr.size() == 1){
                    // Only affects the copy, and the height does not depend on it.
                    chartArr.get(0).put("position", new double[]{width/2,y});
                }

                yiliangti = yiliangti + maxLevelHeight;
                y =  y + qujian + yiliangti;
            }
            // Truncates, so 312.5 gives 312. With no image-bearing step nodes the height is 0.
            height = (int) y;
        } catch (JSONException e) {
            e.printStackTrace();
            height = 2000;
        }

        return height;
    }

}
