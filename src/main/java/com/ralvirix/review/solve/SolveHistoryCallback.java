/*
 * Handles the asynchronous reply to a history query. It reads the JSON body and, when resultcode
 * is 200, copies the record's section into the shared fields of the SolveWebSocket it was built
 * with: processMap, layoutJson, layout_topics, question_number_all, cutimagepath,
 * history_again_correct, stemProcedureJson and layoutFinishMap. All these fields are filled on the
 * calling thread first, and only then is one runnable posted with runOnUiThread to switch the
 * views to the first tab, so the runnable sees the finished state. A network failure, a non-200
 * code or a JSON error ends in the same query-failed dialog, while a missing content only logs.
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

class SolveHistoryCallback implements Callback {

    /**
     * Owner whose fields receive the parsed data and whose views, dialogs and intent this callback
     * uses.
     */
    final SolveWebSocket solveWebSocket;

    SolveHistoryCallback(SolveWebSocket solveWebSocket) {
        this.solveWebSocket = solveWebSocket;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // OkHttp calls this when the request could not be executed, for example on a connectivity
        // problem or timeout; no shared state is changed, only a log line and the error dialog.
        Log.e(TAG, "网络出现异常!");
        solveWebSocket.errorDialogShow("数据查询失败,请稍后再试");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read fully into one string and can be consumed only once; an IOException
        // here leaves onResponse rather than reaching the JSONException handler.
        String message = response.body().string();
        try {
            JSONObject JsonObject = new JSONObject(message);
            // Both conditions must hold: a missing resultcode or any value other than 200 takes
            // the failure branch further down.
            if (JsonObject.has("resultcode") && 200 == JsonObject.getInt("resultcode")) {
                // has() is true for an explicit JSON null, so isNull() is checked as well; a
                // missing or null content only writes a log line and shows no dialog.
                if (JsonObject.has("content") && !JsonObject.isNull("content")) {
                    JSONObject content = JsonObject.getJSONObject("content");
                    // sectionjson is required; if it is absent getJSONObject throws and the catch
                    // shows the error dialog.
                    JSONObject sectionjson = content.getJSONObject("sectionjson");
                    if (sectionjson.has("solveprocedure")) {
                        // Procedures are keyed by the section's sectionindex, so a later response
                        // for the same index replaces the earlier entry.
                        solveWebSocket.processMap.put(sectionjson.getInt("sectionindex"), sectionjson.getJSONObject("solveprocedure"));
                    } else {
                        // An empty object, not null, is stored when there is no procedure, so a
                        // later lookup of this index returns a non-null object with no content.
                        solveWebSocket.processMap.put(sectionjson.getInt("sectionindex"), new JSONObject());
                        Log.e(TAG, "onResponse: 无过程数据");
                    }
                    if (content.has("layoutjson")) {
                        solveWebSocket.layoutJson = content.getJSONObject("layoutjson");
                        // Only the sections of the first suite are read.
                        JSONArray sections = content.getJSONObject("layoutjson").getJSONArray("suites").getJSONObject(0).getJSONArray("sections");
                        if (solveWebSocket.layout_topics == null) {
                            solveWebSocket.layout_topics = new JSONArray();
                        }
                        // Sections are appended, not substituted: if layout_topics already held 2
                        // and 3 arrive, it holds 5 and question_number_all becomes 5.
                        for (int i = 0; i < sections.length(); ++i) {
                            solveWebSocket.layout_topics.put(sections.getJSONObject(i));
                        }
                        solveWebSocket.question_number_all = solveWebSocket.layout_topics.length();

//                加载初始图，切割图
                        if (solveWebSocket.cutimagepath == null) {
                            solveWebSocket.cutimagepath = new HashMap<>();
                        }
                        // The image path from the launching intent goes to loadImg and is also
                        // stored in layoutJson as originalimgpath; slot 0 of cutimagepath then
                        // takes whatever initial_imagePath holds after loadImg returns.
                        solveWebSocket.loadImg(solveWebSocket.getIntent().getStringExtra("imagePath"));
                        solveWebSocket.layoutJson.put("originalimgpath", solveWebSocket.getIntent().getStringExtra("imagePath"));
                        solveWebSocket.cutimagepath.put(0, solveWebSocket.initial_imagePath);
                        // The horizontal section list is built only for two or more sections; with
                        // a single section none is created.
                        if (solveWebSocket.question_number_all > 1) {
                            solveWebSocket.hlist(solveWebSocket.question_number_all);
                        }
                    } else {
                        Log.e(TAG, "onResponse: 历史记录无识别数据");
                    }
                    // A missing sectionloc sets the key to null, so a location from an earlier
                    // record is not kept.
                    if (sectionjson.has("sectionloc")) {
                        solveWebSocket.history_again_correct.put("sectionloc", sectionjson.getJSONArray("sectionloc"));
                    } else {
                        solveWebSocket.history_again_correct.put("sectionloc", null);
                    }
                    // Stem data is stored only when textkey exists; cellkey and lexerkey are
                    // optional, and questiontext comes from the first entry of procedures, which
                    // must exist or a JSONException ends parsing here.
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
                    // Marks the layout of index 0 as loaded.
                    solveWebSocket.layoutFinishMap.put(0, true);
                    // View changes are posted to the main thread because onResponse runs on a
                    // background thread; every value the runnable reads was set above.
                    solveWebSocket.runOnUiThread(() -> {
                        if (AndroidConfig.control) {
                            if (solveWebSocket.arrow_3.getVisibility() == VISIBLE)
                                solveWebSocket.processView1.setVisibility(View.VISIBLE);
                            // processMap.get returns null when the current question_number has no
                            // entry.
                            solveWebSocket.processView.initProcess(solveWebSocket.processMap.get(solveWebSocket.question_number));
                        } else {
                            if (solveWebSocket.arrow_3.getVisibility() == VISIBLE) {
                                solveWebSocket.processDialog.setVisibility(View.VISIBLE);
                                solveWebSocket.processView1.setVisibility(View.GONE);
                            }
                        }

                        // Resets the tabs with togrey, then highlights the first one with white
                        // text, a visible arrow and a selected title.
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
                        solveWebSocket.drawGeometry(0, -1);
                        // Shows the recognition overlay for the accumulated layout_topics at the
                        // current question_number.
                        solveWebSocket.identifyView.showVisionView(solveWebSocket.layout_topics, solveWebSocket.question_number);
                        solveWebSocket.wholePageView.setUriText(solveWebSocket.originalImg);
                    });
                } else {
                    Log.e(TAG, "onResponse: 历史记录数据不存在content");
                }
            } else {
                Log.e(TAG, "onResponse: 获取历史记录数据失败");
                // On a non-200 result the correction dialog and lastbtn are hidden, then the error
                // dialog is shown.
                solveWebSocket.runOnUiThread(() -> {
                    solveWebSocket.correctdialog.setVisibility(View.GONE);
                    solveWebSocket.lastbtn.setVisibility(View.GONE);
                });
                solveWebSocket.errorDialogShow("数据查询失败,请稍后再试");
            }
        } catch (JSONException e) {
            // State changed before the exception stays.
            e.printStackTrace();
            // Reached for a malformed body or any required key that is missing.
            solveWebSocket.errorDialogShow("数据查询失败,请稍后再试");
        }

    }
}
