/*
 * Drives a two-stage answer-sheet scanning screen. A tap on the scan area asks the server to run
 * the scanner; each returned file path is mapped to a local download file, Base64-encoded and
 * collected, and the screen's step panels advance as each stage finishes. The first successful
 * scan fills stemimages and clears stepNum, so every later scan fills patternimages instead. The
 * confirm button then posts both arrays with templatename as a vision template. Network work
 * starts on a new thread with OkHttp callbacks, and callbacks change the UI only through
 * runOnUiThread, directly or via openShow and popupWindow.
 */
package com.ralvirix.review.pingceji.answerSheet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.Base64Tools;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.review.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerSheetActivity extends AppCompatActivity {

    private Context context;
    private RelativeLayout scan;
    /**
     * Step indicators for the first scan, later scans and the confirm step. initview dims each one
     * to 0.6 alpha, and each becomes fully opaque when its step completes.
     */
    private ImageView img_saomiao1;
    private ImageView img_saomiao2;
    private ImageView img_saomiao3;
    /**
     * Three panels that the handlers switch between by showing one and hiding the other two:
     * guocheng after the first scan, success after a later scan, end after the confirm button.
     * initview hides success and end and leaves guocheng as the layout sets it.
     */
    private LinearLayout guocheng;
    private LinearLayout success;
    private LinearLayout end;
    /**
     * Overlay shown from the scan tap until openShow(false) hides it.
     */
    private RelativeLayout shadow;
    private RelativeLayout btn_goto_pingce;
    private RelativeLayout btn_ok_tagging;

    private TextView btn_text_name;
    private TextView text;
    private RelativeLayout btn_back;
    /**
     * Bare Base64 strings filled by scan() and sent by addAnswerSheet(). It is created lazily, so
     * it stays null until a response lists at least one file.
     */
    private JSONArray base64Json;
    /**
     * True until the UI Runnable of the first successful scan clears it. The response handler
     * reads it to choose between stemimages and patternimages.
     */
    private boolean stepNum = true;
    /**
     * Count of entries in base64Json after the latest scan() response.
     */
    private int testPaperNum = 0;
    /**
     * Entries of the form {index, base64img}, created on the first file. If still null when
     * addAnswerSheet1 runs, JSONObject.put with a null value removes the key, so the request omits
     * it; patternimages behaves the same way.
     */
    private JSONArray stemimages;
    private JSONArray patternimages;
    /**
     * Fixed template name sent as templatename; nothing in this class changes it.
     */
    private String templatename = "19-20-示例省-示例市-示例区-示例学校-七年级下-期末";
    private ImageView img_head_bg;
    private TextView bianhao;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_sheet);
        context = this;
        // Must run before the next line, because bianhao and every other view field stay null
        // until initview assigns them.
        initview();
        ActivityCollector.addActivity(this);
        // Shows the fixed label followed by the value of UserCommon.getUUID().
        bianhao.setText("评测机查询编号：" + UserCommon.getUUID());

    }

    /**
     * One listener shared by the four clickable views, dispatching on the clicked view's id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.scan) {
                // The overlay is shown and the scan area disabled so further taps cannot start a
                // second request while one is pending; openShow(false) in the response handling
                // undoes both.
                shadow.setVisibility(View.VISIBLE);
                scan.setEnabled(false);
                text.setText("扫描中。。。");
                scan1();
            } else if (id == R.id.btn_back) {
                finish();
            } else if (id == R.id.btn_goto_pingce) {
                // Starts AnswerSheetStartActivity on top of this screen without finishing it.
                Intent intent = new Intent(context, AnswerSheetStartActivity.class);
                context.startActivity(intent);
            } else if (id == R.id.btn_ok_tagging) {
                // The end panel and third indicator are shown before the upload result is known;
                // only the toast from addAnswerSheet1 reports the outcome.
                guocheng.setVisibility(View.GONE);
                success.setVisibility(View.GONE);
                end.setVisibility(View.VISIBLE);
                img_saomiao3.setAlpha(1f);
                addAnswerSheet1();
            }
        }
    };

    /**
     * Binds every view and sets the starting visibility and alpha. It runs from onCreate before
     * any handler can touch the fields.
     */
    public void initview() {
        scan = findViewById(R.id.scan);
        guocheng = findViewById(R.id.guocheng);
        success = findViewById(R.id.success);
        success.setVisibility(View.GONE);
        end = findViewById(R.id.end);
        end.setVisibility(View.GONE);

        img_saomiao1 = findViewById(R.id.img_saomiao1);
        img_saomiao1.setAlpha(0.6f);
        img_saomiao2 = findViewById(R.id.img_saomiao2);
        img_saomiao2.setAlpha(0.6f);
        img_saomiao3 = findViewById(R.id.img_saomiao3);
        img_saomiao3.setAlpha(0.6f);
        btn_goto_pingce = findViewById(R.id.btn_goto_pingce);
        btn_ok_tagging = findViewById(R.id.btn_ok_tagging);
        btn_text_name = findViewById(R.id.btn_text_name);
        img_head_bg = findViewById(R.id.img_head_bg);
        shadow = findViewById(R.id.shadow);
        shadow.setVisibility(View.GONE);
        text = findViewById(R.id.text);
        btn_back = findViewById(R.id.btn_back);
        bianhao = findViewById(R.id.bianhao);


        // Only these four views use the shared listener; the other bound views are changed, never
        // clicked.
        scan.setOnClickListener(onClickListener);
        btn_goto_pingce.setOnClickListener(onClickListener);
        btn_ok_tagging.setOnClickListener(onClickListener);
        btn_back.setOnClickListener(onClickListener);

    }

    /**
     * Same request and the same panel steps as scan1, but each encoded image is appended as a bare
     * string to base64Json, with no index, and testPaperNum records the total.
     */
    private void scan() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("cmd", "scannerImg");
                    JSONObject object = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", jsonBody);
                    Log.e("run: ", object.toString());
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context),
                            object.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            popupWindow("请检查网络连接");
                            Log.e("onFailure: ", "ppppppppp");
                            openShow(false);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String s = response.body().string();
                            Log.e("onResponse: ", s);

                            try {
                                JSONObject allobj = new JSONObject(s);
                                if (allobj.has("resultcode")) {
                                    if (allobj.getInt("resultcode") == 200) {
                                        if (allobj.has("content")) {
                                            JSONObject content = allobj.getJSONObject("content");
                                            if(content != null && content.has("filePaths")){
                                                JSONArray fileDatas = content.getJSONArray("filePaths");
                                                int length = fileDatas.length();
                                                for (int i = 0; i < length; i++) {

                                                    // The array is created once and then appended to, so
                                                    // it grows across scans. For example, responses
                                                    // listing 2 and then 3 files leave testPaperNum at
                                                    // 5.
                                                    if(base64Json == null){
                                                        base64Json = new JSONArray();
                                                    }
                                                    // The server path is turned into a local file path,
                                                    // that file is encoded with Base64Tools, and newline
                                                    // characters are stripped from the resulting text.
                                                    base64Json.put(Base64Tools.javaFilePathToBase64(getPhoneFilePath(fileDatas.getString(i))).replaceAll("\\n", ""));
                                                }
                                                testPaperNum = base64Json.length();
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (stepNum) {
                                                            stepNum = false;
                                                            guocheng.setVisibility(View.VISIBLE);
                                                            success.setVisibility(View.GONE);
                                                            end.setVisibility(View.GONE);
                                                            img_saomiao1.setAlpha(1f);
                                                            btn_text_name.setText("未作答答题卡扫描");
                                                            img_head_bg.setImageDrawable(context.getDrawable(R.drawable.img_answer_sheet));
                                                        } else {
                                                            guocheng.setVisibility(View.GONE);
                                                            success.setVisibility(View.VISIBLE);
                                                            end.setVisibility(View.GONE);
                                                            img_saomiao2.setAlpha(1f);
                                                        }
                                                    }
                                                });

                                            }else{
                                                popupWindow("请重新放纸扫描");
                                            }
                                        }else{
                                            popupWindow("请重新放纸扫描");
                                        }
                                    } else {
                                        popupWindow("请重新放纸扫描");
                                    }
                                } else {
                                    popupWindow("请重新放纸扫描");
                                }
                                openShow(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                                popupWindow("请重新放纸扫描");
                                openShow(false);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Requests a scan with cmd scannerImg under GeneralAddvalue, then turns each returned path
     * into an indexed Base64 entry in stemimages or patternimages, depending on stepNum.
     */
    private void scan1() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("cmd", "scannerImg");
                    JSONObject object = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", jsonBody);
                    Log.e("run: ", object.toString());

                    // Scan requests go to the math app center endpoint, with the user id from
                    // UserCommon as a query parameter.
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context),
                            object.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            popupWindow("请检查网络连接");
                            Log.e("onFailure: ", "ppppppppp");
                            openShow(false);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                            // The body is read inside the try, so a read or parse error reaches
                            // the catch below, which prompts a re-scan and re-enables the scan
                            // area.
                            String s = response.body().string();
                            Log.e("onResponse: ", s);

                                JSONObject allobj = new JSONObject(s);
                                // Each missing piece in turn (resultcode, a resultcode of 200,
                                // content, filePaths) leads to the re-scan prompt, and the arrays
                                // and panels stay as they were.
                                if (allobj.has("resultcode")) {
                                    if (allobj.getInt("resultcode") == 200) {
                                        if (allobj.has("content")) {
                                            JSONObject content = allobj.getJSONObject("content");


                                            if(content != null ){
                                                if(content.has("filePaths")) {
                                                    JSONArray fileDatas = content.getJSONArray("filePaths");
                                                    // first scan collects the stem images, later scans the pattern images
                                                    if (stepNum) {
                                                        int length = fileDatas.length();
                                                        // index is the file's position within this response
                                                        // and restarts at 0 for each response. Two later
                                                        // one-page scans therefore add two patternimages
                                                        // entries, both with index 0.
                                                        for (int i = 0; i < length; i++) {
                                                            if (stemimages == null) {
                                                                stemimages = new JSONArray();
                                                            }
                                                            JSONObject object2 = new JSONObject();
                                                            object2.put("index",i);
                                                            object2.put("base64img",Base64Tools.javaFilePathToBase64(getPhoneFilePath(fileDatas.getString(i))).replaceAll("\\n", ""));
                                                            stemimages.put(object2);
                                                        }
                                                    } else {
                                                        int length = fileDatas.length();
                                                        for (int i = 0; i < length; i++) {
                                                            if (patternimages == null) {
                                                                patternimages = new JSONArray();
                                                            }
                                                            JSONObject object2 = new JSONObject();
                                                            object2.put("index",i);
                                                            object2.put("base64img",Base64Tools.javaFilePathToBase64(getPhoneFilePath(fileDatas.getString(i))).replaceAll("\\n", ""));
                                                            patternimages.put(object2);
                                                        }
                                                    }
                                                    // The stem-or-pattern choice above is made on the
                                                    // callback thread. This Runnable checks stepNum
                                                    // again on the UI thread, and the first one to run
                                                    // clears it, so later responses take the else
                                                    // branch.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (stepNum) {
                                                                stepNum = false;
                                                                guocheng.setVisibility(View.VISIBLE);
                                                                success.setVisibility(View.GONE);
                                                                end.setVisibility(View.GONE);
                                                                img_saomiao1.setAlpha(1f);
                                                                // The first scan switches the button label and
                                                                // header image to the second stage.
                                                                btn_text_name.setText("未作答答题卡扫描");
                                                                img_head_bg.setImageDrawable(context.getDrawable(R.drawable.img_answer_sheet));
                                                            } else {
                                                                guocheng.setVisibility(View.GONE);
                                                                success.setVisibility(View.VISIBLE);
                                                                end.setVisibility(View.GONE);
                                                                img_saomiao2.setAlpha(1f);
                                                            }
                                                        }
                                                    });
                                                }else {
                                                    popupWindow("请重新放纸扫描");
                                                }
                                            } else {
                                                popupWindow("请重新放纸扫描");
                                            }
                                        }else{
                                            popupWindow("请重新放纸扫描");
                                        }
                                    } else {
                                        popupWindow("请重新放纸扫描");
                                    }
                                } else {
                                    popupWindow("请重新放纸扫描");
                                }
                                // Reached after the success path and after every re-scan prompt
                                // above. Its Runnable is posted after the panel Runnable, so the
                                // UI thread updates the panels before re-enabling the scan area.
                                openShow(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                                popupWindow("请重新放纸扫描");
                                openShow(false);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Exceptions thrown while building or posting the request are only printed
                    // here.
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Re-enables the scan area whatever the flag; the flag only chooses whether the overlay is
     * shown. Every call in this class passes false.
     */
    private void openShow(boolean flag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scan.setEnabled(true);
                if (flag) {
                    shadow.setVisibility(View.VISIBLE);
                } else {
                    shadow.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Sends base64Json and testPaperNum with type addAnswerSheet and cmd userInfo. The response is
     * only logged, and a toast appears only on network failure.
     */
    private void addAnswerSheet() {
        // User info is read on the calling thread and captured for the worker thread, which reads
        // userId from it.
        final JSONObject userInfo = UserCommon.getUserInfo(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String userId = userInfo.getString("userId");
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("userid", userId);
                    jsonBody.put("type", "addAnswerSheet");
                    jsonBody.put("cmd", "userInfo");
                    // As with the other arrays, a null base64Json makes put remove the img key
                    // instead of sending a null value.
                    jsonBody.put("img", base64Json);
                    jsonBody.put("testPaperNum", testPaperNum);
                    JSONObject object = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", jsonBody);

                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context),
                            object.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            popupWindow("网络拥挤，请稍后在试");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String string = response.body().string();
                            Log.e("onResponse: ", string);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends the collected stem and pattern images with templatename as a vision template. The
     * success toast is shown only for a successful HTTP response with resultcode 200.
     */
    private void addAnswerSheet1() {
        // Read on the calling thread and captured as final, so the worker can use it.
        final JSONObject userInfo = UserCommon.getUserInfo(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The result is discarded, but a missing userId makes getString throw. The
                    // JSONException is caught below, so nothing is posted and no toast appears.
                    userInfo.getString("userId");
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("stemimages", stemimages);
                    jsonBody.put("patternimages", patternimages);
                    jsonBody.put("templatename", templatename);
                    jsonBody.put("cmd", "addvisiontemplate");

                    // Uses the CorrectExercise message head and a different endpoint from the scan
                    // requests.
                    JSONObject object = MathMsgHeadUtils.createAppMsg("CorrectExercise", jsonBody);
                    HttpCommunication.postBody("/app/mathPresentInteractorApi?userid=" + UserCommon.getUserId(context),
                            object.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A network failure shows the busy-network toast; the end panel set in
                            // onClick stays visible.
                            popupWindow("网络拥挤，请稍后在试");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {

                            String s = response.body().string();
                            Log.e("onResponse: ", s);
                            // Starts false, so an unparsable body also leads to the failure toast.
                            boolean saved = false;
                            try {
                                JSONObject allobj = new JSONObject(s);
                                // optInt returns 0 when resultcode is missing or not numeric, so
                                // such a response counts as a failure even with HTTP 200.
                                saved = response.isSuccessful() && allobj.optInt("resultcode") == 200;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            popupWindow(saved ? "存储成功！" : "存储失败！");
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Keeps only the text after the last backslash and places it under the fixed download
     * directory. The Java literal is the regex for one literal backslash, so the path
     * "D:\scan\p1.jpg" becomes "/mnt/sdcard/Download/p1.jpg". A path with no backslash is kept
     * whole, so "a/b.jpg" becomes "/mnt/sdcard/Download/a/b.jpg". A trailing backslash is ignored,
     * because split drops trailing empty strings.
     */
    private String getPhoneFilePath(String filePathold) {
        String[] split = filePathold.split("\\\\");
        String filePathNew = "/mnt/sdcard/Download/" + split[split.length - 1];
        return filePathNew;
    }

    /**
     * Posts a centered short toast through runOnUiThread, so the OkHttp callbacks can call it from
     * their own threads.
     */
    public void popupWindow(final String str) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getBaseContext(), str, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }
}
