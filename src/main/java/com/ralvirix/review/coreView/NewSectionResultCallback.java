/*
 * Processes the server's reply to one section's correction request and records the result, keyed
 * by num, in maps shared on the assembly activity. A reply with step or answer results is turned
 * into app JSON by makeAppJson and the image crops are refreshed. A reply with error context goes
 * to disposeError, and any other reply goes to disposeNoneData. Every branch then redraws the
 * marks, stores the solve procedure, rebuilds the page data and records data for deeper study.
 * Finally the layout is marked finished, the callback waits until both per-num entries exist,
 * hides the loading view and shows the process for the matching page position.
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
 * OkHttp calls these methods on a background thread, so every view change here goes through
 * runOnUiThread.
 */
class NewSectionResultCallback implements Callback {
    final NewViewAssemblyWebSocket assembly;
    /**
     * Key for allAppJson, allProcessJson and layoutFinishMap, and the value matched against
     * thisPage entries.
     */
    final int num;

    NewSectionResultCallback(final NewViewAssemblyWebSocket assembly, final int num) {
        this.assembly = assembly;
        this.num = num;
    }

    /**
     * Failures are logged and the loading view is hidden. layoutFinishMap is left unchanged.
     */
    public void onFailure(Call call, IOException e) {
        Log.e("ContentValues", "网络出现异常!");
        assembly.runOnUiThread(() -> assembly.loading.setVisibility(View.GONE));
    }

    public void onResponse(Call call, Response response) throws IOException {
        // The body is read fully into one string before parsing.
        String result = response.body().string();
        try {
            JSONObject resultJson = new JSONObject(result);
            // A missing resultcode, a code other than 200, or absent or null content ends the
            // method without hiding the loading view.
            if (resultJson.has("resultcode")) {
                if (200 == resultJson.getInt("resultcode")) {
                    if (resultJson.has("content") && !resultJson.isNull("content")) {
                        JSONObject contentJson = resultJson.getJSONObject("content");
                        // Throws JSONException when sectionjson is absent; the catch below then
                        // hides the loading view.
                        JSONObject questionJson = contentJson.getJSONObject("sectionjson");
                        // When both keys are present, stepresult is used and answerresult is
                        // ignored.
                        if (questionJson.has("answerresult") || questionJson.has("stepresult")) {
                            // The section index comes from the reply, not from num.
                            assembly.history_again_correct.put("sectionindex", questionJson.getInt("sectionindex"));
                            JSONObject correctJson = null;
                            if (questionJson.has("stepresult")) {
                                correctJson = assembly.makeAppJson(questionJson.getJSONArray("sectionloc"), questionJson.getJSONObject("stepresult"), questionJson.getInt("sectionindex"));
                            } else if (questionJson.has("answerresult")) {
                                correctJson = assembly.makeAppJson(questionJson.getJSONArray("sectionloc"), questionJson.getJSONObject("answerresult"), questionJson.getInt("sectionindex"));
                            }
                            //裁剪图片
                            if (assembly.cutimagepath == null) {
                                assembly.cutimagepath = new JSONObject();
                            }
                            // The crop uses layoutJson and the Base64-decoded initial image, after
                            // cutimagepath has been created if it was absent.
                            assembly.getCutImg(assembly.layoutJson, Base64Tools.stringToBitmap(assembly.initial_imagePath));
                            // The first result stored for num is kept. Later responses for the
                            // same num do not overwrite it. makeAppJson gives null without step
                            // results; an empty object stands in so the wait below ends.
                            if (!assembly.allAppJson.has(String.valueOf(num))) {
                                assembly.allAppJson.put(String.valueOf(num), correctJson != null ? correctJson : new JSONObject());
                            }
                        } else if (questionJson.has("sectionerrorcontext")) {
                            // This branch passes the reply's sectionindex, while the no-data
                            // branch below passes num.
                            int number = questionJson.getInt("sectionindex");
                            String error_log = questionJson.getString("matchresult");
                            assembly.disposeError(number, questionJson.getJSONObject("sectionerrorcontext"), error_log);

                        } else {// 无数据返回，展示失败
                            String error_log = questionJson.getString("matchresult");
                            assembly.disposeNoneData(num, error_log);
                        }
                        // Runs after all three branches.
                        assembly.drawAllOkAndERROR();
                        // An empty object is stored when there is no solve procedure, so the
                        // allProcessJson half of the wait condition is still met.
                        if (questionJson.has("solveprocedure")) {
                            assembly.allProcessJson.put(String.valueOf(num), questionJson.getJSONObject("solveprocedure"));
                        } else {
                            assembly.allProcessJson.put(String.valueOf(num), new JSONObject());
                        }
                        assembly.makeOnesPageData();
                        //深入学习所需要的
                        if (questionJson.has("sectionloc")) {
                            assembly.history_again_correct.put("sectionloc", questionJson.getJSONArray("sectionloc"));
                        } else {
                            // With org.json, putting a null value removes the key rather than
                            // storing null.
                            assembly.history_again_correct.put("sectionloc", null);
                        }
                        if (questionJson.has("textkey")) {
                            JSONObject jObject = new JSONObject();
                            if (questionJson.has("cellkey")) {
                                jObject.put("cellkey", questionJson.getJSONObject("cellkey"));
                            }
                            if (questionJson.has("lexerkey")) {
                                jObject.put("lexerkey", questionJson.getJSONObject("lexerkey"));
                            }
                            jObject.put("textkey", questionJson.getString("textkey"));
                            if (questionJson.has("solveprocedure")) {
                                JSONObject solve = questionJson.getJSONObject("solveprocedure");
                                JSONArray procedures = solve.optJSONArray("procedures");
                                // Only the first procedure's question text is used. An absent or
                                // empty procedures array leaves questiontext unset.
                                if (procedures != null && procedures.length() > 0) {
                                    JSONObject procedure = procedures.getJSONObject(0);
                                    if (procedure.has("question")) {
                                        jObject.put("questiontext", procedure.getString("question"));
                                    }
                                }
                            }
                            // stemProcedureJson is indexed by position, and put at an index pads
                            // any gap with nulls. The click listener therefore checks isNull
                            // before reading.
                            assembly.stemProcedureJson.put(questionJson.getInt("sectionindex"), jObject);
                        }
                        assembly.layoutFinishMap.put(num, true);
                        // On the result branch, both entries were set above, so the loop exits at
                        // once. On the other branches it keeps spinning on this thread until an
                        // allAppJson entry for num exists.
                        while (true) {
                            if (assembly.allAppJson.has(String.valueOf(num)) && assembly.allProcessJson.has(String.valueOf(num))) break;
                        }
                        assembly.runOnUiThread(() -> assembly.loading.setVisibility(View.GONE));
                        // thisPage maps page positions to section numbers. For example, with
                        // thisPage [3, 5, 7] and num 5, showProcess(1) runs. When thisPage is null
                        // or empty, num is used as the position.
                        if (assembly.thisPage!=null&&assembly.thisPage.size() > 0) {
                            for (int i = 0; i < assembly.thisPage.size(); i++) {
                                if (assembly.thisPage.get(i) == num) {
                                    assembly.showProcess(i);
                                }
                            }
                        }else {
                            assembly.showProcess(num);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Any JSON error stops processing at the point where it occurs.
            e.printStackTrace();
            assembly.runOnUiThread(() -> assembly.loading.setVisibility(View.GONE));
        }
    }
}
