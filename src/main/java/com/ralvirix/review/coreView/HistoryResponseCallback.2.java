/*
 * Handles the OkHttp reply to a history-record request for a ViewAssemblyWebSocket screen by
 * filling that screen's fields from the returned JSON and then switching its UI to the recognition
 * view. onResponse runs on OkHttp's background thread. It parses the body, stores process, layout,
 * grading and key data in the view's fields, and calls the view's builder methods in a fixed
 * order. Only after that does it post widget changes through runOnUiThread. Each failure path sets
 * view.isfinish, hides the loading view and shows the same error dialog.
 */
package com.ralvirix.review.coreView;

import android.util.Log;
import android.view.View;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.review.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class  HistoryResponseCallback implements Callback  {
    private static final String TAG = "ContentValues";

    /**
     * The screen whose fields and helper methods every step reads or writes; widgets on it are
     * touched only inside runOnUiThread blocks.
     */
    final ViewAssemblyWebSocket view;

    HistoryResponseCallback(final  ViewAssemblyWebSocket view){
        this.view=view;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The failure is logged, the loading view is hidden and an error is shown.
        Log.e(TAG, "网络出现异常!");
        // Marks the request as done even though it failed, so the screen does not go on treating
        // it as pending.
        view.isfinish = true;
        // onFailure runs on OkHttp's thread, so the visibility change is posted to the main
        // thread.
        view.runOnUiThread(() -> view.loading.setVisibility(View.GONE));
        view.errorDialogShow("数据查询失败,请稍后再试");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // string() reads and closes the body, and it can be read only once, so the text is kept in
        // result for the parse below.
        String result = response.body().string();
        try {
            // Set before parsing so the flag is true whichever branch follows, including one that
            // ends in a JSONException.
            view.isfinish = true;
            JSONObject jsonObject = new JSONObject(result);
            // Only a resultcode of exactly 200 counts as success; a missing resultcode also goes
            // to the error branch below.
            if (jsonObject.has("resultcode") && 200 ==  jsonObject.getInt("resultcode")) {
                if (jsonObject.has("content") && !jsonObject.isNull("content")) {
                    JSONObject contentobj = jsonObject.getJSONObject("content");
                    //整个完整的json
                    JSONObject sectionjson = contentobj.getJSONObject("sectionjson");
                    // Reserves an empty entry under the current page number, while the procedure
                    // data below is stored under key "0"; for example, page_number 3 gives the
                    // keys "3" and "0".
                    view.allProcessJson.put(String.valueOf(view.page_number), new JSONObject());
                    //解析sectionjson
                    if (sectionjson.has("solveprocedure")) {
                        //每道题的多个过程json
                        view.allProcessJson.put(String.valueOf(0), sectionjson.getJSONObject("solveprocedure"));
                    } else {
                        view.allProcessJson.put(String.valueOf(0), new JSONObject());
                        Log.e(TAG, "onResponse: 无过程数据");
                    }
                    view.makeOnesPageData();

                    // Layout data is optional: without it, building topics, loading the image and
                    // filling the cut-image map are all skipped and the case is only logged.
                    if (contentobj.has("layoutjson")) {
                        view.layoutJson = contentobj.getJSONObject("layoutjson");//全部图片的layou
                        if (contentobj.has("originalimgpaths")) {
                            view.originalImgArray = contentobj.getJSONArray("originalimgpaths");
                        }

                        view.makeLayoutTopic();//填充识别页面的题目
                        // The count comes from the topics built on the line above, so
                        // makeLayoutTopic must run first.
                        view.question_number_all = view.layout_topics.length();//题目的个数 question_number_all 等于总的题目数
                        //切题图片组json创建
                        if (view.cutimagepath == null) {
                            view.cutimagepath = new JSONObject();
                        }

                        // The same intent extra is loaded as an image and also written into
                        // layoutJson as originalimgpath.
                        view.loadImg(view.getIntent().getStringExtra("imagePath"));
                        view.layoutJson.put("originalimgpath",view.getIntent().getStringExtra("imagePath"));
                        view.cutimagepath.put(String.valueOf(0), view.initial_imagePath);
                        //多张原图，排版多张图处理的展示页面
                        if (view.question_number_all > 1) {
                            view.hlist(view.question_number_all);
                        }
                    } else {
                        Log.e(TAG, "onResponse: 历史记录无识别数据");
                    }


                    // sectionloc is copied into history_again_correct, where makeAppJson reads it
                    // back below.
                    if (sectionjson.has("sectionloc")) {
                        view.history_again_correct.put("sectionloc", sectionjson.getJSONArray("sectionloc"));
                    } else {
                        view.history_again_correct.put("sectionloc", null);
                    }

                    // stepresult is checked before answerresult, so if both are present, step
                    // grading wins and correctType becomes "correctImportantStep".
                    if (sectionjson.has("stepresult") || sectionjson.has("answerresult")) {

                        view.history_again_correct.put("sectionindex", sectionjson.getInt("sectionindex"));
                        JSONObject result1 = null;//阅卷批改结果
                        if (sectionjson.has("stepresult")) {
                            view.correctType = "correctImportantStep";
                            result1 = view.makeAppJson(view.history_again_correct.getJSONArray("sectionloc"), sectionjson.getJSONObject("stepresult"), view.history_again_correct.getInt("sectionindex"));
                        } else if (sectionjson.has("answerresult")) {
                            view.correctType = "correctAnswer";
                            result1 = view.makeAppJson(view.history_again_correct.getJSONArray("sectionloc"), sectionjson.getJSONObject("answerresult"), view.history_again_correct.getInt("sectionindex"));
                        }

                        // The result is stored under the current question_number, which is a
                        // different key scheme from the "0" used for the process data.
                        view.allAppJson.put(String.valueOf(view.question_number), result1);
                        view.makeOnesPageData();
                    } else if (sectionjson.has("sectionerrorcontext")) {
                        //错误识别
                        String matchresult = sectionjson.getString("matchresult");
                        // Sections with an error context, and sections with neither kind of
                        // result, are handled at index 0. Both paths need matchresult, because
                        // getString throws a JSONException if it is absent, which the outer catch
                        // handles.
                        view.disposeError(0, sectionjson.getJSONObject("sectionerrorcontext"), matchresult);
                    } else {
                        String matchresult = sectionjson.getString("matchresult");
                        view.disposeNoneData(0, matchresult);
                    }

                    //批改以及画叉，填充批改react页面的数据
                    view.drawAllOkAndERROR();

                    // The array is kept, and its text form is stored as warning_text; the UI block
                    // checks the same key again before drawing.
                    if (contentobj.has("drawOKERROR")) {
                        view.drawOKERROR = contentobj.getJSONArray("drawOKERROR");
                        view.warning_text=view.drawOKERROR.toString();
                    }
                    //解析textkey 添加到过已经识别错误 json文字信息里面
                    if (sectionjson.has("textkey")) {
                        // Gathers this section's keys and question text into one object, stored in
                        // stemProcedureJson under sectionindex.
                        JSONObject jsonObject1 = new JSONObject();

                        if (sectionjson.has("cellkey")) {
                            jsonObject1.put("cellkey", sectionjson.getJSONObject("cellkey"));
                        }
                        if (sectionjson.has("lexerkey")) {
                            jsonObject1.put("lexerkey", sectionjson.getJSONObject("lexerkey"));
                        }
                        jsonObject1.put("textkey", sectionjson.getString("textkey"));
                        //上面操作完后 得到一个json 里面有 1.每个过程的lexerkKey 2.每个过程的题目 *
                        if (sectionjson.has("solveprocedure")) {
                            JSONObject solveprocedure = sectionjson.getJSONObject("solveprocedure");
                            // Only the first procedure supplies the question text; getJSONArray
                            // throws if solveprocedure has no procedures array.
                            JSONObject zeroProcess = solveprocedure.getJSONArray("procedures").getJSONObject(0);
                            if (zeroProcess.has("question")) {
                                jsonObject1.put("questiontext", zeroProcess.getString("question"));
                            }
                        }
                        view.stemProcedureJson.put(sectionjson.getInt("sectionindex"), jsonObject1);
                    }
                    // Marks page 0 as finished in layoutFinishMap.
                    view.layoutFinishMap.put(0,true);//true is finish or lose of json

                    // All widget changes below run on the main thread, reading the contentobj and
                    // sectionjson locals captured from this call.
                    view.runOnUiThread(()->{

                        try {
                            if (contentobj.has("drawOKERROR")) {
                                view.wholePageView.showImg(view.makedrawOKERROR(view.drawOKERROR));
                            }
                            // AndroidConfig.control chooses between loading the process view's
                            // data and showing processDialog.
                            if (AndroidConfig.control) {
                                if (view.arrow_3.getVisibility() == View.VISIBLE) {
                                    view.processView1.setVisibility(View.VISIBLE);
                                }
                                view.processView.loadErrorCause(view.thisAppJson.getJSONObject(String.valueOf(view.question_number)));
                                view.processView.initProcess(view.allProcessJson.getJSONObject(String.valueOf(view.question_number)));
                            } else {
                                if (view.arrow_3.getVisibility() == View.VISIBLE) {
                                    view.processDialog.setVisibility(View.VISIBLE);
                                    view.processView1.setVisibility(View.GONE);

                                }
                            }


                            view.togrey();
                            view.text_2.setTextColor(view.getColor(R.color.white));
                            view.arrow_2.setVisibility(View.VISIBLE);
                            view.title_2.setSelected(true);
                            view.identifyView.switchImg(true);


                            // Hides processView1 whatever the branch above set, so identifyView1
                            // is the panel left visible.
                            view.processView1.setVisibility(View.GONE);
                            view.geometryView.setVisibility(View.GONE);
                            view.identifyView1.setVisibility(View.VISIBLE);
                            view.lastbtn.setVisibility(View.VISIBLE);
                            view.loading.setVisibility(View.GONE);

                            view.drawGeometry(0, -1);
                            view.identifyView.showVisionView(view.layout_topics, view.question_number);

                            view.wholePageView.setUriText(view.originalImg);
                            // The label follows the same stepresult-before-answerresult order as
                            // the grading branch above.
                            if (sectionjson.has("stepresult")) {
                                view.white_frame_text.setText("答案批改");
                            } else if (sectionjson.has("answerresult")) {
                                view.white_frame_text.setText("详细批改");
                            }

                        } catch (JSONException e) {
                            // The posted block needs its own catch because it runs later on the
                            // main thread, outside the try in onResponse.
                            e.printStackTrace();
                        }
                    });
                } else {
                    Log.e(TAG, "onResponse: 历史记录数据不存在content");
                }
            } else {
                Log.e(TAG, "onResponse: 获取历史记录数据失败");
                // When the request is not a success, the grading dialog and the last button are
                // hidden on the main thread before the error dialog is shown.
                view.runOnUiThread(()->{
                    view.correctdialog.setVisibility(View.GONE);
                    view.lastbtn.setVisibility(View.GONE);
                });
                view.errorDialogShow("数据查询失败,请稍后再试");
            }

        } catch (JSONException e) {
            // Any JSONException raised while parsing on the background thread ends here; fields
            // that were already written to the view stay as they are.
            e.printStackTrace();
            view.runOnUiThread(() -> view.loading.setVisibility(View.GONE));
            view.errorDialogShow("数据查询失败,请稍后再试");
        }
    }
}
