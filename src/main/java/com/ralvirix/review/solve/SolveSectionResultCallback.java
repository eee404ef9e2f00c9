/*
 * Handles the HTTP reply for one section, identified by num, and writes its parsed fields into
 * maps on the owning SolveWebSocket. A reply with resultcode 200 and non-null content records the
 * section index and location, a cropped image per section index, the solve procedure per num and a
 * stem record per section index. Failure and a fully parsed reply both mark num finished in
 * layoutFinishMap and hide the loading view on the UI thread. Only a parsed reply then calls
 * showProcess(num).
 */
package com.ralvirix.review.solve;

import android.util.Log;
import android.view.View;

import com.ralvirix.common.Base64Tools;
import com.ralvirix.common.fillColor.CutImage;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OkHttp delivers these callbacks off the main thread, so the view change goes through
 * runOnUiThread.
 */
class SolveSectionResultCallback implements Callback {
    final SolveWebSocket solveWebSocket;
    /**
     * num keys processMap and layoutFinishMap, while the response's sectionindex keys cutimagepath
     * and stemProcedureJson.
     */
    final int num;

    SolveSectionResultCallback(final SolveWebSocket solveWebSocket, final int num) {
        this.solveWebSocket = solveWebSocket;
        this.num = num;
    }

    /**
     * On failure only layoutFinishMap gets num, so title_1 stops showing loading for it.
     */
    public void onFailure(final Call call, final IOException ex) {
        Log.e("ContentValues", "网络出现异常!");
        this.solveWebSocket.layoutFinishMap.put(this.num, true);
        this.solveWebSocket.runOnUiThread(() -> this.solveWebSocket.loading.setVisibility(View.GONE));
    }

    public void onResponse(final Call call, final Response response) throws IOException {
        final String json = response.body().string();
        try {
            final JSONObject jsonObject = new JSONObject(json);
            // Any other resultcode, or missing or null content, writes nothing and never marks num
            // finished, so loading stays visible.
            if (jsonObject.has("resultcode") && 200 == jsonObject.getInt("resultcode")) {
                if (jsonObject.has("content")) {
                    if (!jsonObject.isNull("content")) {
                        final JSONObject jsonObject2 = jsonObject.getJSONObject("content").getJSONObject("sectionjson");
                        // Only a section with answerresult or stepresult gets a cropped image;
                        // otherwise matchresult is required, and getString throws if it is absent.
                        if (jsonObject2.has("answerresult") || jsonObject2.has("stepresult")) {
                            this.solveWebSocket.history_again_correct.put("sectionindex", jsonObject2.getInt("sectionindex"));
                            // The map is created lazily on the first answered section.
                            if (this.solveWebSocket.cutimagepath == null) {
                                this.solveWebSocket.cutimagepath = new HashMap<>();
                            }
                            if (jsonObject2.has("sectionloc")) {
                                // Decodes the Base64 initial image and crops the region given by
                                // sectionloc.
                                this.solveWebSocket.cutimagepath.put(jsonObject2.getInt("sectionindex"), CutImage.cutImageByLoc(jsonObject2.getJSONArray("sectionloc"), Base64Tools.stringToBitmap(this.solveWebSocket.initial_imagePath)));
                            }
                        } else {
                            final String string = jsonObject2.getString("matchresult");
                            this.solveWebSocket.disposeNoneData(this.num, string);
                        }
                        if (jsonObject2.has("solveprocedure")) {
                            this.solveWebSocket.processMap.put(this.num, jsonObject2.getJSONObject("solveprocedure"));
                        } else {
                            // An explicit null still gives num an entry in processMap when there
                            // is no procedure.
                            this.solveWebSocket.processMap.put(this.num, null);
                        }
                        if (jsonObject2.has("sectionloc")) {
                            this.solveWebSocket.history_again_correct.put("sectionloc", jsonObject2.getJSONArray("sectionloc"));
                        } else {
                            this.solveWebSocket.history_again_correct.put("sectionloc", null);
                        }
                        if (jsonObject2.has("textkey")) {
                            final JSONObject t = new JSONObject();
                            if (jsonObject2.has("cellkey")) {
                                t.put("cellkey", jsonObject2.getJSONObject("cellkey"));
                            }
                            if (jsonObject2.has("lexerkey")) {
                                t.put("lexerkey", jsonObject2.getJSONObject("lexerkey"));
                            }
                            // textkey is read after the optional keys, so t always holds it.
                            t.put("textkey", jsonObject2.getString("textkey"));
                            if (jsonObject2.has("solveprocedure")) {
                                // Only the first procedure supplies questiontext; an empty
                                // procedures array throws here.
                                final JSONObject j = jsonObject2.getJSONObject("solveprocedure").getJSONArray("procedures").getJSONObject(0);
                                if (j.has("question")) {
                                    t.put("questiontext", j.getString("question"));
                                }
                            }
                            this.solveWebSocket.stemProcedureJson.put(jsonObject2.getInt("sectionindex"), t);
                        }
                        // Marked finished only after every map write above, so showProcess(num)
                        // runs on complete data.
                        this.solveWebSocket.layoutFinishMap.put(this.num, true);
                        this.solveWebSocket.runOnUiThread(() -> this.solveWebSocket.loading.setVisibility(View.GONE));

                        this.solveWebSocket.showProcess(this.num);
                    }
                }
            }
        }
        catch (JSONException jsonException) {
            // Writes made before the failing field are kept, but num is not marked finished and
            // loading is not hidden.
            jsonException.printStackTrace();
        }
    }
}
