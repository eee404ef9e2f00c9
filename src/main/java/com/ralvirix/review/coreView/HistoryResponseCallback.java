/*
 * Handles the OkHttp reply to a history-record request by filling the shared fields of a
 * NewViewAssemblyWebSocket activity and driving its rebuild steps. A failed call, a missing or
 * non-200 resultcode, or a JSONException all end in the same error dialog. On success,
 * content.sectionjson supplies the process, result and key data, and content.layoutjson supplies
 * layout topics, page images and cut images; the activity's builder methods are called in between.
 * Parsing runs on the OkHttp callback thread, while every view change is posted through
 * runOnUiThread, so those posted blocks run later than the code that follows them.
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

//处理历史记录请求的回调
class HistoryResponseCallback implements Callback {
    /**
     * Tag used for every Log call in this callback.
     */
    private static final String TAG = "ContentValues";

    /**
     * Activity whose package-visible fields this callback reads and overwrites directly, so both
     * must agree on field names and on the order in which the fields get filled.
     */
    private final NewViewAssemblyWebSocket activity;

    HistoryResponseCallback(NewViewAssemblyWebSocket activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Reached when no HTTP response arrives, for example a lost connection; isfinish is still
        // set so the page counts as finished.
        Log.e(TAG, "网络出现异常!");
        activity.isfinish = true;
        activity.runOnUiThread(() -> {
            activity.correctdialog.setVisibility(View.GONE);
            activity.lastbtn.setVisibility(View.GONE);
        });
        activity.errorDialogShow("数据查询失败,请稍后再试");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Reads the whole body as one string; an IOException here leaves isfinish unset and
        // escapes the JSON catch below.
        String result = response.body().string();
        try {
            // Set before parsing, so the page counts as finished even when parsing stops partway.
            activity.isfinish = true;
            JSONObject Json = new JSONObject(result);
            // A missing resultcode is handled the same way as a code other than 200.
            if (Json.has("resultcode") && 200 == Json.getInt("resultcode")) {
                if (Json.has("content") && !Json.isNull("content")) {
                    JSONObject content = Json.getJSONObject("content");
                    JSONObject sectionjson = content.getJSONObject("sectionjson");
                    // The page_number key gets an empty object and key "0" gets the process data;
                    // when page_number is 0 the second put replaces the first, so key "0" holds
                    // the solveprocedure object.
                    activity.allProcessJson.put(String.valueOf(activity.page_number), new JSONObject());
                    if (sectionjson.has("solveprocedure")) {
                        activity.allProcessJson.put(String.valueOf(0), sectionjson.getJSONObject("solveprocedure"));
                    } else {
                        activity.allProcessJson.put(String.valueOf(0), new JSONObject());
                        Log.e(TAG, "onResponse: 无过程数据");
                    }
                    // First call, made before allAppJson gets this question's entry; it is called
                    // again once a step or answer result has been stored.
                    activity.makeOnesPageData();
                    activity.runOnUiThread(() -> {
                        try {
                            // The control flag chooses between filling processView with the
                            // process and error-cause data or only showing processDialog; a
                            // JSONException here, such as question_number not being a key, is only
                            // printed.
                            if (AndroidConfig.control) {
                                if (activity.arrow_3.getVisibility() == View.VISIBLE) {
                                    activity.processView1.setVisibility(View.VISIBLE);
                                }
                                activity.processView.initProcess(activity.allProcessJson.getJSONObject(String.valueOf(activity.question_number)));
                                activity.processView.loadErrorCause(activity.thisAppJson.getJSONObject(String.valueOf(activity.question_number)));
                            } else {
                                if (activity.arrow_3.getVisibility() == View.VISIBLE) {
                                    activity.processDialog.setVisibility(View.VISIBLE);
                                    activity.processView1.setVisibility(View.GONE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                    if (content.has("layoutjson")) {
                        activity.layoutJson = content.getJSONObject("layoutjson");
                        // Multi-page mode needs more than one suite; the counter text then uses
                        // the image count, so three original image paths give "（1/3)".
                        if (activity.layoutJson.has("suites") && activity.layoutJson.getJSONArray("suites").length() > 1) {
                            JSONArray originalimgpaths = content.getJSONArray("originalimgpaths");

                            activity.imageList = new JSONArray();
                            for (int i = 0; i < originalimgpaths.length(); i++) {
                                // The converted image is read from the static
                                // Base64Tools.imageBase64 after each call and then cleared, so one
                                // path's image is not read again for the next path unless the call
                                // sets it anew.
                                Base64Tools.http2Base64(originalimgpaths.getString(i));
                                activity.imageList.put(Base64Tools.imageBase64);
                                Base64Tools.imageBase64 = "";
                            }
                            activity.loadMoreCorrectDialog();
                            activity.runOnUiThread(() -> {
                                activity.more_question_title.setVisibility(View.VISIBLE);//多页选择弹出
                                activity.correct_title_text.setVisibility(View.GONE);//总体印象显示
                                String image_num = String.valueOf(activity.imageList.length());
                                activity.more_question_text.setText("多页切换（1/" + image_num + ")");
                            });
                        }

                        activity.makeLayoutTopic();
                        activity.runOnUiThread(() -> {
                            activity.drawGeometry(0, 0xffffffff);
                            activity.newIdentifyTextFragment.showVisionView(activity.layout_topics, activity.question_number, activity.context);
                        });
                        // Read on this thread right after makeLayoutTopic, not inside the posted
                        // UI block above.
                        activity.question_number_all = activity.layout_topics.length();

                        // Created only once, so cut images from an earlier load are kept.
                        if (activity.cutimagepath == null) {
                            activity.cutimagepath = new JSONObject();
                        }

                        activity.loadImg(activity.getIntent().getStringExtra("imagePath"));
                        // Stores the intent's imagePath in layoutJson before the same object is
                        // passed to getCutImg.
                        activity.layoutJson.put("originalimgpath", activity.getIntent().getStringExtra("imagePath"));
                        // 等待原图加载完成
                        long waitStart = System.currentTimeMillis();
                        // Polls on the callback thread with no sleep; both null and "" count as
                        // not yet loaded, and the limit is 10000 ms after waitStart.
                        while ((activity.initial_imagePath == null || activity.initial_imagePath.equals("")) && System.currentTimeMillis() - waitStart < 10000) {
                        }
                        // Runs once the loop above sees a non-empty initial_imagePath, since that
                        // string is decoded into the bitmap to cut from, or after a failed load
                        // has had 10 s.
                        activity.getCutImg(activity.layoutJson, Base64Tools.stringToBitmap(activity.initial_imagePath));
                        // A single topic gets no horizontal list; for example two topics call
                        // hlist(2).
                        if (activity.question_number_all > 1) {
                            activity.hlist(activity.question_number_all);
                        }
                    } else {
                        Log.e(TAG, "onResponse: 历史记录无识别数据");
                    }
                    // history_again_correct holds the sectionloc that makeAppJson later reads
                    // back.
                    if (sectionjson.has("sectionloc")) {
                        activity.history_again_correct.put("sectionloc", sectionjson.getJSONArray("sectionloc"));
                    } else {
                        activity.history_again_correct.put("sectionloc", null);
                    }
                    // Uses activity.layoutJson as it stands, which is replaced above only when
                    // content carries layoutjson.
                    if (activity.layoutJson.has("suites")) {
                        JSONArray suites = activity.layoutJson.getJSONArray("suites");
                        // Only the entry at page_number is checked: a page with sections shows the
                        // marked overall image if drawOKERROR exists, a page with code 500 shows
                        // the unmarked initial image, and any other page changes nothing here.
                        if (suites.getJSONObject(activity.page_number).has("sections")) {//判别页面是否正确
                            if (content.has("drawOKERROR")) {
                                activity.drawOKERROR = content.getJSONArray("drawOKERROR");
                                activity.warning_text = activity.drawOKERROR.toString();
                                activity.runOnUiThread(() -> {
                                    try {
                                        activity.wholePageView.showImg(activity.makedrawOKERROR(activity.drawOKERROR));//显示改批过的总体印象图
                                        if (activity.layout_topics != null) {
                                            activity.wholePageView.loadProfile(activity.layout_topics);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }

                        } else if (suites.getJSONObject(activity.page_number).has("code") && 500 == suites.getJSONObject(activity.page_number).getInt("code")) {
                            activity.runOnUiThread(() -> {
                                try {
                                    activity.wholePageView.showImg(activity.initial_imagePath);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                    }
                    JSONObject appJson = null;
                    // stepresult takes precedence when both results exist; either one requires
                    // sectionindex, whose absence throws into the catch below.
                    if (sectionjson.has("stepresult") || sectionjson.has("answerresult")) {//有分步结果
                        activity.history_again_correct.put("sectionindex", sectionjson.getInt("sectionindex"));
                        if (sectionjson.has("stepresult")) {
                            activity.correctType = "correctImportantStep";
                            appJson = activity.makeAppJson(activity.history_again_correct.getJSONArray("sectionloc"), sectionjson.getJSONObject("stepresult"), activity.history_again_correct.getInt("sectionindex"));
                        } else if (sectionjson.has("answerresult")) {
                            activity.correctType = "correctAnswer";
                            appJson = activity.makeAppJson(activity.history_again_correct.getJSONArray("sectionloc"), sectionjson.getJSONObject("answerresult"), activity.history_again_correct.getInt("sectionindex"));
                        }
                        // The built result is keyed by question_number, alongside allProcessJson
                        // and thisAppJson.
                        activity.allAppJson.put(String.valueOf(activity.question_number), appJson);
                        activity.makeOnesPageData();
                    } else if (sectionjson.has("sectionerrorcontext")) {
                        // Without step or answer results, matchresult is required; a missing key
                        // throws into the catch below.
                        String matchresult = sectionjson.getString("matchresult");
                        activity.disposeError(0, sectionjson.getJSONObject("sectionerrorcontext"), matchresult);
                    } else {
                        String matchresult = sectionjson.getString("matchresult");
                        activity.disposeNoneData(0, matchresult);
                    }
                    // Called after whichever of the three result branches ran.
                    activity.drawAllOkAndERROR();
                    //添加键值对到stemProcedureJson
                    if (sectionjson.has("textkey")) {
                        JSONObject keyJson = new JSONObject();
                        if (sectionjson.has("cellkey")) {
                            JSONObject cellkey = sectionjson.getJSONObject("cellkey");
                            keyJson.put("cellkey", cellkey);
                        }
                        if (sectionjson.has("lexerkey")) {
                            JSONObject lexerkey = sectionjson.getJSONObject("lexerkey");
                            keyJson.put("lexerkey", lexerkey);
                        }
                        String textkey = sectionjson.getString("textkey");
                        keyJson.put("textkey", textkey);
                        if (sectionjson.has("solveprocedure")) {
                            JSONObject solveprocedure = sectionjson.getJSONObject("solveprocedure");
                            JSONArray procedures = solveprocedure.getJSONArray("procedures");
                            JSONObject procedure = procedures.getJSONObject(0);
                            if (procedure.has("question")) {
                                String questiontext = procedure.getString("question");
                                keyJson.put("questiontext", questiontext);
                            }
                        }
                        // Entries are keyed by sectionindex, not by question_number.
                        activity.stemProcedureJson.put(sectionjson.getInt("sectionindex"), keyJson);
                    }

                    // Marked only after every parse step above succeeded, since a JSONException
                    // skips this line.
                    activity.layoutFinishMap.put(0, true);
                    // Switches the screen to the identify tab; the frame title follows the same
                    // precedence as correctType, and stays unchanged when neither result key
                    // exists.
                    activity.runOnUiThread(() -> {
                        activity.togrey();
                        activity.text_2.setTextColor(activity.getColor(R.color.white));
                        activity.arrow_2.setVisibility(View.VISIBLE);
                        activity.title_2.setSelected(true);
                        activity.identifyView.switchImg(true);
                        activity.processView1.setVisibility(View.GONE);
                        activity.geometryView.setVisibility(View.GONE);
                        activity.identifyView1.setVisibility(View.VISIBLE);
                        activity.lastbtn.setVisibility(View.VISIBLE);
                        activity.loading.setVisibility(View.GONE);
                        activity.identifyView.showVisionView(activity.layout_topics, activity.question_number);
                        activity.wholePageView.setUriText(activity.originalImg);

                        if (sectionjson.has("stepresult")) {
                            activity.white_frame_text.setText("答案批改");
                        } else if (sectionjson.has("answerresult")) {
                            activity.white_frame_text.setText("详细批改");
                        }
                    });
                } else {
                    Log.e(TAG, "onResponse: 历史记录数据不存在content");
                }
            } else {
                // Covers a missing resultcode and any code other than 200; content is not
                // inspected.
                Log.e(TAG, "onResponse: 获取历史记录数据失败");
                activity.runOnUiThread(() -> {
                    activity.correctdialog.setVisibility(View.GONE);
                    activity.lastbtn.setVisibility(View.GONE);
                });
                activity.errorDialogShow("数据查询失败,请稍后再试");
            }

        } catch (JSONException e) {
            // Any required key missing in the success path ends here, which hides the loading view
            // but, unlike the other error paths, leaves correctdialog and lastbtn as they were.
            e.printStackTrace();
            activity.runOnUiThread(() -> activity.loading.setVisibility(View.GONE));
            activity.errorDialogShow("数据查询失败,请稍后再试");
        }
    }
}
