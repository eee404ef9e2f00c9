/*
 * Static helpers over recognition JSON. makeVisionsJson walks testpapers[0].topics, logs when
 * either level is missing, and returns the object it was given. stemImageMerge joins a stem's
 * steps into one text item whose image is stitched together step by step with StemAnswerStitching.
 * Both catch JSONException and print it instead of throwing.
 */
package com.ralvirix.common.fillColor;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessPicture {

    /**
     * 处理视觉接口返回图片json
     */
    public static JSONObject makeVisionsJson(JSONObject jsonObject, int width) {
        RecognizedImageUtils riu = new RecognizedImageUtils();
        try {
            // Only the first test paper is read. An empty testpapers array throws, is caught, and
            // the object comes back as given.
            if (jsonObject.has("testpapers")) {
                JSONArray testpapers = jsonObject.getJSONArray("testpapers");
                JSONObject testpaper = testpapers.getJSONObject(0);
                if (testpaper.has("topics")) {
                    JSONArray topics = testpaper.getJSONArray("topics");
                    for (int j = 0; j < topics.length(); j++) {
                        JSONObject topic = topics.getJSONObject(j);
                        if (topic.has("page")) {
                            JSONArray pages = topic.getJSONArray("page");
                        }
                    }
                } else {
                    Log.e("", "题目无数据");
                }
            } else {
                Log.e("", "识别无内容");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static JSONObject drawImg(JSONArray pages, JSONArray userstepresult) {
        return null;
    }

    /**
     * Merges stepArr into imagedata, content and type "text". Content is every step's content
     * joined in order, and imagedata is built by stitching each next step's image onto the running
     * result. An empty array or a missing content key throws and is caught, which returns an empty
     * JSONObject.
     */
    public static JSONObject stemImageMerge(JSONArray stepArr) {
        JSONObject stemImage = new JSONObject();
        try {
            JSONObject partData1 = stepArr.getJSONObject(0);
            StringBuffer content = new StringBuffer(partData1.getString("content"));
            if (stepArr.length() > 1) {
                for (int i = 1, length = stepArr.length(); i < length; i++) {
                    JSONObject step1 = stepArr.getJSONObject(i);
                    content.append(step1.getString("content"));
                    try {
                        // The running image is stored back into the first step object, which is
                        // the caller's own JSONObject, so stepArr[0].imagedata is changed after
                        // the call.
                        partData1.put("imagedata", StemAnswerStitching.stemAnswerStitching(partData1.getString
                                ("imagedata"), step1.getString("imagedata")));
                    } catch (Exception e) {
                        // If stitching fails, the image built so far is kept and that step's image
                        // is left out.
                        partData1.put("imagedata", partData1.getString("imagedata"));
                    }
                }
                stemImage.put("imagedata", partData1.getString("imagedata"));
            } else {
                stemImage.put("imagedata", stepArr.getJSONObject(0).getString("imagedata"));
            }
            stemImage.put("content", content);
            stemImage.put("type", "text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stemImage;
    }
}
