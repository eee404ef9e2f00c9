/*
 * Stamps grading marks and score text onto a copy of a page bitmap. Each drawing method first
 * paints the source onto a new bitmap of the same size and config through a Canvas, so the source
 * bitmap is only read. For each location array, a method picks one of the decoded drawable icons
 * by its status string, sizes it with makeBitmapSizeOK from the vertical span, shifts it to fit,
 * and draws it. Results come back either as that bitmap or as single-line Base64 text from
 * Base64Tools. The Context given to the constructor is used only to load the icon drawables, and
 * the score methods draw red text without it.
 */
package com.ralvirix.common.fillColor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ralvirix.androidutils.R;
import com.ralvirix.common.Base64Tools;

import java.util.List;

import org.json.JSONArray;

public class PDrawImgOKORERROR {
    /**
     * Used for getResources() when decoding the mark icons, so it must be non-null before any
     * icon-drawing method runs.
     */
    private Context context;

    public PDrawImgOKORERROR(Context context) {
        this.context = context;
    }

    /**
     * Draws one mark for one location and status, then returns the marked copy as Base64. A null
     * bitmap gives an empty string, and a status that matches no branch gives the unmarked copy
     * encoded the same way.
     */
    public String drawCutImgString(Bitmap rawBitmap, JSONArray loc, String okOrERROR) {
        String cutString = "";

        if (rawBitmap == null) return cutString;
        // All five icons are decoded on every call, whichever status is passed; the status only
        // chooses among them.
        Bitmap biaozhu_error = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.img_zhengque);//正确标注
        Bitmap biaozhu_correct = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.img_cuowu);//错误标注
        Bitmap biaozhu_error_pingceji = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.cuowu_pingceji);//错误标注 评测机
        Bitmap biaozhu_yiwen = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.img_yiwen);//疑问标注
        Bitmap biaozhu_bandui = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.img_bandui);//半对标注
        // The copy has the source's size and config, so mark coordinates given in source pixels
        // apply unchanged.
        Bitmap rawBitmapTemp = Bitmap.createBitmap(rawBitmap.getWidth(), rawBitmap.getHeight(), rawBitmap.getConfig());
        Canvas cs = new Canvas(rawBitmapTemp);
        Matrix matrixdraw = new Matrix();
        // An identity matrix paints the source 1:1 at the origin, and the marks below are drawn on
        // top of it.
        cs.drawBitmap(rawBitmap, matrixdraw, null);

        try {
            int width = 0;
            // The value at index 0 is read and then replaced, so y1 ends up as index 1, x1 as
            // index 2 and y2 as index 3. Fewer than four entries, or a value getInt can't turn
            // into an int, throws into the catch, and the copy is returned unmarked.
            int y1 = loc.getInt(width++);
            y1 = loc.getInt(width++);
            int x1 = loc.getInt(width++);
            int y2 = loc.getInt(width++);
            Bitmap hOK = null;

            // OK uses img_zhengque, ERROR and ERROR_NOANSWER use cuowu_pingceji, the three DOUBT_
            // codes use img_yiwen, and OKANDERROR uses img_bandui. Matching is exact and
            // case-sensitive, and null or any other string draws nothing.
            if ("OK".equals(okOrERROR)) {
                int x = x1;
                // The icon is sized from the vertical span y2 - y1 alone; x1 plays no part in its
                // size.
                hOK = makeBitmapSizeOK(y1, y2, biaozhu_error);
                // An icon drawn at x1 that would run past the right edge is moved so that it ends
                // at x1. For example, with copy width 1000, icon width 100 and x1 950, 950 > 900,
                // so x becomes 850.
                if (x1 > rawBitmapTemp.getWidth() - hOK.getWidth()) {
                    x = x1 - hOK.getWidth();
                }
                int y = y1;
                // When the span is taller than the icon, the icon's top goes one and a half icon
                // heights above y2; otherwise the icon is centred on y1. For example, y1 100, y2
                // 400 and an icon 100 high give 300 > 100, so y = 400 - 100 - 50 = 250; with y2
                // 150 instead, y = 100 - 50 = 50.
                if (y2 - y1 > hOK.getHeight()) {
                    y = (int) (y2 - hOK.getHeight() - (hOK.getHeight() / 2));
                } else {
                    y = (int) (y1 - (hOK.getHeight() / 2));
                }
                cs.drawBitmap(hOK, x, y, null);
            } else if ("ERROR".equals(okOrERROR)) {
                int x = x1;
                // Same sizing and placement as the OK branch, only with the cuowu_pingceji icon.
                hOK = makeBitmapSizeOK(y1, y2, biaozhu_error_pingceji);
                if (x1 > rawBitmapTemp.getWidth() - hOK.getWidth()) {
                    x = x1 - hOK.getWidth();
                }
                int y = y1;
                if (y2 - y1 > hOK.getHeight()) {
                    y = (int) (y2 - hOK.getHeight() - (hOK.getHeight() / 2));
                } else {
                    y = (int) (y1 - (hOK.getHeight() / 2));
                }
                cs.drawBitmap(hOK, x, y, null);
            } else if ("DOUBT_NOSUPPORT".equals(okOrERROR) || "DOUBT_CORRECT_STEP_ERROR".equals(okOrERROR) || "DOUBT_VISION_RESULT_ERROR".equals(okOrERROR)) {
                int x = x1;
                hOK = makeBitmapSizeOK(y1, y2, biaozhu_yiwen);
                if (x1 > rawBitmapTemp.getWidth() - hOK.getWidth()) {
                    x = x1 - hOK.getWidth();
                }
                int y = y1;
                if (y2 - y1 > hOK.getHeight()) {
                    y = (int) (y2 - hOK.getHeight() - (hOK.getHeight() / 2));
                } else {
                    y = (int) (y1 - (hOK.getHeight() / 2));
                }
                cs.drawBitmap(hOK, x, y, null);
            } else if ("OKANDERROR".equals(okOrERROR)) {
                int x = x1;
                hOK = makeBitmapSizeOK(y1, y2, biaozhu_bandui);
                if (x1 > rawBitmapTemp.getWidth() - hOK.getWidth()) {
                    x = x1 - hOK.getWidth();
                }
                int y = y1;
                if (y2 - y1 > hOK.getHeight()) {
                    y = (int) (y2 - hOK.getHeight() - (hOK.getHeight() / 2));
                } else {
                    y = (int) (y1 - (hOK.getHeight() / 2));
                }
                cs.drawBitmap(hOK, x, y, null);
            } else if ("ERROR_NOANSWER".equals(okOrERROR)) {
                int x = x1;
                // ERROR_NOANSWER draws the same icon as ERROR, so the two statuses look identical
                // on the image.
                hOK = makeBitmapSizeOK(y1, y2, biaozhu_error_pingceji);
                if (x1 > rawBitmapTemp.getWidth() - hOK.getWidth()) {
                    x = x1 - hOK.getWidth();
                }
                int y = y1;
                if (y2 - y1 > hOK.getHeight()) {
                    y = (int) (y2 - hOK.getHeight() - (hOK.getHeight() / 2));
                } else {
                    y = (int) (y1 - (hOK.getHeight() / 2));
                }
                cs.drawBitmap(hOK, x, y, null);
            }
        } catch (Exception e) {
            // The failure is only printed. The copy is still encoded below, unmarked if the
            // failure came before drawBitmap.
            e.printStackTrace();
        }
        // Line breaks are stripped so the Base64 text comes back as a single line.
        cutString = Base64Tools.bitmapToBase64(rawBitmapTemp).replaceAll("\\n", "");
        return cutString;
    }

    /**
     * Uses the same index reading, icon choice and placement as drawCutImgString, but returns the
     * marked copy itself instead of encoding it. A null source gives null.
     */
    public Bitmap drawCutImgBitmap(Bitmap rawBitmap, JSONArray loc, String okOrERROR) {
        if (rawBitmap == null) return null;
        Bitmap biaozhu_error = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.img_zhengque);//正确标注
        Bitmap biaozhu_correct = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.img_cuowu);//错误标注
        Bitmap biaozhu_error_pingceji = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.cuowu_pingceji);//错误标注 评测机
        Bitmap biaozhu_yiwen = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.img_yiwen);//疑问标注
        Bitmap biaozhu_bandui = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.img_bandui);//半对标注
        // Each call returns a new bitmap, so the caller owns it and the source stays as it was.
        Bitmap rawBitmapTemp = Bitmap.createBitmap(rawBitmap.getWidth(), rawBitmap.getHeight(), rawBitmap.getConfig());
        Canvas cs = new Canvas(rawBitmapTemp);
        Matrix matrixdraw = new Matrix();
        cs.drawBitmap(rawBitmap, matrixdraw, null);

        try {
            int width = 0;
            int y1 = loc.getInt(width++);
            y1 = loc.getInt(width++);
            int x1 = loc.getInt(width++);
            int y2 = loc.getInt(width++);
            Bitmap hOK = null;

            if ("OK".equals(okOrERROR)) {
                int x = x1;
                hOK = makeBitmapSizeOK(y1, y2, biaozhu_error);
                if (x1 > rawBitmapTemp.getWidth() - hOK.getWidth()) {
                    x = x1 - hOK.getWidth();
                }
                int y = y1;
                if (y2 - y1 > hOK.getHeight()) {
                    y = (int) (y2 - hOK.getHeight() - (hOK.getHeight() / 2));
                } else {
                    y = (int) (y1 - (hOK.getHeight() / 2));
                }
                cs.drawBitmap(hOK, x, y, null);
            } else if ("ERROR".equals(okOrERROR)) {
                int x = x1;
                hOK = makeBitmapSizeOK(y1, y2, biaozhu_error_pingceji);
                if (x1 > rawBitmapTemp.getWidth() - hOK.getWidth()) {
                    x = x1 - hOK.getWidth();
                }
                int y = y1;
                if (y2 - y1 > hOK.getHeight()) {
                    y = (int) (y2 - hOK.getHeight() - (hOK.getHeight() / 2));
                } else {
                    y = (int) (y1 - (hOK.getHeight() / 2));
                }
                cs.drawBitmap(hOK, x, y, null);
            } else if ("DOUBT_NOSUPPORT".equals(okOrERROR) || "DOUBT_CORRECT_STEP_ERROR".equals(okOrERROR) || "DOUBT_VISION_RESULT_ERROR".equals(okOrERROR)) {
                int x = x1;
                hOK = makeBitmapSizeOK(y1, y2, biaozhu_yiwen);
                if (x1 > rawBitmapTemp.getWidth() - hOK.getWidth()) {
                    x = x1 - hOK.getWidth();
                }
                int y = y1;
                if (y2 - y1 > hOK.getHeight()) {
                    y = (int) (y2 - hOK.getHeight() - (hOK.getHeight() / 2));
                } else {
                    y = (int) (y1 - (hOK.getHeight() / 2));
                }
                cs.drawBitmap(hOK, x, y, null);
            } else if ("OKANDERROR".equals(okOrERROR)) {
                int x = x1;
                hOK = makeBitmapSizeOK(y1, y2, biaozhu_bandui);
                if (x1 > rawBitmapTemp.getWidth() - hOK.getWidth()) {
                    x = x1 - hOK.getWidth();
                }
                int y = y1;
                if (y2 - y1 > hOK.getHeight()) {
                    y = (int) (y2 - hOK.getHeight() - (hOK.getHeight() / 2));
                } else {
                    y = (int) (y1 - (hOK.getHeight() / 2));
                }
                cs.drawBitmap(hOK, x, y, null);
            } else if ("ERROR_NOANSWER".equals(okOrERROR)) {
                int x = x1;
                hOK = makeBitmapSizeOK(y1, y2, biaozhu_error_pingceji);
                if (x1 > rawBitmapTemp.getWidth() - hOK.getWidth()) {
                    x = x1 - hOK.getWidth();
                }
                int y = y1;
                if (y2 - y1 > hOK.getHeight()) {
                    y = (int) (y2 - hOK.getHeight() - (hOK.getHeight() / 2));
                } else {
                    y = (int) (y1 - (hOK.getHeight() / 2));
                }
                cs.drawBitmap(hOK, x, y, null);
            }
        } catch (Exception e) {
            // A failure leaves the returned copy unmarked but still usable.
            e.printStackTrace();
        }

        return rawBitmapTemp;
    }

    /**
     * Draws a mark for each location in locList, taking its status from okOrERRORList at the same
     * index, and returns the result as single-line Base64. The lists are paired by index, so a
     * shorter okOrERRORList throws into the catch once a four-entry location has no status.
     */
    public String drawImgBitmap(Bitmap rawBitmap, List<JSONArray> locList, List<String> okOrERRORList, int auto_score, boolean isCommit) {
        String cutString = "";
        if (rawBitmap == null) return cutString;

        Bitmap biaozhu_error = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.img_zhengque);//正确标注
        Bitmap biaozhu_correct = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.img_cuowu);//错误标注
        Bitmap biaozhu_error_pingceji = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.cuowu_pingceji);//错误标注 评测机
        Bitmap biaozhu_yiwen = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.img_yiwen);//疑问标注
        Bitmap biaozhu_bandui = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.img_bandui);//半对标注
        Bitmap rawBitmapTemp = Bitmap.createBitmap(rawBitmap.getWidth(), rawBitmap.getHeight(), rawBitmap.getConfig());
        Canvas cs = new Canvas(rawBitmapTemp);
        Matrix matrixdraw = new Matrix();
        cs.drawBitmap(rawBitmap, matrixdraw, null);

        try {
            int locSize = locList.size();
            // The try wraps the whole loop, so one exception stops it: marks already drawn stay,
            // and later locations are left unmarked.
            for (int i = 0; i < locSize; i++) {
                JSONArray loc = locList.get(i);
                int width = 0;
                // Locations without exactly four entries are skipped without error, while the
                // single-mark methods only need at least four.
                if (loc.length() == 4) {
                    int y1 = loc.getInt(width++);
                    y1 = loc.getInt(width++);
                    int x1 = loc.getInt(width++);
                    int y2 = loc.getInt(width++);
                    String okOrERROR = okOrERRORList.get(i);
                    Bitmap hOK = null;
                    // When committing with auto_score other than -1, only the first auto_score
                    // locations are marked. For example, auto_score 2 marks indices 0 and 1 and
                    // skips the rest, and auto_score 0 marks none. With -1, or with isCommit
                    // false, every location is considered.
                    if (isCommit && auto_score != -1 && auto_score <= i) {
                        continue;
                    }
                    if ("OK".equals(okOrERROR)) {
                        int x = x1;
                        // Same sizing and placement rules as in drawCutImgString.
                        hOK = makeBitmapSizeOK(y1, y2, biaozhu_error);
                        if (x1 > rawBitmapTemp.getWidth() - hOK.getWidth()) {
                            x = x1 - hOK.getWidth();
                        }
                        int y = y1;
                        if (y2 - y1 > hOK.getHeight()) {
                            y = (int) (y2 - hOK.getHeight() - (hOK.getHeight() / 2));
                        } else {
                            y = (int) (y1 - (hOK.getHeight() / 2));
                        }
                        cs.drawBitmap(hOK, x, y, null);
                    } else if ("ERROR".equals(okOrERROR)) {
                        int x = x1;
                        hOK = makeBitmapSizeOK(y1, y2, biaozhu_error_pingceji);
                        if (x1 > rawBitmapTemp.getWidth() - hOK.getWidth()) {
                            x = x1 - hOK.getWidth();
                        }
                        int y = y1;
                        if (y2 - y1 > hOK.getHeight()) {
                            y = (int) (y2 - hOK.getHeight() - (hOK.getHeight() / 2));
                        } else {
                            y = (int) (y1 - (hOK.getHeight() / 2));
                        }
                        cs.drawBitmap(hOK, x, y, null);
                    } else if ("DOUBT_NOSUPPORT".equals(okOrERROR) || "DOUBT_CORRECT_STEP_ERROR".equals(okOrERROR) || "DOUBT_VISION_RESULT_ERROR".equals(okOrERROR)) {
                        int x = x1;
                        hOK = makeBitmapSizeOK(y1, y2, biaozhu_yiwen);
                        if (x1 > rawBitmapTemp.getWidth() - hOK.getWidth()) {
                            x = x1 - hOK.getWidth();
                        }
                        int y = y1;
                        if (y2 - y1 > hOK.getHeight()) {
                            y = (int) (y2 - hOK.getHeight() - (hOK.getHeight() / 2));
                        } else {
                            y = (int) (y1 - (hOK.getHeight() / 2));
                        }
                        cs.drawBitmap(hOK, x, y, null);
                    } else if ("OKANDERROR".equals(okOrERROR)) {
                        int x = x1;
                        hOK = makeBitmapSizeOK(y1, y2, biaozhu_bandui);
                        if (x1 > rawBitmapTemp.getWidth() - hOK.getWidth()) {
                            x = x1 - hOK.getWidth();
                        }
                        int y = y1;
                        if (y2 - y1 > hOK.getHeight()) {
                            y = (int) (y2 - hOK.getHeight() - (hOK.getHeight() / 2));
                        } else {
                            y = (int) (y1 - (hOK.getHeight() / 2));
                        }
                        cs.drawBitmap(hOK, x, y, null);
                    } else if ("ERROR_NOANSWER".equals(okOrERROR)) {
                        int x = x1;
                        hOK = makeBitmapSizeOK(y1, y2, biaozhu_error_pingceji);
                        if (x1 > rawBitmapTemp.getWidth() - hOK.getWidth()) {
                            x = x1 - hOK.getWidth();
                        }
                        int y = y1;
                        if (y2 - y1 > hOK.getHeight()) {
                            y = (int) (y2 - hOK.getHeight() - (hOK.getHeight() / 2));
                        } else {
                            y = (int) (y1 - (hOK.getHeight() / 2));
                        }
                        cs.drawBitmap(hOK, x, y, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The result is encoded whole, including any marks drawn before a failure.
        cutString = Base64Tools.bitmapToBase64(rawBitmapTemp).replaceAll("\\n", "");
        return cutString;
    }

    /**
     * Writes each score string in red at its location and, when isCommit is true, a large total
     * near the top right of a copy of bitmap. A null bitmap throws at getWidth, before the try.
     */
    public Bitmap drawScore(Bitmap bitmap, List<JSONArray> locList, List<String> scoreList, int auto_score, boolean isCommit) {
        int width = bitmap.getWidth();
        Bitmap icon = Bitmap.createBitmap(width, bitmap.getHeight(), bitmap.getConfig()); // 建立一個空的BItMap
        Canvas canvas = new Canvas(icon);// 初始化畫布繪圖
        Matrix matrix = new Matrix();
        canvas.drawBitmap(bitmap, matrix, null);
        Paint paint = new Paint();
        paint.setTextSize(80);// 设置字体大小
        paint.setColor(Color.RED);// 采用的颜色
        try {
            int total = 0;
            int locSize = locList.size();
            for (int i = 0; i < locSize; i++) {
                JSONArray loc = locList.get(i);
                String score = scoreList.get(i);

                // Only the first two entries are used, as x and y. scoreList must pair with
                // locList by index.
                int x = loc.getInt(0);
                int y = loc.getInt(1);

                // The total counts every non-empty score, including scores hidden by the
                // auto_score rule. For example, "3", "" and "5" with auto_score 1 while committing
                // draw only "3" but total 8. A score Integer.parseInt rejects ends the loop, and
                // the total is then never drawn.
                if (!"".equals(score)) {
                    total = total + Integer.parseInt(score);
                }
                if (isCommit) {
                    if (auto_score == -1 || auto_score > i) {
                        // drawText puts the text baseline, not its top, at y + 50.
                        canvas.drawText(score, x, y + 50, paint);//画文本
                    }
                } else {
                    canvas.drawText(score, x, y + 50, paint);//画文本
                }
            }
            // 总分
            paint.setTextSize(200);// 设置字体大小
            // The total goes at a fixed pixel position, 400 in from the right edge with its
            // baseline 300 from the top, whatever the image size.
            if (isCommit) {
                canvas.drawText(total + "", width - 400, 300, paint);//画文本
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return icon;
    }

    /**
     * Works like drawScore without the commit rules. Every score is drawn at size 100, offset by
     * (50, 150) from its location, and the total is always drawn 300 in from the right with its
     * baseline at 200.
     */
    public Bitmap drawAndroidScore(Bitmap bitmap, List<JSONArray> locList, List<String> scoreList) {
        int width = bitmap.getWidth();
        Bitmap icon = Bitmap.createBitmap(width, bitmap.getHeight(), bitmap.getConfig()); // 建立一個空的BItMap
        Canvas canvas = new Canvas(icon);// 初始化畫布繪圖
        Matrix matrix = new Matrix();
        canvas.drawBitmap(bitmap, matrix, null);
        Paint paint = new Paint();
        paint.setTextSize(100);// 设置字体大小
        paint.setColor(Color.RED);// 采用的颜色
        try {
            int total = 0;
            int locSize = locList.size();
            for (int i = 0; i < locSize; i++) {
                JSONArray loc = locList.get(i);
                String score = scoreList.get(i);

                int x = loc.getInt(0);
                int y = loc.getInt(1);

                // Each score is drawn before it is parsed. A non-numeric score still appears, but
                // its parse failure then ends the loop and the total is skipped.
                canvas.drawText(score, x + 50, y + 150, paint);//画文本
                if (!"".equals(score)) {
                    total = total + Integer.parseInt(score);
                }
            }
            // 总分
            paint.setTextSize(200);// 设置字体大小
            canvas.drawText(total + "", width - 300, 200, paint);//画文本
        } catch (Exception e) {
            e.printStackTrace();
        }

        return icon;
    }

    /**
     * Scales an icon from the span s = y2 - y1. If s is more than twice the icon's height, both
     * sides become s / 2; for example, a 60x60 icon with s 300 (more than 120) scales by 300 / 60
     * / 2 = 2.5 to 150x150. Otherwise, if s exceeds 200, the icon becomes 100x100; for example, a
     * 150x150 icon with s 250. Any smaller span returns the icon object itself, unscaled.
     */
    private Bitmap makeBitmapSizeOK(int y1, int y2, Bitmap biaozhu) {
        Bitmap return_bitmap = biaozhu;
        Matrix matrix = new Matrix();
        if ((y2 - y1) > (biaozhu.getHeight() * 2)) {
            // Width and height get separate factors, so a non-square icon ends up square.
            matrix.postScale((y2 - y1) / (float) biaozhu.getWidth() / 2, (y2 - y1) / (float) biaozhu.getHeight() / 2);
            // The true flag filters the scaled pixels. The result is a new bitmap, so the decoded
            // icon is left intact.
            return_bitmap = Bitmap.createBitmap(biaozhu, 0, 0, biaozhu.getWidth(),
                    biaozhu.getHeight(), matrix, true);
        } else if ((y2 - y1) > 200) {
            matrix.postScale(200 / (float) biaozhu.getWidth() / 2,
                    200 / (float) biaozhu.getHeight() / 2);
            return_bitmap = Bitmap.createBitmap(biaozhu, 0, 0, biaozhu.getWidth(),
                    biaozhu.getHeight(), matrix, true);
        }

        return return_bitmap;
    }

    /**
     * Stretches the icon to exactly (x2 - x1) by (y2 - y1), ignoring its aspect ratio. For
     * example, a 50x50 icon with an x span of 200 and a y span of 100 becomes 200x100.
     */
    private Bitmap makeBitmapSizeERROR(int x1, int y1, int x2, int y2,
                                       Bitmap biaozhu) {
        Matrix matrix = new Matrix();
        matrix.postScale((x2 - x1) / (float) biaozhu.getWidth(), (y2 - y1)
                / (float) biaozhu.getHeight());
        Bitmap return_bitmap = Bitmap.createBitmap(biaozhu, 0, 0,
                biaozhu.getWidth(), biaozhu.getHeight(), matrix, true);
        return return_bitmap;
    }
}
