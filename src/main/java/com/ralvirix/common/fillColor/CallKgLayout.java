/*
 * Asks the MathKgLayout service for the sub-question layout of a whole paper: it sends every page
 * as JSON without its image data and returns the reply as text.
 */
package com.ralvirix.common.fillColor;

import Api.MathKgLayout;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.json.JSONArray;

public class CallKgLayout {
    /**
     * 调用kg数据服务获取小题布局信息
     * 
     * @param paper
     *            整张试卷
     * @return 返回分解后的试卷
     */
    public static String callKgLayoutForCorrect(JSONArray paper) {
        MathKgLayout mathKgLayout = new MathKgLayout();
        String strSuite = "";
        try {
            JSONObject object = new JSONObject();
            com.alibaba.fastjson.JSONArray page = new com.alibaba.fastjson.JSONArray();
            int length = paper.length();
            for (int i = 0; i < length; i++) {
                // Each org.json page is turned into fastjson through its text form. The parsed
                // copy is a separate object, so removing "imagedata" does not change the caller's
                // paper.
                String str = paper.getJSONObject(i).toString();
                com.alibaba.fastjson.JSONObject jsonPage = JSON
                        .parseObject(str);
                jsonPage.remove("imagedata");
                page.add(jsonPage);
            }
            object.put("page", page);
            System.out.println(object.get("page"));
            Log.e("CallKgLayout", JSON.toJSONString(object));
            strSuite = mathKgLayout.mathKgLayoutForCorrect(object).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This stays the empty string if any step before the service call returns throws.
        return strSuite;
    }
}
