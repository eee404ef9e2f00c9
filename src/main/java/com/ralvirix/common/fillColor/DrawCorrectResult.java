/*
 * Marks grading results on Base64 page images and hands the actual drawing to a DrawImgOKORERROR
 * built from the stored Context. Step results are paired with step rectangles by comparing each
 * step's loc with a result's usersteploc. When the result list is non-empty, the last step takes
 * the final result's userstepmatch without that comparison. Question-level methods pick a
 * rectangle from sectionloc, stemloc, the union of the step boxes or a default region. They return
 * null when the image, the rectangle or the match result is missing. drawBoxImg instead shades a
 * rectangle with translucent black.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawCorrectResult {

    /**
     * This Context is passed to every DrawImgOKORERROR this class creates.
     */
    private Context    context;

    public DrawCorrectResult(Context context) {
        this.context = context;
    }

    /***
     * 绘制批改结果-调用drawCutImgString在每一行截图上绘制该步的对错结果
     */
    public JSONArray drawOkOrErrorByCutImgByLoc(JSONArray loclist, JSONArray okResultlist) {
        // Marks are drawn on each step's own cut image rather than on one page. Entries that carry
        // "imagedata" have it replaced in place with the marked image, and only those entries are
        // returned, in input order.
        DrawImgOKORERROR imgOKORERROR = new DrawImgOKORERROR(context);
        List<String>  okList1     = new ArrayList<String>();
        List<JSONArray>  locList1    = null;
        locList1 = new ArrayList<JSONArray>();
        JSONArray lastJsonLoc  = new JSONArray();
        locList1.add(lastJsonLoc);
        JSONArray outjsonloclist = new JSONArray();
        try {
            for (int i = 0; i < loclist.length(); i++) {
                JSONObject jsonloc = loclist.getJSONObject(i);
                JSONArray  loc     = jsonloc.getJSONArray("loc");
                if (jsonloc.has("imagedata")) {
                    String imagedata = jsonloc.getString("imagedata");
                    w:
                    for (int j = 0; j < okResultlist.length(); j++) {
                        JSONObject steploc = okResultlist.getJSONObject(j);
                        // For the final step the search is skipped and the last result's
                        // userstepmatch is used. With an empty result list the loop never runs and
                        // the image stays unmarked.
                        if (i == loclist.length() - 1) {
                            int iindex = okResultlist.length() - 1;
                            String lastOK = okResultlist.getJSONObject(iindex).getString("userstepmatch");
                            okList1.add(lastOK);
                            try {
                                jsonloc.put("imagedata",
                                        imgOKORERROR.drawCutImgString(Base64Tools.stringToBitmap(imagedata), loc, lastOK));
                            } catch (Exception e) {
                                // If decoding or drawing fails, the original image text is written
                                // back, so the entry keeps its unmarked image.
                                jsonloc.put("imagedata", imagedata);
                            }

                            break w;
                        }
                        // Results whose usersteploc differs are skipped; the first equal one
                        // supplies this step's mark.
                        if (!loc.equals(steploc.getJSONArray("usersteploc"))) {
                            continue w;
                        } else {
                            String okk = steploc.getString("userstepmatch");
                            okList1.add(okk);
                            try {
                                jsonloc.put("imagedata",
                                        imgOKORERROR.drawCutImgString(Base64Tools.stringToBitmap(imagedata), loc, okk));
                            } catch (Exception e) {
                                jsonloc.put("imagedata", imagedata);
                            }
                            break w;
                        }
                    }
                    // This pads okList1 with the placeholder when no result was recorded for this
                    // step.
                    if (okList1.size() != i + 1) {
                        okList1.add("不进行批改");
                    }
                    outjsonloclist.put(jsonloc);
                }
            }
        } catch (Exception e) {
            // An exception stops the walk, and the entries collected so far are returned.
            e.printStackTrace();
        }

        return outjsonloclist;
    }

    /***
     * 绘制批改结果-调用drawImgBitmap根据每一步的坐标和对错结果绘制
     *
     * @param loclist1
     *            每一步子的坐标
     * @param okList1
     *            每一步子的对错结果
     * @param img
     *            待绘制的图片
     */
    public String drawAllOkAndERROR(List<JSONArray> loclist1, List<String> okList1, String img) {
        DrawImgOKORERROR imgOKORERROR = new DrawImgOKORERROR(context);
        // Decodes img afresh and hands both lists unchanged to drawImgBitmap.
        return imgOKORERROR.drawImgBitmap(Base64Tools.stringToBitmap(img), loclist1, okList1);
    }

    /***
     * 绘制批改结果-调用drawImgBitmap根据每一步的坐标和对错结果绘制
     *
     * @param loclistktyd
     *            每一步子的坐标
     * @param errorResultlist
     *            每一步子的对错结果
     * @param img
     *            待绘制的图片
     */
    public String drawOkOrErrorByLocByImg(JSONArray loclistktyd, JSONArray errorResultlist, String img) {
        DrawImgOKORERROR imgOKORERROR = new DrawImgOKORERROR(context);
        List<String>  okList1  = new ArrayList<String>();
        List<JSONArray>  locList1 = null;
        try {
            okList1 = new ArrayList<String>();
            locList1 = new ArrayList<JSONArray>();
            // Step i's loc sits at index i, alongside its result at index i in okList1.
            for (int i = 0; i < loclistktyd.length(); i++) {
                JSONArray loc = loclistktyd.getJSONObject(i).getJSONArray(
                        "loc");
                w:
                for (int j = 0; j < errorResultlist.length(); j++) {
                    JSONObject steploc = errorResultlist.getJSONObject(j);

                    // Same rule as for cut images: the final step takes the last result's
                    // userstepmatch without comparing locs.
                    if (i == loclistktyd.length() - 1) {
                        int iindex = errorResultlist.length() - 1;
                        String lastOK = errorResultlist.getJSONObject(iindex)
                                .getString("userstepmatch");
                        okList1.add(lastOK);
                        break w;
                    }
                    if (loc.equals(steploc.getJSONArray("usersteploc"))) {
                        String okk = steploc.getString("userstepmatch");
                        okList1.add(okk);
                        break w;
                    } else {
                        continue w;
                    }
                }
                // When no result matched step i, the placeholder "不进行批改" fills its slot. For
                // example, three steps with only step 0 matched give [match0, "不进行批改", last
                // result].
                if (okList1.size() != i + 1) {
                    okList1.add("不进行批改");
                }

                locList1.add(loc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If an exception cut the loop short, the lists hold only the steps handled so far, and
        // those are still drawn.
        return imgOKORERROR.drawImgBitmap(Base64Tools.stringToBitmap(img), locList1, okList1);
    }

    /***
     * 绘制批改结果-根据题目匹配结果绘制
     */
    public String drawImgCorrectQuestion(JSONArray imglist, JSONObject questionmatchresult) {
        DrawImgOKORERROR imgOKORERROR = new DrawImgOKORERROR(context);
        String           matchresult  = "";
        String           img          = "";
        JSONArray        imgloc       = null;
        try {
            if (questionmatchresult.has("matchresult") && questionmatchresult.get("matchresult") != null) {
                matchresult = questionmatchresult.getString("matchresult");
            }
            // The image to mark is always the second entry of imglist, not the first.
            img = imglist.getString(1);
            // Rectangle precedence is sectionloc first, then the union of all user step boxes,
            // then the default region below.
            if (questionmatchresult.has("sectionloc") && questionmatchresult.get("sectionloc") != null) {
                imgloc = questionmatchresult.getJSONArray("sectionloc");
            } else if (questionmatchresult.has("stepresult") && questionmatchresult.getJSONObject("stepresult") != null) {
                JSONObject stepresult = questionmatchresult.getJSONObject("stepresult");
                if (stepresult.has("userstepresult")) {
                    if (stepresult.getJSONArray("userstepresult") != null) {
                        imgloc = getLocWhenStemLocNothing(stepresult.getJSONArray("userstepresult"));
                    }
                }
            }
            // 没有坐标时默认取图片右侧中间的区域
            if (imgloc == null && !"".equals(img)) {
                Bitmap in = Base64Tools.stringToBitmap(img);
                imgloc = new JSONArray();
                // Integer division runs before the multiplication; a 900 x 600 image gives [600,
                // 200, 900, 400], which is the right third across the middle third.
                imgloc.put(in.getWidth() / 3 * 2);
                imgloc.put(in.getHeight() / 3 * 1);
                imgloc.put(in.getWidth());
                imgloc.put(in.getHeight() / 3 * 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null is returned unless an image, a rectangle and a non-empty matchresult are all
        // present.
        if (!"".equals(img) && imgloc != null && !"".equals(matchresult)) {
            return imgOKORERROR.drawCutImgString(Base64Tools.stringToBitmap(img), imgloc, matchresult);
        }

        return null;
    }

    // 合并所有步骤坐标，得到包含全部步骤的外接矩形
    private JSONArray getLocWhenStemLocNothing(JSONArray userStepResult) {
        // loc starts null so that the first step with usersteploc seeds the box. That step is then
        // merged with itself, which leaves the box unchanged.
        JSONArray loc = null;
        try {
            int length = userStepResult.length();
            for (int i = 0; i < length; i++) {
                JSONObject userStepResult1 = userStepResult.getJSONObject(i);
                if (loc == null && userStepResult1.has("usersteploc") && userStepResult1.getJSONArray("usersteploc") != null) {
                    loc = userStepResult1.getJSONArray("usersteploc");
                }
                if (loc != null && userStepResult1.has("usersteploc") && userStepResult1.getJSONArray("usersteploc") != null) {
                    JSONArray usersteploc = new JSONArray();
                    JSONArray loc1 = userStepResult1.getJSONArray("usersteploc");
                    // Keeps the smallest start and the largest end, so [10, 20, 50, 40] and [30,
                    // 5, 80, 30] merge to [10, 5, 80, 40].
                    int x1 = Math.min(loc.getInt(0), loc1.getInt(0));
                    int y1 = Math.min(loc.getInt(1), loc1.getInt(1));
                    int x2 = Math.max(loc.getInt(2), loc1.getInt(2));
                    int y2 = Math.max(loc.getInt(3), loc1.getInt(3));
                    usersteploc.put(x1);
                    usersteploc.put(y1);
                    usersteploc.put(x2);
                    usersteploc.put(y2);
                    loc = usersteploc;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is null when no step had usersteploc; after an exception, it is the union of
        // the steps read so far.
        return loc;
    }

    /***
     * 绘制批改结果-根据题目匹配结果绘制
     */
    public String drawImgCorrectQuestionBitmap(List<String> imglist, JSONObject questionmatchresult) {
        DrawImgOKORERROR imgOKORERROR = new DrawImgOKORERROR(context);
        String           matchresult  = "";
        String           img          = null;
        JSONArray        imgloc       = null;
        try {
            if (questionmatchresult.has("matchresult") && questionmatchresult.get("matchresult") != null) {
                matchresult = questionmatchresult.getString("matchresult");
            }
            // Unlike drawImgCorrectQuestion, this method uses only stemloc and has no fallback
            // rectangle.
            if (questionmatchresult.has("stemloc") && questionmatchresult.get("stemloc") != null) {
                imgloc = questionmatchresult.getJSONArray("stemloc");
            }
            // paperindex 从1开始
            if (questionmatchresult.has("paperindex") && questionmatchresult.get("paperindex") != null) {
                // A paperindex of 0, or one past the end of imglist, throws inside the try, which
                // leaves img null so the method returns null.
                img = imglist.get(questionmatchresult.getInt("paperindex") - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (img != null && imgloc != null && !"".equals(matchresult)) {
            return imgOKORERROR.drawCutImgString(Base64Tools.stringToBitmap(img), imgloc, matchresult);
        }
        return null;
    }

    public String drawBoxImg(JSONArray loc, String image) {
        Bitmap bitmap = null;
        try {
            Bitmap drawbitmap = Base64Tools.stringToBitmap(image);
            // Drawing goes onto a new bitmap of the same size and config, so the decoded source is
            // left as is.
            bitmap = Bitmap.createBitmap(drawbitmap.getWidth(), drawbitmap.getHeight(), drawbitmap.getConfig());
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(drawbitmap, new Matrix(), null);
            int left = loc.getInt(0);
            int upper = loc.getInt(1);
            int right = loc.getInt(2);
            int lower = loc.getInt(3);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            // Alpha is set after the color because setColor also replaces the alpha; 50 out of 255
            // gives a light shade that keeps the image readable.
            paint.setAlpha(50);
            canvas.drawRect(left, upper, right, lower, paint);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Base64Tools.bitmapToBase64(bitmap).replaceAll("\\n", "");
    }
}
