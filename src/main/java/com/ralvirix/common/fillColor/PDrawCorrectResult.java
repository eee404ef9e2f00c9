/*
 * Overlays grading marks, per-section scores and highlight boxes onto base64-encoded page images,
 * and returns the drawn image as a base64 string. Each public method decodes an image with
 * Base64Tools and pairs location boxes, read as [left, top, right, bottom], with match results
 * taken from JSON. It then hands them to a new PDrawImgOKORERROR: drawCutImgString for one region,
 * or drawImgBitmap for many. JSON failures are mostly caught and printed, after which a method
 * either returns null or draws whatever it had already gathered. The only state between calls is
 * the stored Context, which is passed to each drawer.
 */
package com.ralvirix.common.fillColor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ralvirix.common.Base64Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PDrawCorrectResult {

    /**
     * Used only to construct a PDrawImgOKORERROR in each call; no drawing state is kept between
     * calls.
     */
    private Context context;

    public PDrawCorrectResult(Context context) {
        this.context = context;
    }

    /**
     * For each location that carries its own "imagedata", draws that location's match result onto
     * its image and writes the drawn base64 back into the same JSONObject. allloc is therefore
     * modified in place, and the returned array holds those same objects. Locations without
     * "imagedata" are left out of the result.
     */
    public JSONArray drawOkOrErrorByCutImgByLoc(JSONArray allloc, JSONArray userstepresult) {
        PDrawImgOKORERROR pDrawImgOKORERROR = new PDrawImgOKORERROR(context);
        List<String> leng = new ArrayList<>();
        List<JSONArray> lins = new ArrayList<>();
        lins.add(new JSONArray());
        JSONArray result = new JSONArray();
        try {
            for (int i = 0; i < allloc.length(); i++) {
                JSONObject onlyloc = allloc.getJSONObject(i);
                JSONArray stemloc = onlyloc.getJSONArray("loc");
                if (onlyloc.has("imagedata")) {
                    String imagedata = onlyloc.getString("imagedata");
                    for (int j = 0; j < userstepresult.length(); j++) {
                        JSONObject userstepresultjson = userstepresult.getJSONObject(j);
                        // The last location takes the "userstepmatch" of the last userstepresult
                        // entry without comparing locations, and it breaks on the first pass of j.
                        // If userstepresult is empty, the inner loop never runs and the
                        // placeholder below is used instead.
                        if (i == allloc.length() - 1) {
                            JSONObject lastjson = userstepresult.getJSONObject(userstepresult.length() - 1);
                            String usetstepmatch = lastjson.getString("userstepmatch");
                            leng.add(usetstepmatch);
                            // 找到最后一个小问 画
                            try {
                                Bitmap bitmap = Base64Tools.stringToBitmap(imagedata);
                                String s = pDrawImgOKORERROR.drawCutImgString(bitmap, stemloc, usetstepmatch);
                                onlyloc.put("imagedata", s);
                            } catch (Exception e) {
                                onlyloc.put("imagedata", imagedata);
                            }
                            break;
                        } else {
                            JSONArray usersteploc = userstepresultjson.getJSONArray("usersteploc");
                            // Every other location is paired with the first entry whose
                            // "usersteploc" passes JSONArray.equals against the stem location.
                            if (stemloc.equals(usersteploc)) {
                                String usetstepmatch = userstepresultjson.getString("userstepmatch");
                                leng.add(usetstepmatch);
                                try {
                                    Bitmap bitmap = Base64Tools.stringToBitmap(imagedata);
                                    String s = pDrawImgOKORERROR.drawCutImgString(bitmap, stemloc, usetstepmatch);
                                    onlyloc.put("imagedata", s);
                                } catch (Exception e) {
                                    onlyloc.put("imagedata", imagedata);
                                }
                                break;
                            }
                        }
                    }
                    // When no entry was paired, a placeholder marker is appended, so leng gains an
                    // entry even for unmatched locations.
                    if (leng.size() != i + 1) {
                        leng.add("不进行批改");
                    }
                    result.put(onlyloc);
                }
            }
        } catch (Exception e) {
            // Any JSON failure stops the whole loop; locations already processed stay in the
            // returned array.
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Draws every region and its result onto one decoded image in a single call. allstemloc and
     * usetstepmatch are read as parallel lists, and -1 and true are passed as the last two
     * arguments, as in the other multi-region calls here.
     */
    public String drawAllOkAndERROR(List<JSONArray> allstemloc, List<String> usetstepmatch, String imagedata) {
        PDrawImgOKORERROR pDrawImgOKORERROR = new PDrawImgOKORERROR(context);
        Bitmap bitmap = Base64Tools.stringToBitmap(imagedata);
        String s = pDrawImgOKORERROR.drawImgBitmap(bitmap, allstemloc, usetstepmatch, -1, true);
        return s;
    }

    /**
     * Uses the same pairing as drawOkOrErrorByCutImgByLoc, but every location is collected whether
     * or not it has "imagedata", and all marks are drawn together on the single imagedata.
     */
    public String drawOkOrErrorByLocByImg(JSONArray allloc, JSONArray userstepresult, String imagedata) {
        List<String> leng = null;
        List<JSONArray> lins = null;
        PDrawImgOKORERROR pDrawImgOKORERROR = new PDrawImgOKORERROR(context);
        try {
            leng = new ArrayList<>();
            lins = new ArrayList<>();
            // The stemloc of location i sits at lins index i, alongside its match at leng index i.
            for (int i = 0; i < allloc.length(); i++) {
                JSONObject onlyloc = allloc.getJSONObject(i);
                JSONArray stemloc = onlyloc.getJSONArray("loc");
                for (int j = 0; j < userstepresult.length(); j++) {
                    JSONObject userstepresultjson = userstepresult.getJSONObject(j);
                    // As in the per-location method, the last location always takes the final
                    // entry's result without a location check.
                    if (i == allloc.length() - 1) {
                        JSONObject lastjson = userstepresult.getJSONObject(userstepresult.length() - 1);
                        String usetstepmatch = lastjson.getString("userstepmatch");
                        leng.add(usetstepmatch);
                        // 找到最后一个小问 画
                        break;
                    } else {
                        JSONArray usersteploc = userstepresultjson.getJSONArray("usersteploc");
                        if (stemloc.equals(usersteploc)) {
                            String usetstepmatch = userstepresultjson.getString("userstepmatch");
                            leng.add(usetstepmatch);
                            break;
                        }
                    }
                }
                // The placeholder keeps leng and lins the same length, one entry per location,
                // which drawImgBitmap relies on to pair them.
                if (leng.size() != i + 1) {
                    leng.add("不进行批改");
                }
                lins.add(stemloc);
            }
        } catch (Exception e) {
            // If parsing fails midway, the partial lists are still drawn, so only locations before
            // the failure get marks.
            e.printStackTrace();
        }

        Bitmap bitmap = Base64Tools.stringToBitmap(imagedata);
        String s = pDrawImgOKORERROR.drawImgBitmap(bitmap, lins, leng, -1, true);

        return s;
    }

    /**
     * Draws one question's result onto one page image. It returns null when the image, the region
     * or "matchresult" cannot be found.
     */
    public String drawImgCorrectQuestion(JSONArray imagedatas, JSONObject appjson) {
        PDrawImgOKORERROR pDrawImgOKORERROR = new PDrawImgOKORERROR(context);
        String usetstepmatch = "";
        int paperindex = 0;
        JSONArray stemloc = null;

        String imagedata = "";
        try {
            if (appjson.has("matchresult") && appjson.get("matchresult") != null) {
                usetstepmatch = appjson.getString("matchresult");
            }
            if (appjson.has("paperindex") && appjson.get("paperindex") != null) {
                paperindex = appjson.getInt("paperindex");
                if (paperindex == 0) {
                    paperindex = 1;
                }
                // Only odd indices are read: paperindex 1 reads index 1 and paperindex 2 reads
                // index 3, and a paperindex of 0 is treated as 1.
                imagedata = imagedatas.getString(paperindex * 2 - 1);
            }

            if (appjson.has("stemloc") && appjson.get("stemloc") != null) {
                stemloc = appjson.getJSONArray("stemloc");
            } else if (appjson.has("stepResult") && appjson.getJSONObject("stepResult") != null) {
                // Without "stemloc", the region becomes the bounding box of all "usersteploc"
                // boxes in stepResult.userstepresult.
                JSONObject stepResultObj = appjson.getJSONObject("stepResult");
                if (stepResultObj.has("userstepresult") && stepResultObj.getJSONArray("userstepresult") != null) {
                    stemloc = getLocWhenStemLocNothing(stepResultObj.getJSONArray("userstepresult"));
                }
            }
            // 没有stemloc时 取图片右侧中间的区域
            if (stemloc == null && !"".equals(imagedata)) {
                Bitmap bitmap = Base64Tools.stringToBitmap(imagedata);
                JSONArray stemloc2 = new JSONArray();
                stemloc = stemloc2;
                // The integer division happens before the multiply, so a 1000x1200 image gives
                // [666, 400, 1000, 800]. That box is the right third in width and the middle third
                // in height.
                stemloc2.put(bitmap.getWidth() / 3 * 2);
                stemloc2.put(bitmap.getHeight() / 3 * 1);
                stemloc2.put(bitmap.getWidth());
                stemloc2.put(bitmap.getHeight() / 3 * 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached after a caught exception, so a lookup failure that leaves the image, region
        // or match unset ends in null rather than a draw.
        if ("".equals(imagedata) || stemloc == null || "".equals(usetstepmatch)) {
            return null;
        }
        Bitmap bitmap = Base64Tools.stringToBitmap(imagedata);
        return pDrawImgOKORERROR.drawCutImgString(bitmap, stemloc, usetstepmatch);
    }

    /**
     * Merges boxes into their common bounding box: the minimum of left and top, and the maximum of
     * right and bottom. For example, [10,20,100,80] and [50,5,200,60] give [10,5,200,80]. Entries
     * without "usersteploc" are skipped, and the method returns null if no entry has one. An entry
     * with fewer than four numbers throws; the exception is caught and the box built so far is
     * returned.
     */
    private JSONArray getLocWhenStemLocNothing(JSONArray userstepresults) {
        JSONArray temp = null;
        try {
            int count = userstepresults.length();
            for (int i = 0; i < count; i++) {
                JSONObject userstepObj = userstepresults.getJSONObject(i);
                // The first box seeds temp and is then merged with itself in the block below,
                // which leaves it unchanged.
                if (temp == null) {
                    if (userstepObj.has("usersteploc") && userstepObj.getJSONArray("usersteploc") != null) {
                        JSONArray userstepsLoc = userstepObj.getJSONArray("usersteploc");
                        temp = userstepsLoc;
                    }
                }
                if (temp != null) {
                    if (userstepObj.has("usersteploc") && userstepObj.getJSONArray("usersteploc") != null) {
                        JSONArray newJsonArray = new JSONArray();
                        JSONArray userstepsLoc = userstepObj.getJSONArray("usersteploc");
                        newJsonArray.put(Math.min(temp.getInt(0), userstepsLoc.getInt(0)));
                        newJsonArray.put(Math.min(temp.getInt(1), userstepsLoc.getInt(1)));
                        newJsonArray.put(Math.max(temp.getInt(2), userstepsLoc.getInt(2)));
                        newJsonArray.put(Math.max(temp.getInt(3), userstepsLoc.getInt(3)));
                        temp = newJsonArray;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * Here paperindex is 1-based into imgDatas, so 1 reads index 0, unlike drawImgCorrectQuestion.
     * The method returns null unless matchresult, stemloc and a page image are all found.
     */
    public String drawImgCorrectQuestionBitmap(List<String> imgDatas, JSONObject appjson) {
        PDrawImgOKORERROR pDrawImgOKORERROR = new PDrawImgOKORERROR(context);
        JSONArray stemloc = null;
        String imagedata = null;
        String usetstepmatch = "";
        try {
            if (appjson.has("matchresult") && appjson.get("matchresult") != null) {
                usetstepmatch = appjson.getString("matchresult");
            }
            if (appjson.has("stemloc") && appjson.get("stemloc") != null) {
                stemloc = appjson.getJSONArray("stemloc");
            }
            if (appjson.has("paperindex") && appjson.get("paperindex") != null) {
                int paperindex = appjson.getInt("paperindex");
                imagedata = imgDatas.get(paperindex - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (imagedata == null || stemloc == null || "".equals(usetstepmatch)) {
            return null;
        }
        Bitmap bitmap = Base64Tools.stringToBitmap(imagedata);
        return pDrawImgOKORERROR.drawCutImgString(bitmap, stemloc, usetstepmatch);
    }


    /**
     * Each appjson adds its result and its stemloc to two lists that drawImgBitmap reads side by
     * side, so the entries line up only if every appjson has both fields. The page image comes
     * from the last appjson that has "paperindex". The method returns null when there is no image
     * or no result.
     */
    public String drawImgCorrectQuestionBitmap(List<String> imgDatas, List<JSONObject> appjsons) {
        PDrawImgOKORERROR pDrawImgOKORERROR = new PDrawImgOKORERROR(context);
        List<JSONArray> stemloc = new ArrayList<>();
        List<String> usetstepmatch = new ArrayList<>();
        String imagedata = null;
        try {
            for (int i = 0, count = appjsons.size(); i < count; i++) {
                JSONObject appjson = appjsons.get(i);
                if (appjson.has("matchresult") && appjson.get("matchresult") != null) {
                    usetstepmatch.add(appjson.getString("matchresult"));
                }
                if (appjson.has("stemloc") && appjson.get("stemloc") != null) {
                    stemloc.add(appjson.getJSONArray("stemloc"));
                }
                if (appjson.has("paperindex") && appjson.get("paperindex") != null) {
                    int paperindex = appjson.getInt("paperindex");
                    imagedata = imgDatas.get(paperindex - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (imagedata == null || usetstepmatch.isEmpty()) {
            return null;
        }
        Bitmap bitmap = Base64Tools.stringToBitmap(imagedata);
        return pDrawImgOKORERROR.drawImgBitmap(bitmap, stemloc, usetstepmatch, -1, true);
    }

    /**
     * Draws per-section scores and then the result marks onto imgDatas, using "sectionloc" as each
     * region. appjsons is read by keys 0 through size minus 1; a missing key yields null, and the
     * resulting exception ends the loop while keeping what was already gathered.
     */
    public String drawImgCorrectQuestionBitmap(String imgDatas, Map<Integer, JSONObject> appjsons, Boolean isDrawScore, int dpi) {
        PDrawImgOKORERROR pDrawImgOKORERROR = new PDrawImgOKORERROR(context);
        List<JSONArray> stemloc = new ArrayList<>();
        List<String> usetstepmatch = new ArrayList<>();
        // Gets one entry per appjson, with an empty string when no score can be computed, so
        // scores stay indexed like appjsons.
        List<String> dricesScore = new ArrayList<>();
        try {
            for (int i = 0, count = appjsons.size(); i < count; i++) {
                JSONObject appjson = appjsons.get(i);
                if (appjson.has("matchresult") && appjson.get("matchresult") != null) {
                    usetstepmatch.add(appjson.getString("matchresult"));
                }
                if (appjson.has("sectionloc") && appjson.get("sectionloc") != null) {
                    stemloc.add(appjson.getJSONArray("sectionloc"));
                }
                if (appjson.has("correctscore") && appjson.has("sectionscore")) {
                    double correctscore = appjson.getDouble("correctscore");
                    double sectionscore = appjson.getDouble("sectionscore");
                    if (count != 0 && sectionscore != 0) {
                        // When sectionscore is 100, the value reduces to correctscore / count; for
                        // example, 80 over 4 sections gives "20". Otherwise correctscore is read
                        // as a percentage of sectionscore, so 80 on a 5-point section gives "4".
                        // The int cast truncates toward zero.
                        if (sectionscore == 100) {
                            double score = correctscore / sectionscore / count;
                            score = score * sectionscore;
                            dricesScore.add(((int) score) + "");
                        } else {
                            double score = correctscore / 100;
                            score = score * sectionscore;
                            dricesScore.add(((int) score) + "");
                        }

                    } else {
                        dricesScore.add("");
                    }
                } else {
                    dricesScore.add("");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if ("".equals(usetstepmatch)) {
            return null;
        }
        Bitmap bitmap = Base64Tools.stringToBitmap(imgDatas);
        // Scores are drawn first, and the returned bitmap is passed to drawImgBitmap, so the marks
        // go on top of the scored image. dpi and isDrawScore are passed to both calls.
        bitmap = pDrawImgOKORERROR.drawScore(bitmap, stemloc, dricesScore, dpi, isDrawScore);
        return pDrawImgOKORERROR.drawImgBitmap(bitmap, stemloc, usetstepmatch, dpi, isDrawScore);
    }


    /**
     * 在题的区域上画一层半透明的黑色
     */
    public String drawBoxImg(JSONArray allloc, String imagedata) {
        Bitmap bitmap = null;
        try {
            Bitmap originbitmap = Base64Tools.stringToBitmap(imagedata);
            // A new bitmap with the original's size and config is painted from the decoded one, so
            // the overlay goes onto a fresh copy.
            bitmap = Bitmap.createBitmap(originbitmap.getWidth(), originbitmap.getHeight(), originbitmap.getConfig());
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(originbitmap, new Matrix(), null);
            int pl = allloc.getInt(0);
            int pt = allloc.getInt(1);
            int pr = allloc.getInt(2);
            int pb = allloc.getInt(3);
            Paint mPaint = new Paint();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.BLACK);
            // An alpha of 50 out of 255 gives roughly 20 percent opacity, so the question stays
            // readable under the box.
            mPaint.setAlpha(50);
            canvas.drawRect(pl, pt, pr, pb, mPaint);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Line breaks inserted by the base64 encoder are stripped, so the result is a single-line
        // string.
        return Base64Tools.bitmapToBase64(bitmap).replaceAll("\\n", "");
    }

}
