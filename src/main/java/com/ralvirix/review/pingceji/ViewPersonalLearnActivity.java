/*
 * Shows one class's students for an exam and, for each student, their evaluation reports. onCreate
 * reads the intent extras and requests the class's students; the reply fills userInfos and the
 * expandable list of "studentId name" groups, and also auto-loads the first student's first
 * history entry. A group tap fetches that student's evaluation history into suiteSessionids, which
 * the adapter shows as children. A child tap sends two report requests that fill the banner, score
 * list, score and class labels, and knowledge list. Each request runs on a new thread, and the
 * OkHttp callbacks parse the JSON and post view updates through runOnUiThread.
 */
package com.ralvirix.review.pingceji;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.review.R;
import com.ralvirix.review.pingceji.expandableListView.ExpandableListviewAdapter;
import com.ralvirix.review.pingceji.listview.ErrorAnalysis;
import com.ralvirix.review.pingceji.listview.ErrorAnalysisAdapter;
import com.ralvirix.review.pingceji.listview.KnowledgeMastery;
import com.ralvirix.review.pingceji.listview.KnowledgeMasteryAdapter;
import com.ralvirix.review.pingceji.listview.QuestionScore;
import com.ralvirix.review.pingceji.listview.QuestionScoreAdapter;
import com.bumptech.glide.Glide;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnBannerListener so that taps on banner images reach OnBannerClick.
 */
public class ViewPersonalLearnActivity extends AppCompatActivity implements OnBannerListener {

    private TextView knowledge_grasp_text, text_class_name, text_score, text_beat, text_average;
    private ListView score_item, mastery_knowledge_item, list_cuoyin;
    private ExpandableListView personal_expand;
    private Banner banner;
    private List<String> mTitles = new ArrayList<>();
    private RelativeLayout btn_back;
    private ExpandableListviewAdapter expandableListviewAdapter;
    private Context context;
    /**
     * Student array from the class-student reply. Its indexes match the group positions of the
     * expandable list because the group labels are built in the same order. It stays null until
     * that reply arrives.
     */
    private JSONArray userInfos;
    /**
     * Maps a group position to that student's evaluation-history array. Entries are written from
     * OkHttp callback threads and read by click listeners on the UI thread, which is why a
     * ConcurrentHashMap is used. Each group tap re-fetches and replaces the entry.
     */
    private Map<Integer, JSONArray> suiteSessionids = new ConcurrentHashMap<>();

    /**
     * examinationName is sent in the class-student request. All three values come from intent
     * extras and are null when an extra is absent.
     */
    private String examinationName, classid, userid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pingceji_personal);
        context = this;
        initview();
        ActivityCollector.addActivity(this);
        examinationName = getIntent().getStringExtra("examinationName");
        classid = getIntent().getStringExtra("classid");
        userid = getIntent().getStringExtra("userid");
        String className = getIntent().getStringExtra("className");
        // This label is later overwritten by the className from the score report, if one arrives.
        text_class_name.setText(className);

        // Starts the whole chain; the expandable list gets no adapter until this request's reply
        // has been parsed.
        evaluationQueryClassStudent(classid);
    }

    public void initview() {
        knowledge_grasp_text = (TextView) findViewById(R.id.knowledge_grasp_text);
        text_class_name = (TextView) findViewById(R.id.text_class_name);
        text_score = (TextView) findViewById(R.id.text_score);
        text_beat = (TextView) findViewById(R.id.text_beat);
        text_average = (TextView) findViewById(R.id.text_average);
        score_item = (ListView) findViewById(R.id.score_item);
        mastery_knowledge_item = (ListView) findViewById(R.id.mastery_knowledge_item);
        personal_expand = (ExpandableListView) findViewById(R.id.personal_expand);
        banner = (Banner) findViewById(R.id.banner);
        btn_back = (RelativeLayout) findViewById(R.id.btn_back);
        list_cuoyin = (ListView) findViewById(R.id.list_cuoyin);

        // All three views share one listener that dispatches on the view id.
        knowledge_grasp_text.setOnClickListener(onClickListener);
        text_class_name.setOnClickListener(onClickListener);
        btn_back.setOnClickListener(onClickListener);

        // Fills the error-cause list with three identical fixed rows. No request in this class
        // replaces them.
        List<ErrorAnalysis> list = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            list.add(new ErrorAnalysis("第一题","三角形全等"));
        }
        loadERRORListView(list);
    }

    /**
     * Shows a centred toast for the two analysis labels and closes the screen for the back button.
     * Any other id falls through with no effect.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.knowledge_grasp_text) {
                popupWindow("知识点掌握分析");
            } else if (id == R.id.correct_result_text) {
                popupWindow("批改结果");
            } else if (id == R.id.btn_back) {
                finish();
            }

        }
    };

    /**
     * 加载轮播图
     */
    private void loadBanner(final List<String> mImage) {
        // Callers are OkHttp callback threads, so the banner is configured on the UI thread. The
        // delay is 2000 ms per slide, with autoplay on and this activity as the click listener.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                banner.setBannerStyle(1)
                        .setImageLoader(new MyLoader()) //设置图片加载器
                        .setImages(mImage) //设置图片集合
                        .setBannerAnimation(Transformer.Default) //设置banner动画效果
                        .setDelayTime(2000)                             //参数：图片轮播速度
                        .isAutoPlay(true)                              //设置是否自动轮播（不设置则默认自动）
                        .setIndicatorGravity(6)  //设置指示器位置（当banner模式中有指示器时）
                        .setOnBannerListener(ViewPersonalLearnActivity.this)   //设置图片点击监听
                        .start();                                  //设置完成后调用
            }
        });
    }

    /**
     * 加载学生列表
     */
    private void initExpandListView(Context context, String[] groups) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Builds the adapter from the group labels only; children are pushed in later
                // through setChilds once history replies arrive.
                expandableListviewAdapter = new ExpandableListviewAdapter(context, groups);
                personal_expand.setAdapter(expandableListviewAdapter);
                //给ExpandableListView设置组的监听
                personal_expand.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        // When the position has a userid, every tap re-requests the history in
                        // store mode (num -1). Returning true consumes the tap so that the group
                        // does not toggle. Example: the first tap finds no cached array, starts
                        // the request and stays closed. Once the reply has stored a non-empty
                        // array, the next tap returns false and the default expand/collapse
                        // happens. A student whose history is empty never expands.
                        if (getUserInfo(groupPosition) != null) {
                            getUserEvaluationInfo(groupPosition, -1);
                            if (suiteSessionids.get(groupPosition) == null || suiteSessionids.get(groupPosition).length() <= 0) {
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            // With no userid for the position, the tap is left to the default
                            // group handling.
                            return false;
                        }
                    }
                });

                //设置组中的子元素的监听
                personal_expand.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        // Looks up the session id at [group][child] in the cached history. When
                        // one is found, it fires both report requests, which refresh the score
                        // views and the knowledge list independently. Returning false keeps the
                        // default child handling.
                        String suiteSessionid = getSuiteSessionid(groupPosition, childPosition);
                        if (suiteSessionid != null) {
                            examinationPersonalStudy(suiteSessionid);
                            aloneExaminationCorrect(suiteSessionid);
                        }
                        return false;
                    }
                });

                //监听组合被收起的监听
                personal_expand.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

                    public void onGroupCollapse(int groupPosition) {

                    }
                });

                //监听组合被打开的监听
                personal_expand.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

                    public void onGroupExpand(int groupPosition) {

                    }
                });
            }
        });
    }

    /**
     * 加载成绩列表
     */
    private void loadScoreListView(final List<QuestionScore> questionScoreList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new adapter replaces any earlier one, so each report fully replaces the shown
                // score rows.
                QuestionScoreAdapter questionScoreAdapter = new QuestionScoreAdapter(ViewPersonalLearnActivity.this, R.layout.list_view_score_item, questionScoreList);
                score_item.setAdapter(questionScoreAdapter);
            }
        });
    }

    /**
     * 加载掌握的知识列表
     */
    private void loadKnowledgeListView(final List<KnowledgeMastery> knowledgeMasteryList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replaces the knowledge rows on each personal-study reply; a failed or non-200
                // reply leaves the old rows.
                KnowledgeMasteryAdapter knowledgeMasteryAdapter = new KnowledgeMasteryAdapter(ViewPersonalLearnActivity.this, R.layout.list_view_knowledge_item, knowledgeMasteryList);
                mastery_knowledge_item.setAdapter(knowledgeMasteryAdapter);
            }
        });
    }

    /**
     * 加载错因分析列表
     */
    private void loadERRORListView(final List<ErrorAnalysis> errorAnalysisList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Called once from initview with the fixed rows. The runOnUiThread post is
                // harmless there because initview already runs on the UI thread.
                ErrorAnalysisAdapter errorAnalysisAdapter = new ErrorAnalysisAdapter(ViewPersonalLearnActivity.this, R.layout.list_view_error_item, errorAnalysisList);
                list_cuoyin.setAdapter(errorAnalysisAdapter);
            }
        });
    }

    /**
     * 图片点击事件
     */
    @Override
    public void OnBannerClick(int position) {
        // Only echoes the tapped position in a toast; no navigation.
        Toast.makeText(this, "点中第" + position + "个", Toast.LENGTH_SHORT).show();
    }

    /**
     * Banner image paths are the imgPath strings from the score report, cast to String and loaded
     * by Glide into the banner's ImageView.
     */
    private class MyLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            //Glide 加载图片
            Glide.with(context).load((String) path).into(imageView);
        }
    }

    /* ==============================================网络请求=========================================================*/

    /**
     * 获取用户评测信息
     */
    private void getUserEvaluationInfo(final int useridkey, final int num) {
        // useridkey indexes userInfos and is also the group position used as the map key. num -1
        // stores the whole history array and refreshes the adapter's children. num >= 0 picks that
        // history entry and loads its two reports directly. Example: the class-student reply calls
        // this with (0, 0), so the first student's first session is shown without any tap.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject contour = new JSONObject();
                try {
                    // An index beyond userInfos throws here, and the outer catch only prints it,
                    // so no request is sent.
                    contour.put("userid", userInfos.getJSONObject(useridkey).getString("userid"));
                    contour.put("subcmd", "evaluationHistory");
                    JSONObject jsonObject = MathMsgHeadUtils.createAppMsg("PersonalStudent", contour);
                    // Blanks the userid and sessionid header fields after createAppMsg builds the
                    // message; the requesting user's id travels in the URL query instead.
                    jsonObject.put("userid", "");
                    jsonObject.put("sessionid", "");
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), jsonObject.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("onResponse: ", "错误");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String resondsJson = response.body().string();
                            Log.e("用户评测信息: ", resondsJson);
                            try {
                                JSONObject jsonObject = new JSONObject(resondsJson);
                                // Requires resultcode to be the string "200" and a content key.
                                // Any other reply shows the "not found" toast.
                                if (jsonObject.has("resultcode") && "200".equals(jsonObject.getString("resultcode")) && jsonObject.has("content") && jsonObject.get("content") != null) {
                                    JSONObject jsonObject1 = jsonObject.getJSONObject("content");
                                    JSONArray jsonArray = jsonObject1.getJSONArray("contextInfo");
                                    if (num == -1) {
                                        suiteSessionids.put(useridkey, jsonArray);
                                        // Passes the whole shared map, so the adapter sees every
                                        // student's history loaded so far, not just this one. The
                                        // call is made on the OkHttp callback thread.
                                        expandableListviewAdapter.setChilds(suiteSessionids);
                                    } else {
                                        // Bounds check on the history: num 0 with an empty array
                                        // shows the "not found" toast instead of throwing.
                                        if (jsonArray.length() > num) {
                                            JSONObject jsonObject2 = jsonArray.getJSONObject(num);
                                            if (jsonObject2.has("suiteSessionid")) {
                                                String suiteSessionid = jsonObject2.getString("suiteSessionid");
                                                examinationPersonalStudy(suiteSessionid);
                                                aloneExaminationCorrect(suiteSessionid);
                                            }
                                        } else {
                                            popupWindow("该数据不存在");
                                        }
                                    }
                                } else {
                                    popupWindow("该数据不存在");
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
     * 单次测试批改(获取个人学情报告)
     */
    public void aloneExaminationCorrect(final String suiteSessionid) {
        // Fetches the per-question score report for one session. It turns content.steam into score
        // rows, uses content.imgPath as the single banner image, and sets the exam score and class
        // name labels. Non-200 replies and JSON errors change nothing on screen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject contour = new JSONObject();
                    contour.put("suiteSessionid", suiteSessionid);
                    contour.put("subcmd", "aloneExaminationCorrect");
                    JSONObject jsonObject = MathMsgHeadUtils.createAppMsg("", "", "PersonalStudent", "", contour);
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), jsonObject.toString(), new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String resondsJson = response.body().string();
                            Log.e("个人学情得分情况: ", resondsJson);
                            try {
                                JSONObject jsonObject1 = new JSONObject(resondsJson);
                                if (jsonObject1.has("resultcode") && "200".equals(jsonObject1.getString("resultcode"))) {
                                    JSONObject jsonObject2 = jsonObject1.getJSONObject("content");
                                    JSONArray jsonArray = jsonObject2.getJSONArray("steam");
                                    List<QuestionScore> questionScoreList = new ArrayList<>();
                                    for (int i = 0, len = jsonArray.length(); i < len; i++) {
                                        JSONObject jsonObject3 = jsonArray.getJSONObject(i);
                                        String steamNum = jsonObject3.getString("steamNum");
                                        String correctScore = jsonObject3.getString("correctScore");
                                        String stemScore = jsonObject3.getString("stemscore");
                                        // The constructor receives the question number, then the
                                        // question's full score, then the scored value; that order
                                        // differs from the order the fields are read in.
                                        questionScoreList.add(new QuestionScore(steamNum, stemScore, correctScore));
                                    }
                                    //加载成绩列表
                                    loadScoreListView(questionScoreList);
                                    List<String> list1 = new ArrayList<>();
                                    // Exactly one image is passed, so the banner always holds a
                                    // single slide for the chosen session.
                                    list1.add(jsonObject2.getString("imgPath"));
                                    //加载轮播图
                                    loadBanner(list1);
                                    setTextValue(text_score, jsonObject2.getString("examinationScore"));
                                    // Replaces the class name taken from the intent with the one
                                    // in the report.
                                    setTextValue(text_class_name, jsonObject2.getString("className"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Failures are ignored; the views keep whatever the previous session
                        // showed.
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 个人学情诊断
     */
    public void examinationPersonalStudy(final String suiteSessionid) {
        // Fetches knowledge-point mastery for one session from content.studyStatistics.kgNode.
        // Each node yields a row of its predicate and averMastery, and the list view is rebuilt
        // after the loop.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject contour = new JSONObject();
                    contour.put("suiteSessionid", suiteSessionid);
                    contour.put("subcmd", "examinationPersonalStudy");
                    JSONObject jsonObject = MathMsgHeadUtils.createAppMsg("", "", "PersonalStudent", "", contour);
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), jsonObject.toString(), new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String resondsJson = response.body().string();
                            Log.e("个人学情掌握: ", resondsJson);
                            try {
                                JSONObject jsonObject1 = new JSONObject(resondsJson);
                                if (jsonObject1.has("resultcode") && "200".equals(jsonObject1.getString("resultcode"))) {
                                    JSONObject jsonObject2 = jsonObject1.getJSONObject("content");
                                    JSONObject jsonObject3 = jsonObject2.getJSONObject("studyStatistics");
                                    JSONArray jsonArray = jsonObject3.getJSONArray("kgNode");
                                    List<KnowledgeMastery> knowledgeMasteryList = new ArrayList<>();
                                    for (int i = 0, len = jsonArray.length(); i < len; i++) {
                                        JSONObject jsonObject4 = jsonArray.getJSONObject(i);
                                        String averMastery = jsonObject4.getString("averMastery");
                                        String predicate = jsonObject4.getString("predicate");
                                        // The last two constructor arguments are the fixed strings
                                        // "20" and "50" for every row; no reply field feeds them.
                                        knowledgeMasteryList.add(new KnowledgeMastery(predicate, averMastery, "20", "50"));
                                    }
                                    loadKnowledgeListView(knowledgeMasteryList);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 查看班级中的学生
     */
    public void evaluationQueryClassStudent(final String classId) {
        // Requests the class's students for the exam with the teacher command. On success it
        // stores contextInfo in userInfos, builds the group labels, and triggers the first
        // student's auto-load. Every failure path shows the same "query error" toast, and an
        // absent contextInfo shows the "no students" toast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject contour = new JSONObject();
                    contour.put("classId", classId);
                    contour.put("subcmd", "evaluationQueryClassStudent");
                    contour.put("examinationName", examinationName);
                    JSONObject jsonObject = MathMsgHeadUtils.createAppMsg("", "", "PersonalTeacher", "", contour);
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), jsonObject.toString(), new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String resondsJson = response.body().string();
                            try {
                                JSONObject jsonObject = new JSONObject(resondsJson);
                                if (jsonObject.has("resultcode") && "200".equals(jsonObject.getString("resultcode")) && jsonObject.has("content") && jsonObject.get("content") != null) {
                                    JSONObject jsonObject1 = jsonObject.getJSONObject("content");
                                    if (jsonObject1.has("contextInfo") && jsonObject1.get("contextInfo") != null) {
                                        JSONArray jsonArray = jsonObject1.getJSONArray("contextInfo");
                                        // Assigned before the adapter is created, so userInfos is
                                        // already set by the time a group tap can call
                                        // getUserInfo.
                                        userInfos = jsonArray;
                                        List<String> strings = new ArrayList<>();
                                        for (int i = 0, len = jsonArray.length(); i < len; i++) {
                                            JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                                            String studentName = jsonObject2.getString("studentName");
                                            // Label format is the student id, a space, then the
                                            // name; for example, id "12" and name "A" give "12 A".
                                            strings.add(jsonObject2.getString("studentId") + " " + studentName);
                                            if (i == 0) {
                                                // Runs only on the first iteration. Its num 0 path
                                                // does not touch the adapter, so it does not depend
                                                // on the adapter being created after the loop.
                                                getUserEvaluationInfo(i, 0);
                                            }
                                        }
                                        // An empty contextInfo still yields an adapter with zero
                                        // groups and no toast.
                                        String[] items = strings.toArray(new String[strings.size()]);
                                        initExpandListView(context, items);
                                    } else {
                                        popupWindow("没有学生");
                                    }
                                } else {
                                    popupWindow("学生信息查询错误");
                                }
                            } catch (JSONException e) {
                                // A parse error anywhere, including a missing studentName or
                                // studentId, shows the same toast as a non-200 reply, and no
                                // groups are built.
                                e.printStackTrace();
                                popupWindow("学生信息查询错误");
                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            popupWindow("学生信息查询错误");
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends a score-sort request with the given userid both in the header and in the body,
     * together with the intent's classid. The reply is only logged; no view changes.
     */
    private void evaluationHistoryScoreSort(String userid) {
        JSONObject content = new JSONObject();
        try {
            content.put("userid", userid);
            content.put("classid", classid);
            content.put("subcmd", "evaluationHistoryScoreSort");
            JSONObject jsonObject = MathMsgHeadUtils.createAppMsg(userid, "", "PersonalStudent", "", content);
            HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), jsonObject.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("onFailure: ", "失败");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String resondsJson = response.body().string();
                    Log.e("onResponse: ", resondsJson);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the "userid" of student num. It gives null when num is past the end or when the
     * entry lacks the field, since the JSONException is caught. It reads userInfos directly, so
     * that array must already be set.
     */
    private String getUserInfo(int num) {
        String userid = null;
        try {
            if (userInfos.length() > num) {
                JSONObject jsonObject = userInfos.getJSONObject(num);
                userid = jsonObject.getString("userid");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userid;
    }

    /**
     * Returns the "suiteSessionid" of history entry twoNum for group num. A missing index or field
     * gives null through the caught JSONException, and the child click then sends nothing.
     */
    private String getSuiteSessionid(int num, int twoNum) {
        String suiteSessionid = null;
        try {
            suiteSessionid = suiteSessionids.get(num).getJSONObject(twoNum).getString("suiteSessionid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return suiteSessionid;
    }

    /**
     * Lets the OkHttp callback threads change label text by posting the change to the UI thread.
     */
    private void setTextValue(final TextView textView, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setText(text);
            }
        });
    }

    /**
     * Posts a short toast centred on screen, so background callbacks can call it directly. It uses
     * the base context rather than the activity.
     */
    public void popupWindow(final String string) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast mToast = Toast.makeText(getBaseContext(), string, Toast.LENGTH_SHORT);
                mToast.setGravity(Gravity.CENTER, 0, 0);
                mToast.show();
            }
        });
    }

}
