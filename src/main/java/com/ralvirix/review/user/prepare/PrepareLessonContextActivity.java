/*
 * Shows one of three screens, chosen by the static AndroidConfig.prepare value. The modes are
 * preparing a lesson, picking exercises to release as homework, or reviewing one job and
 * submitting its photographed answers. Each mode posts a JSON request built by
 * MathMsgHeadUtils.createAppMsg through HttpCommunication.postBody and fills a list from the
 * response. In "prepare" mode it also fetches a lesson file URL. The bottom button then shows that
 * file, starts the release screen with the chosen textkeys, or uploads images taken from
 * CameraImage. Requests start on background threads, and every view change is posted back with
 * runOnUiThread. allexercises, kgContent, textKey and filePath carry data from the responses to
 * the button handler.
 */
package com.ralvirix.review.user.prepare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.DownloadFileUtils;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.review.R;
import com.ralvirix.review.SelectIdentityActivity;
import com.ralvirix.review.customCamera.CameraImage;
import com.ralvirix.review.user.classManagement.ClassGradeWorkContextActivity;
import com.ralvirix.review.user.classManagement.classMethod.ClassworkAdapter;
import com.ralvirix.review.user.classManagement.classMethod.WorkAdapter;
import com.ralvirix.review.user.prepare.method.PrepareAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen serves all three modes; views that do not apply to a mode are hidden or relabelled in
 * loadIntentData.
 */
public class PrepareLessonContextActivity extends AppCompatActivity {
    private TextView prepare_content_title;
    private PrepareAdapter prepareAdapter;

    public WorkAdapter workAdapter;
    private WebView webview;
    private RelativeLayout getpdf;
    private LinearLayout class_work_title;
    private RelativeLayout displayAll;
    private RelativeLayout bottomBtn;
    private RelativeLayout record_title;
    private RelativeLayout recordBack;
    private ListView lesson_context;
    private RecyclerView work_context;
    private TextView dialog_bottom_text;
    private TextView class_work_number;
    private TextView ordinary;
    private TextView range;
    private TextView difficulty;
    private Context context;
    Activity activity;
    private boolean isPbfFlag = true;
    /**
     * Sent as the session id by the prepare, release and upload requests; nothing in this class
     * assigns it, so it keeps this initial value.
     */
    private String sessionid = "";
    /**
     * Stays empty until the loadFilePath response stores lessonUrl; downloadPdf treats an empty
     * value as "not ready yet".
     */
    private String filePath = "";
    /**
     * Filled in onCreate from the stored user info; if that lookup throws, it stays empty and
     * requests are sent with an empty user id.
     */
    private String userId = "";
    /**
     * Running totals for disposeQuestionNum. They start at zero and each call adds to them rather
     * than replacing them.
     */
    private int num = 0;
    private int ordinarynum = 0;
    private int rangenum = 0;
    private int difficultynum = 0;
    /**
     * One listener shared by recordBack and bottomBtn, which tells them apart by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vs = v.getId();
            if (vs == R.id.recordBack) { // 关闭
                // Acts only when ActivityUtils.isFastClick returns false, so a tap it reports as
                // too quick does nothing.
                if (!ActivityUtils.isFastClick()) {
                    finish();
                }
            }

            if (vs == R.id.bottomBtn) { // 发布
                if (!ActivityUtils.isFastClick()) {
                    // Uses the same mode string as loadIntentData; any value other than the three
                    // cases makes the button do nothing.
                    switch (AndroidConfig.prepare) {
                        case "prepare":
                            downloadPdf();
                            break;
                        case "releaseWork":
                            // The selection is a static collection held by ClassworkAdapter, and
                            // loadIntentData clears it on entry. At least one entry is needed
                            // before the release screen opens.
                            if (ClassworkAdapter.select_classwork.size() > 0) {
                                // 跳转到发布页面
                                Intent intent = new Intent(context, ClassGradeWorkContextActivity.class);
                                // 携带选取的作业题目
                                intent.putExtra("textkey", loadTextkey().toString());
                                startActivity(intent);
                            } else {
                                popupWindow("尚未选择题目,请选择后重试");
                            }
                            break;
                        case "examineWork":
                            // textKey stays null until the loadExamineData response arrives, so a
                            // tap before then shows the "no homework content" toast.
                            if (textKey != null && textKey.length() > 0) {
                                // 收集全局保存的CameraImage作业图片
                                JSONArray jsonArray = new JSONArray();
                                // Maps each question's textkey to the list of image paths captured
                                // for it.
                                Map<String, List<String>> classworkBitmap = CameraImage.getClassworkBitmap();
                                try {
                                    // Every captured key is compared with every textkey of this
                                    // job, and only matches produce an entry
                                    // {"textkey":k,"imgpath":[...]}. For example, captured keys a
                                    // and z with job keys [a, b] give one entry, for a. A key
                                    // listed twice in textKey yields two entries.
                                    Iterator<String> iterator = classworkBitmap.keySet().iterator();
                                    while (iterator.hasNext()) {
                                        String textkey = iterator.next();
                                        for (int i = 0; i < textKey.length(); i++) {
                                            if (textkey.equals(textKey.getString(i))) {
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("textkey", textkey);
                                                JSONArray imgpath = new JSONArray();
                                                for (int j = 0; j < classworkBitmap.get(textkey).size(); j++) {
                                                    imgpath.put(classworkBitmap.get(textkey).get(j));
                                                }
                                                jsonObject.put("imgpath", imgpath);
                                                jsonArray.put(jsonObject);
                                            }
                                        }

                                    }
                                } catch (JSONException e) {
                                    // A JSON error stops the collection early, but the entries
                                    // gathered so far are still uploaded below.
                                    e.printStackTrace();
                                }
                                uploadStudentClasswork(jsonArray);
                            } else {
                                popupWindow("没有获取到作业内容,无法上传");
                            }
                            break;
                    }
                }
            }
        }
    };
    /**
     * Titles parallel to allexercises: kgContent.get(i) names group i.
     */
    List<String> kgContent = new ArrayList<>();
    /**
     * An array of groups, each group an array of exercise objects with fields such as "textkey"
     * and "difficultlevel". All three loaders replace or fill it, and the adapters, loadTextkey
     * and disposeQuestionNum read it.
     */
    JSONArray allexercises = new JSONArray();
    /**
     * Student answers from the examine response. It keeps this empty array when the response has
     * no answerinfo.
     */
    JSONArray answerinfo = new JSONArray();
    /**
     * Textkeys of the examined job, in exercise order; exercises without a textkey are left out.
     */
    private JSONArray textKey;

    /**
     * The onCreate() method is called when the Activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initview looks up views, and initview must run before
        // loadIntentData, whose callbacks write to those views.
        setContentView(R.layout.activity_prepare_lesson_context);
        context = getBaseContext();
        initview(); // 初始化控件
        activity = this;
        ActivityCollector.addActivity(this);
        // The identity is read once here for loadLessonData and the upload. Other loaders read it
        // again themselves.
        JSONObject userInfo = UserCommon.getUserInfo(context);
        try {
            userId = userInfo.getString("userId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loadIntentData();
    }

    /**
     * 根据所选操作动作，加载不同数据
     */
    private void loadIntentData() {
        // The mode is read once at creation. Changing AndroidConfig.prepare later does not reload
        // this screen.
        switch (AndroidConfig.prepare) {
            case "prepare":
                // 获取所选知识点数据
                class_work_title.setVisibility(View.GONE);
                loadLessonData();
                break;
            case "releaseWork":
                ClassworkAdapter.select_classwork.clear(); // a new homework starts with nothing chosen
                // 获取班级作业数据
                loadClassData();
                // onCreate already runs on the UI thread, so these labels are set at once. The
                // class request started above runs on its own thread.
                runOnUiThread(() -> {
                    dialog_bottom_text.setText("确定发布");
                    prepare_content_title.setText("作业内容");
                    getpdf.setBackgroundResource(R.drawable.corner_10_white);
                });
                break;
            case "examineWork":
                //获取学生作业数据
                loadExamineData();
                // Same relabelling as the release mode; only the data source differs.
                runOnUiThread(() -> {
                    dialog_bottom_text.setText("确定发布");
                    prepare_content_title.setText("作业内容");
                    getpdf.setBackgroundResource(R.drawable.corner_10_white);
                });
                break;
        }
    }

    /**
     * 初始化控件
     */
    private void initview() {
        record_title = findViewById(R.id.record_title);
        class_work_title = findViewById(R.id.class_work_title);
        prepare_content_title = findViewById(R.id.prepare_content_title);
        class_work_number = findViewById(R.id.class_work_number);
        ordinary = findViewById(R.id.ordinary);
        range = findViewById(R.id.range);
        difficulty = findViewById(R.id.difficulty);

        displayAll = findViewById(R.id.displayAll);
        webview = findViewById(R.id.display);
        // 知识点数据数据
        lesson_context = findViewById(R.id.lesson_context);
        // 作业列表数据
        work_context = findViewById(R.id.work_context);
        getpdf = findViewById(R.id.getpdf);
        bottomBtn = findViewById(R.id.bottomBtn);
        // Both clickable views share the one listener, which dispatches on id.
        bottomBtn.setOnClickListener(onClickListener);
        dialog_bottom_text = findViewById(R.id.dialog_bottom_text);
        recordBack = findViewById(R.id.recordBack);

        recordBack.setOnClickListener(onClickListener);

    }

    /**
     * 提交作业
     *
     * @param jsonArray
     */
    private void uploadStudentClasswork(JSONArray jsonArray) {
        // The request is built and posted from a worker thread; the results come back through the
        // OkHttp callback.
        new Thread(() -> {
            try {
                // 填写作业任务信息
                JSONObject answerJsonObject = new JSONObject();
                // The update marks the job with finshstatus 1 and attaches the textkey-to-images
                // array built by the click handler.
                answerJsonObject.put("finshstatus", 1);
                answerJsonObject.put("answerinfo", jsonArray);
                // 存入answerJsonObject信息
                JSONObject content = new JSONObject();
                // The job id comes from the starting intent; if it is missing, 0 is sent.
                content.put("jobid", getIntent().getLongExtra("jobid", 0));
                content.put("subcmd", "updatePersonalJobInfo");
                content.put("updatefields", answerJsonObject);
                // 添加头部信息
                JSONObject json = MathMsgHeadUtils.createAppMsg(userId, sessionid, "PersonalStudent", "", content);
                HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), json.toString(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Runs on an OkHttp thread; popupWindow posts the toast to the UI thread.
                        popupWindow("网络异常,作业提交失败,请重试");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            String result = response.body().string();
                            JSONObject jsonObject = new JSONObject(result);
                            // org.json's getString turns a numeric 200 into "200", so both forms
                            // pass. On success the server's msg is shown and the screen closes.
                            if (jsonObject.has("resultcode") && "200".equals(jsonObject.getString("resultcode"))
                                    && jsonObject.has("content")) {
                                JSONObject content = jsonObject.getJSONObject("content");
                                popupWindow(content.getString("msg"));
                                finish();
                            } else {
                                // Any other result code only logs the response; the screen stays
                                // open.
                                Log.e("e", "学生上传作业失败" + jsonObject);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * 加载作业内容对应的题目
     *
     * @return
     */
    private JSONArray loadTextkey() {
        // Walks allexercises group by group. Exercise j of group i is picked when the selection
        // entry for i contains j. For example, groups [[e0,e1],[e2]] with selection {0:[1], 1:[0]}
        // give [e1.textkey, e2.textkey]. A group with no entry is skipped by the null check, and
        // output order follows the exercise data, not the order of selection.
        JSONArray textkey = new JSONArray();
        try {
            for (int i = 0; i < allexercises.length(); i++) {
                JSONArray jsonArray = allexercises.getJSONArray(i);
                for (int j = 0; j < jsonArray.length(); j++) {
                    if (ClassworkAdapter.select_classwork.get(i) != null && ClassworkAdapter.select_classwork.get(i).contains(j))
                        textkey.put(jsonArray.getJSONObject(j).getString("textkey"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return textkey;

    }

    /**
     * 展示并下载PDF文件
     */
    private void downloadPdf() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // filePath is filled asynchronously by loadFilePath, so a tap before that response
                // arrives only shows a "try later" toast.
                if ("".equals(filePath)) {
                    popupWindow("请稍后在试！");
                } else {
                    // The viewer is shown first. The download below runs in parallel and does not
                    // affect what the viewer displays.
                    showPdfFile(filePath);
                    // Disabled while the viewer is open; goBack enables it again when the overlay
                    // is closed.
                    runOnUiThread(() -> bottomBtn.setEnabled(false));
                    // Saves into the app's private data directory. Only success gets a toast, with
                    // the saved path; progress and failure are ignored.
                    DownloadFileUtils.download(filePath, context.getDataDir().getPath(), new DownloadFileUtils.DownloadListener() {
                        @Override
                        public void onDownloadSuccess(String savedPath) {
                            popupWindow(savedPath);
                        }

                        @Override
                        public void onDownloading(int progress) {

                        }

                        @Override
                        public void onDownloadFailed() {

                        }
                    });
                }
            }
        }).start();

    }

    @Override
    protected void onRestart() {
        // WorkAdapter.setPosition is called each time the screen comes back, for example after
        // returning from the release screen.
        super.onRestart();
        // 备课模式下没有作业适配器
        if (workAdapter != null) {
            workAdapter.setPosition();
        }
    }

    /**
     * Configures the WebView and opens the bundled asset page, passing the file URL as its query
     * string. Everything runs on the UI thread because WebView must be touched there.
     */
    private void showPdfFile(String filePath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 设置WebView属性，能够执行Javascript脚本
                WebSettings settings = webview.getSettings();
                // 启动支持 javascript
                settings.setJavaScriptEnabled(true);
                // 启动本地文件协议
                settings.setAllowFileAccess(true);
                // 允许本地文件访问其他本地文件
                settings.setAllowFileAccessFromFileURLs(true);
                // 允许本地文件访问任意来源
                settings.setAllowUniversalAccessFromFileURLs(true);
                // 关闭保存密码提示框
                settings.setSavePassword(false);
                // 启动缩放功能
                settings.setBuiltInZoomControls(true);
                // A plain WebChromeClient is set so the page's JavaScript runs inside this view.
                webview.setWebChromeClient(new WebChromeClient());
                // 加载需要显示的网页
                webview.loadUrl("file:///android_asset/index.html?" + filePath);
                // displayAll is the overlay that goBack checks to decide between closing the
                // viewer and finishing the screen.
                displayAll.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 获取点击知识点下的习题
     */
    public void loadLessonData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 填写习题任务信息
                    JSONObject content = new JSONObject();
                    content.put("userid", userId);
                    content.put("sessionid", sessionid);
                    // kgnodes are forwarded as the string extra given by the caller.
                    content.put("kgnodes", getIntent().getStringExtra("kgnodes"));
                    content.put("className", "七年级六班");
                    content.put("subcmd", "personalClassLesson");
                    // 添加头部信息
                    JSONObject json = MathMsgHeadUtils.createAppMsg(userId, sessionid, "PersonalTeacher", "", content);

                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), json.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            popupWindow("网络异常,获取习题失败,请重试");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                String result = response.body().string();

                                // Fresh containers per response, so a repeated load replaces the
                                // old lists instead of appending to them.
                                allexercises = new JSONArray();
                                kgContent = new ArrayList<>();
                                JSONArray uriLessonList = new JSONArray();

                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.has("resultcode") && "200".equals(jsonObject.getString("resultcode"))
                                        && jsonObject.has("content")) {
                                    JSONObject contentJson = jsonObject.getJSONObject("content");
                                    if (contentJson.has("uriLessonList")) {
                                        JSONArray jsonArray = contentJson.getJSONArray("uriLessonList");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            // Entries without a lesson or without exercises are
                                            // skipped, so they add nothing to allexercises or
                                            // kgContent.
                                            if (jsonArray.getJSONObject(i).has("lesson")) {
                                                JSONObject lessonJson = jsonArray.getJSONObject(i).getJSONObject("lesson");
                                                if (lessonJson.has("exercises")) {
                                                    JSONArray exercises = lessonJson.getJSONArray("exercises");
                                                    JSONArray jsonArr = new JSONArray();
                                                    JSONObject uriObject = new JSONObject();
                                                    // 保存所有结果到全局变量
                                                    allexercises.put(exercises);
                                                    // Added in the same step as allexercises.put, which
                                                    // keeps index i of both lists describing the same
                                                    // lesson.
                                                    kgContent.add(jsonArray.getJSONObject(i).getJSONObject("lesson").getString("kgContent"));
                                                    for (int j = 0; j < exercises.length(); j++) {
                                                        JSONObject exercJson = exercises.getJSONObject(j);
                                                        jsonArr.put(exercJson.getString("textkey"));
                                                    }
                                                    uriObject.put("exercises", jsonArr);
                                                    uriObject.put("uri", jsonArray.getJSONObject(i).getString("uri"));

                                                    // The position from the server list is kept. If
                                                    // entry 1 is skipped while 0 and 2 have exercises,
                                                    // org.json pads the gap: [obj0, null, obj2].
                                                    uriLessonList.put(i, uriObject);
                                                }
                                            }
                                        }

                                    }
                                    // Runs only when resultcode is "200". The adapter is built on
                                    // the UI thread, and loadFilePath starts its own worker
                                    // thread.
                                    runOnUiThread(() -> {
                                        loadFilePath(uriLessonList);
                                        prepareAdapter = new PrepareAdapter(getBaseContext(), allexercises, kgContent, "lesson_context");
                                        lesson_context.setAdapter(prepareAdapter);
                                    });
                                } else {
                                    Log.e("e", "processData:获取知识点习题失败 " + jsonObject);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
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
     * 获取班级作业
     */
    public void loadClassData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 填写习题任务信息
                    JSONObject content = new JSONObject();
                    // Reads the user id again into a local; a missing user info throws and is
                    // caught below, so no request is sent.
                    String userId = UserCommon.getUserInfo(context).getString("userId");
                    content.put("kgnodes", getIntent().getStringExtra("kgnodes"));
                    content.put("className", getIntent().getStringExtra("className"));
                    content.put("subcmd", "personalClassJob");
                    // jobtype "practiceClass" asks for practice exercises for the class named in
                    // the intent.
                    content.put("jobtype", "practiceClass");
                    // 添加头部信息
                    JSONObject json = MathMsgHeadUtils.createAppMsg(userId, sessionid, "PersonalTeacher", "", content);

                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), json.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("CrashHandler", "onFailure: 请求网络失败");
                            popupWindow("网络异常,获取习题失败,请重试");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                String result = response.body().string();
                                JSONObject jsonObject = new JSONObject(result);
                                // Both lists are reset before the result check, so even a failed
                                // response clears earlier data.
                                allexercises = new JSONArray();
                                kgContent = new ArrayList<>();
                                if (jsonObject.has("resultcode") && "200".equals(jsonObject.getString("resultcode"))
                                        && jsonObject.has("content")) {
                                    // Every result entry must have kgContent and exercises. One
                                    // missing field throws, and no adapter is set.
                                    JSONArray contentResult = jsonObject.getJSONObject("content").getJSONArray("result");
                                    for (int i = 0; i < contentResult.length(); i++) {
                                        kgContent.add(contentResult.getJSONObject(i).getString("kgContent"));
                                        JSONArray exercises = contentResult.getJSONObject(i).getJSONArray("exercises");
                                        // 保存交互结果数据
                                        allexercises.put(exercises);
                                    }

                                    // disposeQuestionNum writes to TextViews, so it runs here on
                                    // the UI thread, after the adapter has been given the same
                                    // data.
                                    runOnUiThread(() -> {
                                        workAdapter = new WorkAdapter(getBaseContext(), allexercises, kgContent);

                                        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                                        work_context.setLayoutManager(layoutManager);
                                        work_context.setAdapter(workAdapter);
                                        disposeQuestionNum();
                                    });
                                } else {
                                    Log.e("e", "processData:获取布置作业习题数据失败 " + jsonObject);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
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
     * 加载学生作业数据
     */
    private void loadExamineData() {
        // 跳转的是学生作业信息
        JSONObject content = new JSONObject();
        try {
            JSONObject userInfo = UserCommon.getUserInfo(context);
            String userId = "";
            if (userInfo != null) {
                userId = userInfo.getString("userId");
            }
            JSONObject json = new JSONObject();
            content.put("jobid", getIntent().getLongExtra("jobid", 0));
            // userStatus 1 builds a student request for the user's own job, and 2 builds a teacher
            // request. With any other value json stays an empty object and is still posted.
            if (SelectIdentityActivity.userStatus == 1) {
                // 学生获取自己作业详情内容 PersonalStudent
                content.put("userid", userId);
                content.put("subcmd", "getPersonalJobInfo");
                // 生成报文
                json = MathMsgHeadUtils.createAppMsg(userId, "", "PersonalStudent", "", content);
            } else if (SelectIdentityActivity.userStatus == 2) {
                // 老师发送
                if ("teacher".equals(getIntent().getStringExtra("type"))) {
                    content.put("subcmd", "getPersonalClassJob");
                    JSONArray jsonArray = new JSONArray();
                    content.put("classid", getIntent().getStringExtra("classid"));
                } else if ("teacherStudent".equals(getIntent().getStringExtra("type"))) {
                    // 老师获取学生作业详情内容  PersonalTeacher 学生userid:studentuserid
                    content.put("subcmd", "getPersonalStudentJobInfo");
                    content.put("studentuserid", getIntent().getStringExtra("studentuserid"));
                }
                json = MathMsgHeadUtils.createAppMsg(userId, "", "PersonalTeacher", "", content);
            }
            // This endpoint is posted without the userid query parameter that the other requests
            // add.
            HttpCommunication.postBody("/app/mathAppCenterApi", json.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("onFailure: ", "失败");
                    popupWindow("网络异常,获取作业失败,请重试");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Only the result code is checked; a missing content or result then throws
                        // JSONException and is caught below.
                        if (jsonObject.has("resultcode") && "200".equals(jsonObject.getString("resultcode"))) {
                            kgContent = new ArrayList<>();
                            kgContent = new ArrayList<>();
                            JSONArray contentResult = jsonObject.getJSONObject("content").getJSONArray("result");
                            // Only the first result entry is used: its exercises, answers and
                            // jobname.
                            JSONArray exercises = contentResult.getJSONObject(0).getJSONArray("exercises");
                            if (contentResult.getJSONObject(0).has("answerinfo")) {
                                answerinfo = contentResult.getJSONObject(0).getJSONArray("answerinfo");
                            }
                            // Appended as the only group, so group index 0 holds this job's
                            // exercises.
                            allexercises.put(exercises);
                            kgContent.add(contentResult.getJSONObject(0).getString("jobname"));
                            // Rebuilt per response; the upload handler matches captured images
                            // against these keys.
                            textKey = new JSONArray();
                            for (int f = 0; f < exercises.length(); f++) {
                                JSONObject exercJson = exercises.getJSONObject(f);
                                if (exercJson.has("textkey"))
                                    textKey.put(exercises.getJSONObject(f).getString("textkey"));
                            }
                            runOnUiThread(() -> {
                                // This four-argument WorkAdapter constructor also receives
                                // answerinfo, so answers can be shown beside the questions.
                                workAdapter = new WorkAdapter(getBaseContext(), allexercises, answerinfo, kgContent);

                                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                                work_context.setLayoutManager(layoutManager);
                                work_context.setAdapter(workAdapter);
                                disposeQuestionNum();
                            });

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 对allExercises数据进行处理，区分难度，算出题目数量
     */
    private void disposeQuestionNum() {
        try {
            for (int i = 0; i < allexercises.length(); i++) {
                JSONArray exercises = allexercises.getJSONArray(i);
                num += exercises.length();
                for (int j = 0; j < exercises.length(); j++) {
                    JSONObject textKeyObject = exercises.getJSONObject(j);
                    if (textKeyObject.has("difficultlevel")) {
                        String difficultlevel = textKeyObject.getString("difficultlevel");
                        switch (difficultlevel) {
                            case "easy":
                                ordinarynum++;
                                break;
                            case "normal":
                                rangenum++;
                                break;
                            case "hard":
                                difficultynum++;
                                break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The totals shown include whatever earlier calls added, because the counters are never
        // reset here.
        class_work_number.setText("共" + num + "题");
        ordinary.setText("一般(" + ordinarynum + ")");
        range.setText("适中(" + rangenum + ")");
        difficulty.setText("困难(" + difficultynum + ")");
    }


    /**
     * 获取文件链接
     *
     * @param uriLessonList
     */
    public void loadFilePath(JSONArray uriLessonList) {
        // Asks the server for the file link that matches the lesson list built in loadLessonData.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 填写习题任务信息
                    JSONObject content = new JSONObject();
                    String userId = UserCommon.getUserInfo(context).getString("userId");
                    content.put("subcmd", "personalClassLessonDownload");
                    // The array can hold null gaps from the indexed put in loadLessonData; it is
                    // sent as built.
                    content.put("uriLessonList", uriLessonList);
                    // 添加头部信息
                    JSONObject json = MathMsgHeadUtils.createAppMsg(userId, sessionid, "PersonalTeacher", "", content);

                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), json.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String result = response.body().string();
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.has("resultcode") && jsonObject.getInt("resultcode") == 200) {
                                    JSONObject contentJson = jsonObject.getJSONObject("content");
                                    if (contentJson.has("lessonUrl")) {
                                        // Written on an OkHttp thread and read later by the
                                        // downloadPdf worker thread.
                                        filePath = contentJson.getString("lessonUrl");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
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
     * The first back press closes the file viewer and re-enables the button; a press with no
     * viewer open finishes the screen.
     */
    private void goBack() {
        if (displayAll.getVisibility() == View.VISIBLE) {
            displayAll.setVisibility(View.GONE);
            bottomBtn.setEnabled(true);
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key press is handled here; held-key repeats and every other key go
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            goBack();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Callable from any thread because the toast is always posted to the UI thread; network
     * callbacks depend on this.
     */
    public void popupWindow(String msgStr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), msgStr, Toast.LENGTH_SHORT).show();
            }
        });
    }


}
