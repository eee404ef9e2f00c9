/*
 * Handles the reply to a history query and reloads one record's procedure and layout into the
 * shared fields of its SolveWebSocket. Unlike the other history callback, it replaces processMap
 * with a new map holding only index 0, stores null there when no procedure exists, and reports a
 * non-200 result with a short toast through popupWindow instead of the error dialog. Parsing runs
 * on the calling thread, and view updates are posted with runOnUiThread: first the recognition
 * overlay, then the switch of tabs and panels.
 */
package com.ralvirix.review.solve;

import static android.content.ContentValues.TAG;
import static android.view.View.VISIBLE;

import android.util.Log;
import android.view.View;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.review.R;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SolveHistoryProcedureCallback implements Callback {

    final SolveWebSocket solveWebSocket;

    SolveHistoryProcedureCallback(SolveWebSocket solveWebSocket) {
        this.solveWebSocket = solveWebSocket;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e(TAG, "网络出现异常!");
        solveWebSocket.errorDialogShow("数据查询失败,请稍后再试");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Read once; an IOException propagates instead of reaching the JSON catch.
        String message = response.body().string();
        try {
            JSONObject JsonObject = new JSONObject(message);
            // Early return: a missing or non-200 resultcode shows a toast and leaves all shared
            // state untouched.
            if (!JsonObject.has("resultcode") || 200 != JsonObject.getInt("resultcode")) {
                solveWebSocket.popupWindow("获取历史记录失败");
                Log.e(TAG, "onResponse: 获取历史记录数据失败");
                return;
            }
            // An explicit JSON null counts as missing; this path only logs.
            if (!JsonObject.has("content") || JsonObject.isNull("content")) {
                Log.e(TAG, "onResponse: 历史记录数据不存在content");
                return;
            }

            JSONObject content = JsonObject.getJSONObject("content");

            JSONObject sectionjson = content.getJSONObject("sectionjson");
            // A fresh map drops every procedure from earlier loads, so processMap then has exactly
            // one key, 0, whatever the sectionindex is.
            solveWebSocket.processMap = new HashMap<>();
            if (sectionjson.has("solveprocedure")) {
                solveWebSocket.processMap.put(0, sectionjson.getJSONObject("solveprocedure"));
            } else {
                // null is stored here, so a lookup for index 0 yields null when the record has no
                // procedure.
                solveWebSocket.processMap.put(0,null);
                Log.e(TAG, "onResponse: 无过程数据");
            }

            if (content.has("layoutjson")) {
                solveWebSocket.layoutJson = content.getJSONObject("layoutjson");
                JSONArray sections = content.getJSONObject("layoutjson").getJSONArray("suites").getJSONObject(0).getJSONArray("sections");
                if (solveWebSocket.layout_topics == null) {
                    solveWebSocket.layout_topics = new JSONArray();
                }
                // Sections of the first suite are appended, not substituted: with 2 already held
                // and 3 arriving, layout_topics holds 5.
                for (int i = 0; i < sections.length(); ++i) {
                    solveWebSocket.layout_topics.put(sections.getJSONObject(i));
                }
                // Posted before question_number_all is set; the runnable reads layout_topics and
                // question_number when it runs, not when it is posted.
                solveWebSocket.runOnUiThread(() -> solveWebSocket.identifyView.showVisionView(solveWebSocket.layout_topics, solveWebSocket.question_number));
                solveWebSocket.question_number_all = solveWebSocket.layout_topics.length();

                // cutimagepath is only created here when null; no entry is added and no image is
                // loaded.
                if (solveWebSocket.cutimagepath == null) {
                    solveWebSocket.cutimagepath = new HashMap<>();
                }
                solveWebSocket.layoutJson.put("originalimgpath", solveWebSocket.getIntent().getStringExtra("imagePath"));
                // The list is built only for two or more sections and only while horizontalList is
                // not visible, so a list already on screen is not rebuilt.
                if (solveWebSocket.question_number_all > 1) {
                    if (solveWebSocket.horizontalList.getVisibility() != VISIBLE)
                        solveWebSocket.hlist(solveWebSocket.question_number_all);
                }
            } else {
                Log.e(TAG, "onResponse: 历史记录无识别数据");
            }

            if (sectionjson.has("sectionloc")) {
                // A missing sectionloc sets the key to null so an earlier location does not
                // linger.
                solveWebSocket.history_again_correct.put("sectionloc", sectionjson.getJSONArray("sectionloc"));
            } else {
                solveWebSocket.history_again_correct.put("sectionloc", null);
            }
            // The stem entry is keyed by sectionindex even though processMap uses 0; questiontext
            // needs a non-empty procedures array, or parsing ends in the catch.
            if (sectionjson.has("textkey")) {
                JSONObject object = new JSONObject();
                if (sectionjson.has("cellkey"))
                    object.put("cellkey", sectionjson.getJSONObject("cellkey"));
                if (sectionjson.has("lexerkey"))
                    object.put("lexerkey", sectionjson.getJSONObject("lexerkey"));
                object.put("textkey", sectionjson.getString("textkey"));

                if (sectionjson.has("solveprocedure")) {
                    JSONObject question = sectionjson.getJSONObject("solveprocedure").getJSONArray("procedures").getJSONObject(0);
                    if (question.has("question")) {
                        object.put("questiontext", question.getString("question"));
                    }
                }
                solveWebSocket.stemProcedureJson.put(sectionjson.getInt("sectionindex"), object);
            }
            // Marks layout 0 as loaded before the UI switch is posted.
            solveWebSocket.layoutFinishMap.put(0, true);
            // On the main thread, selects the first tab, shows the recognition panel and hides the
            // loading view.
            solveWebSocket.runOnUiThread(() -> {
                solveWebSocket.togrey();
                solveWebSocket.text_1.setTextColor(solveWebSocket.getColor(R.color.white));
                solveWebSocket.arrow_1.setVisibility(View.VISIBLE);
                solveWebSocket.title_1.setSelected(true);
                solveWebSocket.identifyView.switchImg(false);

                solveWebSocket.processView1.setVisibility(View.GONE);
                solveWebSocket.geometryView.setVisibility(View.GONE);
                solveWebSocket.identifyView1.setVisibility(View.VISIBLE);
                solveWebSocket.lastbtn.setVisibility(View.VISIBLE);
                solveWebSocket.loading.setVisibility(View.GONE);
                solveWebSocket.wholePageView.setUriText(solveWebSocket.originalImg);
                // In control mode the procedure for the current question_number is shown; since
                // processMap only holds key 0, any other number yields null.
                if (AndroidConfig.control) {
                    //控制器模式
                    solveWebSocket.processView.initProcess(solveWebSocket.processMap.get(solveWebSocket.question_number));
                } else {
                    if (solveWebSocket.arrow_3.getVisibility() == VISIBLE)
                        solveWebSocket.processDialog.setVisibility(View.VISIBLE);
                }
            });

        } catch (JSONException e) {
            // Changes made before the exception stay in place.
            e.printStackTrace();
            solveWebSocket.errorDialogShow("数据查询失败,请稍后再试");
        }
    }
}
