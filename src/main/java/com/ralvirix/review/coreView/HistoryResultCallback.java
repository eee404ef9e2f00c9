/*
 * Handles the server's answer for a stored history record on an OkHttp worker thread, copies the
 * parsed JSON into fields of the ViewAssemblyWebSocket host, then switches the host's views to
 * show the record. The body is parsed, and only a resultcode of 200 with a non-null content object
 * goes on. A failed request, another code or a JSON error shows the error dialog instead. On
 * success, process data, layout pages, original images, per-question correction data and stem text
 * are stored on the host in that order, with view changes posted through runOnUiThread. Later
 * steps read host state that earlier steps fill, such as layoutJson and initial_imagePath, so the
 * order of the steps matters.
 */
package com.ralvirix.review.coreView;

import android.util.Log;
import android.view.View;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.Base64Tools;
import com.ralvirix.review.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史记录批改结果回调
 */
class HistoryResultCallback implements Callback {
    private static final String TAG = "ContentValues";
    /**
     * Every result of this callback is written into fields of this host, which its UI-thread code
     * also reads.
     */
    final  ViewAssemblyWebSocket host;

    HistoryResultCallback(final ViewAssemblyWebSocket host) {
        this.host = host;

    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e(TAG, "网络出现异常!");
        // isfinish is set before the UI task is posted, so the host sees the request as ended even
        // before the views change.
        host.isfinish = true;
        host.runOnUiThread(() -> {
            host.loading.setVisibility(View.GONE);
            host.correctdialog.setVisibility(View.GONE);
            host.lastbtn.setVisibility(View.GONE);
        });
        host.errorDialogShow("数据查询失败,请稍后再试");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        JSONObject historyData;
        // The body can be read only once. Any IOException while reading it leaves onResponse
        // before isfinish is set.
        String historyResponse = response.body().string();
        try {
            // isfinish is set before parsing, so it is already true when the JSON catch block
            // runs.
            host.isfinish = true;
            historyData = new JSONObject(historyResponse);
            // has() is checked first, so a reply without resultcode goes to the error branch
            // instead of throwing.
            if (historyData.has("resultcode") && 200 == historyData.getInt("resultcode")) {
                // An explicit JSON null for content also fails here, and that branch only logs.
                if (historyData.has("content") && !historyData.isNull("content")) {
                    JSONObject content = historyData.getJSONObject("content");
                    // A missing sectionjson throws JSONException, which reaches the outer catch
                    // and shows the error dialog.
                    JSONObject sectionJson = content.getJSONObject("sectionjson");
                    // An empty entry is stored under page_number, then process data under key "0".
                    // For page_number 2 the keys are "2" (empty) and "0"; for page_number 0 the
                    // next put replaces the empty entry.
                    host.allProcessJson.put(String.valueOf(host.page_number), new JSONObject());
                    if (sectionJson.has("solveprocedure")){
                        host.allProcessJson.put(String.valueOf(0), sectionJson.getJSONObject("solveprocedure"));
                    }else {
                        // Key "0" is filled even without solveprocedure, so later getJSONObject
                        // lookups on it do not throw.
                        JSONObject solveprocedure = new JSONObject();
                        host.allProcessJson.put(String.valueOf(0), solveprocedure);
                        Log.e(TAG, "onResponse: 无过程数据");
                    }
                    host.makeOnesPageData();
                    // The lookup by question_number throws if that key is absent. The exception is
                    // caught inside this task and only printed.
                    host.runOnUiThread(() -> {
                        try {
                            if (AndroidConfig.control) {
                                // The process view is shown only while arrow_3 is visible.
                                if (host.arrow_3.getVisibility()==View.VISIBLE){
                                    host.processView1.setVisibility(View.VISIBLE);
                                }
                                host.processView.loadErrorCause(host.allProcessJson.getJSONObject(String.valueOf(host.question_number)));
                                host.processView.initProcess(host.allProcessJson.getJSONObject(String.valueOf(host.question_number)));
                            }else {
                                //过程显示框初始化
                                if (host.arrow_3.getVisibility()==View.VISIBLE){
                                    host.processDialog.setVisibility(View.VISIBLE);
                                    host.processView1.setVisibility(View.GONE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                    if (content.has("layoutjson")) {
                        if (content.has("originalimgpaths")){
                            host.originalImgArray = content.getJSONArray("originalimgpaths");
                        }
                        host.layoutJson = content.getJSONObject("layoutjson");
                        //多页处理
                        if (host.layoutJson.has("suites")){
                            JSONArray suites = host.layoutJson.getJSONArray("suites");
                            if (suites.length()>=1){
                                //原图处理
                                JSONArray originalimgpaths = content.getJSONArray("originalimgpaths");
                                // imageList is rebuilt from scratch, one Base64 entry per original
                                // image path, in order.
                                host.imageList = new JSONArray();
                                for (int i = 0;i<originalimgpaths.length();i++){
                                    // The converted string is read from the static
                                    // Base64Tools.imageBase64 and then cleared, so one path's
                                    // value is not carried over to the next path.
                                    Base64Tools.http2Base64(originalimgpaths.getString(i));
                                    host.imageList.put(Base64Tools.imageBase64);
                                    Base64Tools.imageBase64 = "";
                                }
                                // More than one suite switches to the multi-page title, whose
                                // count is the number of images. For example, 3 paths give
                                // "多页切换（1/3)".
                                if (suites.length()>1){
                                    host.loadMoreCorrectDialog();
                                    host.runOnUiThread(() -> {
                                        host.more_question_title.setVisibility(View.VISIBLE);
                                        host.correct_title_text.setVisibility(View.GONE);
                                        String s = String.valueOf(host.imageList.length());
                                        host.more_question_text.setText("多页切换（1/"+s+")");
                                    });
                                }
                            }
                        }
                        // layout_topics is read right after this call, both in the posted drawing
                        // task and for question_number_all.
                        host.makeLayoutTopic();
                        host.runOnUiThread(() -> {
                            host.drawGeometry(0,-1);
                            //加载切题显示
                            host.identifyView.showVisionView(host.layout_topics,host.question_number);
                        });
                        host.question_number_all = host.layout_topics.length();
                        // cutimagepath is created only when null, so an existing object is kept.
                        if (host.cutimagepath == null)
                            host.cutimagepath = new JSONObject();
                        host.loadImg(host.getIntent().getStringExtra("imagePath"));
                        // The image path from the intent is also stored in layoutJson under
                        // originalimgpath.
                        host.layoutJson.put("originalimgpath", host.getIntent().getStringExtra("imagePath"));
                        // Start time for the 10 s bound of the wait below.
                        long waitStart = System.currentTimeMillis();
                        while ((host.initial_imagePath == null || host.initial_imagePath.equals("")) && System.currentTimeMillis() - waitStart < 10000) {
                        }
                        // initial_imagePath is a Base64 string. The loop above holds this thread
                        // until it is non-empty or a failed load has had 10 s.
                        host.getCutImg(host.layoutJson, Base64Tools.stringToBitmap(host.initial_imagePath));
                        // The question strip is built only when there is more than one question.
                        if (host.question_number_all>1){
                            host.hlist(host.question_number_all);
                        }
                    } else {
                        Log.e(TAG, "onResponse: 历史记录无识别数据");
                    }
                    //记录动态批改数据
                    if (sectionJson.has("sectionloc")) {
                        host.history_again_correct.put("sectionloc", sectionJson.getJSONArray("sectionloc"));
                    } else {
                        // In org.json, putting null removes the key, so the has("sectionloc")
                        // checks below fail and appData stays null.
                        host.history_again_correct.put("sectionloc", null);
                    }
                   // 全图批改信息(draw图片,画图,warning文本信息)
                    if (host.layoutJson.has("suites")){
                        JSONArray suites = host.layoutJson.getJSONArray("suites");
                        // A page_number past the end of suites throws JSONException, which reaches
                        // the outer catch.
                        if (suites.getJSONObject(host.page_number).has("sections")){
                            if (content.has("drawOKERROR")) {
                                host.drawOKERROR = content.getJSONArray("drawOKERROR");
                                // warning_text holds the raw JSON text of the drawOKERROR array.
                                host.warning_text = host.drawOKERROR.toString();
                                host.wholePageView.showImg( host.makedrawOKERROR(host.drawOKERROR));
                                if (host.layout_topics != null)
                                    host.wholePageView.loadProfile(host.layout_topics);
                            }
                        }else {
                            // A page without sections that carries code 500 shows only the
                            // original image.
                            if (suites.getJSONObject(host.page_number).has("code")&&500==suites.getJSONObject(host.page_number).getInt("code")){
                                host.wholePageView.showImg(host.initial_imagePath);
                            }
                        }
                    }
                    // When both keys are present, stepresult wins and sets correctType to
                    // correctImportantStep.
                    if (sectionJson.has("answerresult") || sectionJson.has("stepresult")) {
                        host.history_again_correct.put("sectionindex", sectionJson.getInt("sectionindex"));
                        JSONObject appData = null;
                        if (sectionJson.has("stepresult")) {
                            host.correctType = "correctImportantStep";
                            // appData is built only from a non-empty sectionloc array. Otherwise
                            // it stays null.
                            if (host.history_again_correct.has("sectionloc") && host.history_again_correct.getJSONArray("sectionloc") != null && host.history_again_correct.getJSONArray("sectionloc").length() > 0)
                                appData = host.makeAppJson(host.history_again_correct.getJSONArray("sectionloc"), sectionJson.getJSONObject("stepresult"), host.history_again_correct.getInt("sectionindex"));
                        } else if (sectionJson.has("answerresult")) {
                            host.correctType = "correctAnswer";
                            if (host.history_again_correct.has("sectionloc") && host.history_again_correct.getJSONArray("sectionloc") != null && host.history_again_correct.getJSONArray("sectionloc").length() > 0)
                                appData = host.makeAppJson(host.history_again_correct.getJSONArray("sectionloc"), sectionJson.getJSONObject("answerresult"), host.history_again_correct.getInt("sectionindex"));
                        }
                        // A null appData removes the question_number key from allAppJson instead
                        // of storing an entry.
                        host.allAppJson.put(String.valueOf(host.question_number), appData);
                        host.makeOnesPageData();
                    } else if (sectionJson.has("sectionerrorcontext")) {
                        // A missing matchresult throws JSONException, which reaches the outer
                        // catch.
                        String matchResult = sectionJson.getString("matchresult");
                        // The section index is fixed at 0 here, matching the single record being
                        // loaded.
                        host.disposeError(0, sectionJson.getJSONObject("sectionerrorcontext"), matchResult);
                    } else {
                        String matchResult = sectionJson.getString("matchresult");
                        host.disposeNoneData(0, matchResult);
                    }
                    host.drawAllOkAndERROR();
                    //记录题干过程json
                    if (sectionJson.has("textkey")){
                        // Collects cellkey, lexerkey, textkey and the first procedure's question
                        // text for this section.
                        JSONObject stem = new JSONObject();
                        if (sectionJson.has("cellkey")){
                            stem.put("cellkey",sectionJson.getJSONObject("cellkey"));
                        }
                        if (sectionJson.has("lexerkey")){
                            stem.put("lexerkey",sectionJson.getJSONObject("lexerkey"));
                        }
                        stem.put("textkey",sectionJson.getString("textkey"));
                        if (sectionJson.has("solveprocedure")){
                            // A missing or empty procedures array throws JSONException here, which
                            // reaches the outer catch after the earlier host fields are already
                            // set.
                            JSONObject procedures = sectionJson.getJSONObject("solveprocedure").getJSONArray("procedures").getJSONObject(0);
                            if (procedures.has("question")){
                                stem.put("questiontext",procedures.getString("question"));
                            }
                        }
                        // Stem data is keyed by the section's own sectionindex.
                        host.stemProcedureJson.put(sectionJson.getInt("sectionindex"),stem);
                    }
                    // Marks layout index 0 as finished.
                    host.layoutFinishMap.put(0, true);
                    // Final switch to the second tab. It hides the loading view and shows the last
                    // button.
                    host.runOnUiThread(() -> {
                        host.togrey();
                        host.text_2.setTextColor(host.getColor(R.color.white));
                        host.arrow_2.setVisibility(View.VISIBLE);
                        host.title_2.setSelected(true);
                        host.identifyView.switchImg(true);
                        host.processView1.setVisibility(View.GONE);
                        host.geometryView.setVisibility(View.GONE);
                        host.identifyView1.setVisibility(View.VISIBLE);
                        host.lastbtn.setVisibility(View.VISIBLE);
                        host.loading.setVisibility(View.GONE);
                        host.wholePageView.setUriText(host.originalImg);
                        // The frame text is set for stepresult first; with neither key it keeps
                        // its current text.
                        if (sectionJson.has("stepresult")) {
                            host.white_frame_text.setText("答案批改");
                        } else if (sectionJson.has("answerresult")) {
                            host.white_frame_text.setText("详细批改");
                        }
                    });

                }else {
                    Log.e(TAG, "onResponse: 历史记录数据不存在content");
                }
            } else {
                Log.e(TAG, "onResponse: 获取历史记录数据失败");
                host.runOnUiThread(() -> {
                    host.correctdialog.setVisibility(View.GONE);
                    host.lastbtn.setVisibility(View.GONE);
                });
                host.errorDialogShow("数据查询失败,请稍后再试");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            host.errorDialogShow("数据查询失败,请稍后再试");
        }
    }
}
