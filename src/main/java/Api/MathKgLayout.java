/*
 * Turns an OCR page-layout JSON into either a stem/answer split or the bounding box of one
 * question region. The correction path passes the layout straight to
 * SectionSplitter.splitSections. The split-section path first drops text blocks that touch the
 * image border. It then groups the remaining blocks into printed-then-handwriting runs, boxes each
 * run, and returns the box nearest the image centre. Both paths return null and log the layout
 * when they produce no result.
 */
package Api;

import cylenia.LayoutOptions;
import cylenia.SectionSplitter;

import text.TextNormalizer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import edu.zenveza.Common.Utils.Log.MathLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MathKgLayout {
    /**
     * Returns null when the layout is null or when splitSections yields null; only the second case
     * is logged.
     */
    public JSONObject mathKgLayoutForCorrect(JSONObject layout)  {
        JSONObject retJson = null;
        TextNormalizer normalizer = new TextNormalizer();
        if (null == layout) {
        } else {
            SectionSplitter splitter = new SectionSplitter();
            retJson = splitter.splitSections(layout);
            if (null == retJson) {
                MathLog.error("分析格式Correct Layout错误！ " + layout);
            }
        }
        return retJson;
    }

    /**
     * Expects "width", "height" and a "texts" array whose entries carry "font" and a "loc" of at
     * least four integers; returns {"section": [minX, minY, maxX, maxY]}, or null when no group
     * forms.
     */
    public JSONObject mathKgLayoutForSplitSection(JSONObject layout) {
        JSONObject retJson = null;
        TextNormalizer normalizer = new TextNormalizer();
        if (null == layout) {

        } else {
            LayoutOptions districtOption = new LayoutOptions();
            JSONObject sectionJson = new JSONObject();

            if (null == layout) {
            } else {
                int imgH = layout.getInteger("height");
                int imgW = layout.getInteger("width");
                JSONArray center = new JSONArray();
                center.add(imgW / 2);
                center.add(imgH / 2);

                // Walks backwards so that removing entry i does not shift entries still to be
                // checked. A block is dropped when any even-indexed loc value lies within 10 of
                // the left or right edge, or any odd-indexed value lies within 10 of the top or
                // bottom. For example, with a width of 800, an x value of 795 removes the block.
                for (int i = layout.getJSONArray("texts").size() - 1; i >= 0; i--) {
                    for (int j = 0; j < layout.getJSONArray("texts").getJSONObject(i).getJSONArray("loc").size(); j++) {
                        int  loc = layout.getJSONArray("texts").getJSONObject(i).getJSONArray("loc").getInteger(j);
                        int rem = j % 2;
                        if (rem == 1 && (loc >= imgH - 10 || loc <= 10)) {
                            layout.getJSONArray("texts").remove(i);
                            break;
                        } else if (rem == 0 && (loc >= imgW - 10 || loc <= 10)) {
                            layout.getJSONArray("texts").remove(i);
                            break;
                        }
                    }
                }
                List districtTS = new ArrayList();
                // A printed block opens a new group only after the previous group has received
                // handwriting, so consecutive printed blocks share one group. Handwriting seen
                // before any printed block is ignored.
                boolean ifSplit = true;
                for (int i = 0; i < layout.getJSONArray("texts").size(); i++) {
                    String s = layout.getJSONArray("texts").getJSONObject(i).getString("font");
                    JSONArray loc = layout.getJSONArray("texts").getJSONObject(i).getJSONArray("loc");
                    if (s.equals("printed")) {
                        if (ifSplit) {
                            JSONArray te = new JSONArray();
                            te.add(loc);
                            districtTS.add(te);
                            ifSplit = false;
                        } else {
                            ((JSONArray) districtTS.get(districtTS.size() - 1)).add(loc);
                        }
                    }
                    if (s.equals("handwriting") && districtTS.size() != 0) {
                        ((JSONArray) districtTS.get(districtTS.size() - 1)).add(loc);
                        ifSplit = true;
                    }
                }
                List re = new ArrayList();
                List center_all = new ArrayList();

                // Each group's box takes the smallest loc[0] and loc[1] and the largest loc[2] and
                // loc[3] over its blocks; its centre is the integer midpoint of that box.
                for (JSONArray te : (List<JSONArray>) districtTS) {
                    JSONArray ts = new JSONArray();
                    JSONArray center2 = new JSONArray();
                    List x = new ArrayList();
                    List y = new ArrayList();
                    List x_1 = new ArrayList();
                    List y_1 = new ArrayList();


                    for (int i = 0; i < te.size(); i++) {
                        x.add(te.getJSONArray(i).getInteger(0));
                        y.add(te.getJSONArray(i).getInteger(1));
                        x_1.add(te.getJSONArray(i).getInteger(2));
                        y_1.add(te.getJSONArray(i).getInteger(3));
                    }
                    Collections.sort(x);
                    Collections.sort(y);
                    Collections.sort(x_1);
                    Collections.sort(y_1);
                    ts.add(x.get(0));
                    ts.add(y.get(0));
                    ts.add(x_1.get(x_1.size() - 1));
                    ts.add(y_1.get(y_1.size() - 1));
                    re.add(ts);
                    center2.add(((Integer) x.get(0) + ((Integer) x_1.get(x_1.size() - 1))) / 2);
                    center2.add(((Integer) y.get(0) + ((Integer) y_1.get(y_1.size() - 1))) / 2);
                    center_all.add(center2);
                }
                // The squared distance must beat 10000, so only a group whose centre lies within
                // 100 pixels of the image centre can be picked. For example, an image centre of
                // (400,300) and a group centre of (430,340) give 900+1600=2500. If no group is
                // that close, min_id stays 0 and the first group is returned.
                int len_min = 10000;
                int min_id = 0;
                for (int i = 0; i < center_all.size(); i++) {
                    int len = (int) Math.pow(((JSONArray) center_all.get(i)).getInteger(0) - center.getInteger(0), 2) + (int) Math.pow(((JSONArray) center_all.get(i)).getInteger(1) - center.getInteger(1), 2);
                    if (len < len_min) {
                        len_min = len;
                        min_id = i;
                    }
                }
                if (!re.isEmpty()) {
                    sectionJson.put("section", re.get(min_id));
                    retJson = sectionJson;
                }
            }
            if (null == retJson) {
                MathLog.error("切分最优Section错误！" + layout);
            }

        }
        return retJson;
    }
}
