/*
 * Crops regions out of a page bitmap and returns them as Base64 text with line breaks removed.
 * cutImageByLoc cuts one [x1, y1, x2, y2] rectangle. getSplitImage looks through a layout result
 * (suites, then sections) for the section whose loc matches a given one. It then joins the crops
 * of that section's stem, the stem's figures and every askanswer box, in that order, through
 * StemAnswerStitching.
 */
package com.ralvirix.common.fillColor;

import android.graphics.Bitmap;

import com.ralvirix.common.Base64Tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CutImage {

    /**
     * 根据坐标截取图片
     */
    public static String cutImageByLoc(JSONArray loc, Bitmap bm) {
        // This starts as the full image, so every fallback path encodes the uncropped page.
        Bitmap bmsubject = bm;
        try {
            int w  = bm.getWidth();
            int h  = bm.getHeight();
            int x1 = loc.getInt(0);
            int y1 = loc.getInt(1);
            int x2 = loc.getInt(2);
            int y2 = loc.getInt(3);
            // 起点超出图片范围时返回原图，终点超出时截到图片边缘
            if (x1 < w && y1 < h) {
                // The end point is clamped to the bitmap edge while the start is kept. With w =
                // 100, x1 = 80 and x2 = 120, the width becomes 20 instead of 40.
                int wh = x2 > w ? w - x1 : x2 - x1, hh = y2 > h ? h - y1
                        : y2 - y1;
                bmsubject = Bitmap.createBitmap(bm, x1, y1, wh, hh);
            }
        } catch (Exception e) {
            // A missing coordinate, or a rectangle that createBitmap rejects (such as a negative
            // x1 or an x2 below x1), ends up here, and the whole image is encoded instead.
            e.printStackTrace();
            return Base64Tools.bitmapToBase64(bmsubject).replaceAll("\\n", "");
        }
        return Base64Tools.bitmapToBase64(bmsubject).replaceAll("\\n", "");
    }

    /**
     * KG拆分小题：按小题坐标拼接题干、图形和答案截图
     */
    public static String getSplitImage(JSONObject suite, JSONArray sectionloc,
                                       Bitmap bm) {
        try {
            // The result is null when there is no "suites" array or when no section matches.
            if (suite.has("suites")) {
                JSONArray suites = suite.getJSONArray("suites");
                int slen = suites.length();
                for (int j = 0; j < slen; j++) {
                    JSONObject su = suites.getJSONObject(j);
                    if (su.has("sections")) {
                        JSONArray sections = su.getJSONArray("sections");
                        int len = sections.length();
                        String stem_answer = "";
                        for (int i = 0; i < len; i++) {
                            JSONObject sectionjson = sections.getJSONObject(i);
                            // Sections are matched by comparing their loc array with sectionloc
                            // through JSONArray.equals. A section that lacks "loc" throws
                            // JSONException, which makes the whole call return null.
                            if (sectionloc.equals(sectionjson
                                    .getJSONArray("loc"))) {
                                if (sectionjson.has("stem")) {
                                    JSONObject stem = sectionjson
                                            .getJSONObject("stem");// 题干
                                    // The stem crop is the base image that figures and answers are
                                    // stitched onto. If the section has no stem, stitching starts
                                    // from an empty string.
                                    stem_answer = cutImageByLoc(
                                            stem.getJSONArray("loc"), bm);
                                    if (stem.has("figure")) { // 有图形
                                        JSONArray figureList = stem
                                                .getJSONArray("figure");
                                        int l = figureList.length();
                                        for (int k = 0; k < l; k++) {
                                            JSONObject figure = figureList
                                                    .getJSONObject(k);
                                            String figureImg = "";
                                            figureImg = cutImageByLoc(
                                                    figure.getJSONArray("loc"),
                                                    bm);
                                            // Each figure crop is appended to the accumulated
                                            // result, so the order follows the figure array.
                                            stem_answer = StemAnswerStitching
                                                    .stemAnswerStitching(
                                                            stem_answer,
                                                            figureImg);
                                        }
                                    }
                                }
                                if (sectionjson.has("answer")) {
                                    JSONArray answerlist = sectionjson
                                            .getJSONArray("answer");
                                    int l = answerlist.length();
                                    for (int k = 0; k < l; k++) {
                                        JSONObject answer = answerlist
                                                .getJSONObject(k);
                                        String answerImg = "";
                                        // Answer entries without an askanswer array add nothing.
                                        if (answer.has("askanswer")) {
                                            JSONArray askanswerLIst = answer
                                                    .getJSONArray("askanswer");
                                            int al = askanswerLIst.length();
                                            for (int ll = 0; ll < al; ll++) {
                                                JSONObject askanswer = askanswerLIst
                                                        .getJSONObject(ll);
                                                answerImg = cutImageByLoc(askanswer
                                                        .getJSONArray("loc"), bm);
                                                stem_answer = StemAnswerStitching
                                                        .stemAnswerStitching(
                                                                stem_answer,
                                                                answerImg);
                                            }
                                        }
                                    }
                                }
                                // The method returns at the first match, even when the section has
                                // neither a stem nor an answer; in that case the result is the
                                // empty string.
                                return stem_answer;
                            }
                        }
                    }
                }

                return null;
            }
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
