/*
 * Handles the server's correction result for one layout section, where num is the layout index the
 * request was made for. With resultcode 200 and non-null content, it stores correction data in
 * allAppJson and process data in allProcessJson under the key num, records stem text and marks
 * layoutFinishMap. It then waits until both maps hold num before it hides the loading view and
 * calls showProcess. A failed request or a JSON error only hides the loading view.
 */
package com.ralvirix.review.coreView;

import android.util.Log;
import android.view.View;

import com.ralvirix.common.Base64Tools;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 /**
 * 批改结果
 */
class SectionResultCallback implements Callback {
    private static final String TAG = "ContentValues";
    /**
     * Layout index. It is used as a string key in allAppJson and allProcessJson and compared with
     * the entries of thisPage.
     */
    final int num;
    final  ViewAssemblyWebSocket host;

    SectionResultCallback(final ViewAssemblyWebSocket host, final int num) {
        this.host = host;
        this.num = num;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e(TAG, "网络出现异常!");
        // Only the loading view is hidden; no host data is changed.
        host.runOnUiThread(() -> host.loading.setVisibility(View.GONE));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String sectionResult = response.body().string();
        JSONObject AllSectionData;
        try {
            AllSectionData = new JSONObject(sectionResult);
            // Any other resultcode, or null content, falls through and nothing else is done.
            if (AllSectionData.has("resultcode") && 200 == AllSectionData.getInt("resultcode")) {
                if (AllSectionData.has("content") && !AllSectionData.isNull("content")) {
                    JSONObject sectionJson = AllSectionData.getJSONObject("content").getJSONObject("sectionjson");
                    // When both keys are present, stepresult is used.
                    if (sectionJson.has("answerresult") || sectionJson.has("stepresult")) {
                        host.history_again_correct.put("sectionindex", sectionJson.getInt("sectionindex"));
                        JSONObject appData = null;
                        if (sectionJson.has("stepresult")) {
                            // sectionloc must be present here; without it getJSONArray throws and
                            // the catch hides the loading view.
                            appData = host.makeAppJson(sectionJson.getJSONArray("sectionloc"), sectionJson.getJSONObject("stepresult"), sectionJson.getInt("sectionindex"));
                        } else if (sectionJson.has("answerresult")) {
                            appData = host.makeAppJson(sectionJson.getJSONArray("sectionloc"), sectionJson.getJSONObject("answerresult"), sectionJson.getInt("sectionindex"));
                        }
                        if (host.cutimagepath == null) {
                            host.cutimagepath = new JSONObject();
                        }
                        // The cut images are built from layoutJson and the decoded
                        // initial_imagePath.
                        host.getCutImg(host.layoutJson, Base64Tools.stringToBitmap(host.initial_imagePath));
                        // The first result stored for a layout index is kept, and a later response
                        // for the same num does not replace it. An empty entry stands for no step
                        // result, so the wait below ends.
                        if (!host.allAppJson.has(String.valueOf(num)))
                            host.allAppJson.put(String.valueOf(num), appData != null ? appData : new JSONObject());
                    } else if (sectionJson.has("sectionerrorcontext")) {
                        // The error path uses the response's sectionindex, while disposeNoneData
                        // below uses num.
                        host.disposeError(sectionJson.getInt("sectionindex"), sectionJson.getJSONObject("sectionerrorcontext"), sectionJson.getString("matchresult"));
                    } else {
                        String matchResult = sectionJson.getString("matchresult");
                        host.disposeNoneData(num, matchResult);
                    }
                    host.drawAllOkAndERROR();
                    if (sectionJson.has("solveprocedure")){
                        // allProcessJson gets a num entry on every path through here, empty when
                        // there is no solveprocedure, which is one of the two conditions of the
                        // wait below.
                        host.allProcessJson.put(String.valueOf(num), sectionJson.getJSONObject("solveprocedure"));
                    }else {
                        JSONObject solveprocedure = new JSONObject();
                        host.allProcessJson.put(String.valueOf(num), solveprocedure);
                    }
                    host.makeOnesPageData();
                    //记录动态批改数据
                    if (sectionJson.has("sectionloc")) {
                        host.history_again_correct.put("sectionloc", sectionJson.getJSONArray("sectionloc"));
                    } else {
                        // Putting null removes sectionloc from history_again_correct.
                        host.history_again_correct.put("sectionloc", null);
                    }
                    //记录题干过程json
                    if (sectionJson.has("textkey")){
                        JSONObject stem = new JSONObject();
                        if (sectionJson.has("cellkey")){
                            stem.put("cellkey",sectionJson.getJSONObject("cellkey"));
                        }
                        if (sectionJson.has("lexerkey")){
                            stem.put("lexerkey",sectionJson.getJSONObject("lexerkey"));
                        }
                        stem.put("textkey",sectionJson.getString("textkey"));
                        if (sectionJson.has("solveprocedure")){
                            // An absent or empty procedures array leaves questiontext unset.
                            JSONArray procedureList = sectionJson.getJSONObject("solveprocedure").optJSONArray("procedures");
                            if (procedureList != null && procedureList.length() > 0) {
                                JSONObject procedures = procedureList.getJSONObject(0);
                                if (procedures.has("question")){
                                    stem.put("questiontext",procedures.getString("question"));
                                }
                            }
                        }
                        // Stem data is keyed by sectionindex, not by num.
                        host.stemProcedureJson.put(sectionJson.getInt("sectionindex"),stem);
                    }
                    //标记批改完成的布局下标
                    host.layoutFinishMap.put(num, true);
                    //等待所有数据获取完成关闭加载动画并绘制界面
                    while (!host.allAppJson.has(String.valueOf(num)) || !host.allProcessJson.has(String.valueOf(num))) {
                    }
                    //关闭加载动画
                    host.runOnUiThread(() -> host.loading.setVisibility(View.GONE));
                    // When thisPage is set, showProcess gets the position of num in thisPage. For
                    // example, thisPage [4, 7] and num 7 give showProcess(1), and each matching
                    // position is shown.
                    if (host.thisPage != null && host.thisPage.size() > 0) {
                        for (int i=0;i<host.thisPage.size();i++){
                            if (host.thisPage.get(i) == num){
                                host.showProcess(i);
                            }
                        }
                    } else {
                        // With no page list, num itself is passed as the position.
                        host.showProcess(num);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error only hides the loading view; the wait and showProcess are skipped.
            host.runOnUiThread(() -> host.loading.setVisibility(View.GONE));
        }
    }
}
