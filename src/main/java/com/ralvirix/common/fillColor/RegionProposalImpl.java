/*
 * Turns an image request into a typeset layout string. callLayoutModel hands the request's "img"
 * value to NnRegionProposalImpl. regionSerialize then merges the returned printed and handwriting
 * boxes into one list ordered from top to bottom. regionPropose passes that list to MathKgLayout
 * as fastjson and returns the result as text. The methods hold no state and are chained only
 * inside regionPropose.
 */
package com.ralvirix.common.fillColor;

import Api.MathKgLayout;

import android.util.Log;

import com.alibaba.fastjson.JSON;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionProposalImpl {

    /**
     * Returns null for null input, and an empty string if any step throws, because typeSetResult
     * keeps its initial value in that case.
     */
    public String regionPropose(JSONObject srcImageJson) {

        if(srcImageJson == null) {
            return null;
        }
        String typeSetResult = "";
        try {


            long  start=System.currentTimeMillis();//计时
            Log.e("时间",start+"");
            JSONObject regionLoc = callLayoutModel(srcImageJson);


            JSONObject jsonObject = regionSerialize(regionLoc);//按照顺序排序
            Log.e("请求rpc需要的时间",(System.currentTimeMillis()-start)+jsonObject.toString());

            MathKgLayout mathKgLayout = new MathKgLayout();
            if(jsonObject == null || "".equals(jsonObject)) {
                typeSetResult = "";
            }else{
                // MathKgLayout takes fastjson objects, so the org.json result is converted by
                // reparsing its text.
                com.alibaba.fastjson.JSONObject messageObj = JSON.parseObject(jsonObject.toString());
                com.alibaba.fastjson.JSONObject jsonObject1 = mathKgLayout.mathKgLayoutForSplitSection(messageObj);
                Log.e("请求kg需要的时间",(System.currentTimeMillis()-start)+jsonObject1.toString());
                typeSetResult = jsonObject1.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return typeSetResult;
    }






    public JSONObject callLayoutModel(JSONObject srcImageJson) {
        if(srcImageJson == null) {
            return null;
        }
        NnRegionProposalImpl reProImpl = new NnRegionProposalImpl();
        String header = "";
        try {
            // A missing "img" key throws JSONException, which is only logged, so header stays
            // empty and is still passed to propose.
            header = srcImageJson.getString("img");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject regionImage = reProImpl.propose(header);
        return regionImage;
    }

    /**
     * Expects "printed" and "handwriting" arrays of loc arrays, plus "height" and "width"; any
     * missing key throws JSONException, and the method then returns null.
     */
    public JSONObject regionSerialize(JSONObject inputJSon) {
        try {
            long  start=System.currentTimeMillis();//计时

        if (inputJSon == null){
            return null;
        }



            JSONArray texts = inputJSon.getJSONArray("printed");
            JSONArray texts2 = inputJSon.getJSONArray("handwriting");

            JSONArray texts3 = new JSONArray();
            // Printed boxes are appended before handwriting boxes, and each entry records its
            // source list in "font" so the two kinds can still be told apart after sorting.
            for(int i=0;i<texts.length();i++)
            {
                JSONObject t = new JSONObject();
                t.put("loc",texts.getJSONArray(i));
                t.put("font","printed");
                texts3.put(t);
            }
            for(int i=0;i<texts2.length();i++)
            {
                JSONObject t = new JSONObject();
                t.put("loc",texts2.getJSONArray(i));
                t.put("font","handwriting");
                texts3.put(t);
            }
            //按照顺序排序
            for(int i=0;i<texts3.length()-1;i++) {
                int k = i + 1;
                for (int j = k; j < texts3.length(); j++) {
                    if((texts3.getJSONObject(i).getJSONArray("loc").getInt(1)+texts3.getJSONObject(i).getJSONArray("loc").getInt(3))/2>(texts3.getJSONObject(j).getJSONArray("loc").getInt(1)+texts3.getJSONObject(j).getJSONArray("loc").getInt(3))/2) {
                        JSONObject flag = texts3.getJSONObject(i);
                        texts3.put(i, texts3.getJSONObject(j));
                        texts3.put(j, flag);
                    }
                }

            }
            JSONObject rJson = new JSONObject();
            rJson.put("height",inputJSon.getInt("height"));
            rJson.put("width",inputJSon.getInt("width"));
            rJson.put("texts",texts3);
        Log.e("regionSerialize: ",System.currentTimeMillis()-start+"");
        return rJson;

    } catch (JSONException e) {
        e.printStackTrace();
    }
        return null;
    }






}
