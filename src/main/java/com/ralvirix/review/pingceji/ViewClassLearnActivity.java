/*
 * Shows one class's learning results for an exam. On creation it reads the exam name, class id and
 * class name from the launching intent, shows the class name, fills the knowledge-point list and
 * starts a background request for the class's students. The reply is parsed into UserInfo rows,
 * and the raw array is kept in userInfos. Tapping a row opens ViewPersonalLearnActivity with the
 * same three extras plus that student's userid, looked up from userInfos by position. Network
 * replies may arrive off the UI thread, so list loading and toasts are posted through
 * runOnUiThread; the other request builders post JSON commands to the same endpoint and only log
 * or drop the replies.
 */
package com.ralvirix.review.pingceji;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.review.R;
import com.ralvirix.review.SelectIdentityActivity;
import com.ralvirix.review.pingceji.listview.ClassScore;
import com.ralvirix.review.pingceji.listview.KnowledgeListAdapter;
import com.ralvirix.review.pingceji.listview.UserInfo;
import com.ralvirix.review.pingceji.listview.UserInfoAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewClassLearnActivity extends AppCompatActivity {
    private Context context;
    private ListView score_item;
    private ImageView back;
    private TextView knowledge_grasp_text;
    private ListView user_info;
    private String classid;
    private String examinationName;
    private String className;
    /**
     * Raw contextInfo array from the latest successful student query, stays null until then;
     * onResponse assigns it before posting the list, so any tappable row already has a matching
     * element here.
     */
    private JSONArray userInfos;

    /*图表数据*/
    private TextView text_candidate_num;
    private TextView text_average;
    private TextView text_full_score;
    private TextView text_highest_score;
    private TextView text_minimum_score;
    private TextView text_excellence_rate;
    private TextView text_pass_rate;
    private ListView before_class_list_view;
    private ListView after_class_list_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initview, because every findViewById there needs it.
        setContentView(R.layout.activity_pingceji_class_study);
        context = this;
        initview();
        ActivityCollector.addActivity(this);
        // getStringExtra returns null for a missing key, and these values are later copied into
        // request JSON and the detail intent as they are.
        examinationName = getIntent().getStringExtra("examinationName");
        classid = getIntent().getStringExtra("classid");
        className = getIntent().getStringExtra("className");
        knowledge_grasp_text.setText(className);

        // Runs after the extras are read because the request body captures classid; the student
        // list fills in later, when the reply arrives.
        evaluationQueryClassStudent(classid);

    }


    public void initview() {
        score_item = findViewById(R.id.score_item);
        back = findViewById(R.id.back);
        knowledge_grasp_text = findViewById(R.id.knowledge_grasp_text);
        user_info = findViewById(R.id.user_info);/*学生信息*/

        text_candidate_num = findViewById(R.id.text_candidate_num);/*考生数量*/
        text_average = findViewById(R.id.text_average);/*平均分*/
        text_full_score = findViewById(R.id.text_full_score);/*满分*/
        text_highest_score = findViewById(R.id.text_highest_score);/*最高分*/
        text_minimum_score = findViewById(R.id.text_minimum_score);/*最低分*/
        text_excellence_rate = findViewById(R.id.text_excellence_rate);/*优秀率*/
        text_pass_rate = findViewById(R.id.text_pass_rate);/*及格率*/
        // The back arrow goes through the shared onClickListener, whose back case finishes this
        // activity.
        back.setOnClickListener(onClickListener);


        /*知识点掌握情况*/
        List<ClassScore> scores = new ArrayList<>();
        // Builds ten ClassScore rows with the same question label, knowledge-point text and rate
        // string.
        for (int i = 0; i < 10; i++) {
            ClassScore score = new ClassScore("第一题", "有理数的混合运算，新定义问题，规律型：数字的变化类", "59.54%");
            scores.add(score);
        }
        // Called on the UI thread here, where runOnUiThread runs the posted work at once instead
        // of queueing it.
        loadScoreListView(scores);


    }

    private void loadUserInfoListView(List<UserInfo> userInfoList) {
        // Called from the HTTP reply callback, so setting the adapter and listener is posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserInfoAdapter userInfoAdapter = new UserInfoAdapter(ViewClassLearnActivity.this, R.layout.user_info_item, userInfoList);
                user_info.setAdapter(userInfoAdapter);
                /*点击列表跳转详情*/
                user_info.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Intent intent = new Intent(context, ViewPersonalLearnActivity.class);
                        intent.putExtra("classid", classid);
                        intent.putExtra("examinationName", examinationName);
                        intent.putExtra("className", className);
                        try {
                            // Row position i indexes userInfos directly, because userInfoList was
                            // built from that array in the same order; if getUserInfo returns
                            // null, the extra is null and the activity still starts.
                            intent.putExtra("userid", getUserInfo(i));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        context.startActivity(intent);
                    }
                });


            }
        });

    }

    private void loadScoreListView(List<ClassScore> classScoreList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KnowledgeListAdapter userInfoAdapter = new KnowledgeListAdapter(ViewClassLearnActivity.this, R.layout.list_view_knowledge, classScoreList);
                score_item.setAdapter(userInfoAdapter);
            }
        });
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Selects by the clicked view's id; the default case ignores any other view.
            switch (v.getId()){
                /*返回*/
                case R.id.back:
                    finish();
                    break;
                case R.id.login:
                    popupWindow("暂不支持该服务");
                    break;
                case R.id.startprofil:
                    //开启测评纪
                    Intent intent = new Intent(context, ViewPingCeJiActivity.class);
                    context.startActivity(intent);
                    break;

                default:
                    break;
            }
        }
    };

    /* 查询班级学生列表*/
    public void evaluationQueryClassStudent(String classId) {
        // A new thread builds and sends the request so onCreate returns without waiting on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject();
                    // With Android's JSONObject, putting a null value removes the key, so a
                    // missing classid extra sends no classId at all.
                    obj.put("classId", classId);
                    obj.put("subcmd", "evaluationQueryClassStudent");
                    JSONObject msg = MathMsgHeadUtils.createAppMsg("", "", "PersonalTeacher", "", obj);
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), msg.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                            // popupWindow posts to the UI thread itself, so it can be called
                            // straight from this callback.
                            popupWindow("学生信息查询错误");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // string() reads the whole body, and it can only be read once per
                            // response.
                            String resultStr = response.body().string();
                            try {
                                JSONObject result = new JSONObject(resultStr);
                                // getString coerces, so both "resultcode":"200" and
                                // "resultcode":200 pass; any other code shows the error toast.
                                if (result.has("resultcode") && "200".equals(result.getString("resultcode"))
                                        && result.has("content") && result.get("content") != null) {
                                    JSONObject content = result.getJSONObject("content");
                                    if (content.has("contextInfo") && content.get("contextInfo") != null) {
                                        // A key that is present but holds an empty array yields an
                                        // empty list, which clears the view without the "no
                                        // students" toast; that toast shows only when the key is
                                        // absent.
                                        JSONArray contextInfos = content.getJSONArray("contextInfo");
                                        userInfos = contextInfos;
                                        List<UserInfo> userInfoList = new ArrayList<>();
                                        int infos = contextInfos.length();
                                        // Each element must have studentName, studentId and
                                        // userid; one missing key throws JSONException and drops
                                        // the whole list.
                                        for (int i = 0; i < infos; i++) {
                                            JSONObject userInfo = contextInfos.getJSONObject(i);
                                            String userName = userInfo.getString("studentName");
                                            String userId = userInfo.getString("studentId");
                                            String id = userInfo.getString("userid");
                                            // The constructor takes userid first, then the name,
                                            // then studentId.
                                            UserInfo userInfo1 = new UserInfo(id, userName, userId);
                                            userInfoList.add(userInfo1);
                                        }
                                        loadUserInfoListView(userInfoList);
                                    } else {
                                        popupWindow("没有学生");
                                    }
                                } else {
                                    popupWindow("学生信息查询错误");
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                popupWindow("学生信息查询错误");
                            }

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /*  前后测参考班级查询*/
    private void evaluationClassForwardBackWard() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("afterSessionids", "");
            obj.put("beforeSessionids", "");
            obj.put("subcmd", "evaluationClassForwardBackWard");
            JSONObject msg = MathMsgHeadUtils.createAppMsg("", "", "PersonalStudent", "", obj);
            HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), msg.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    String string = "失败";
                    Log.e("onFailure: ", string);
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

    /*分个班级学生列表*/
    private void examinationClassStudy() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("suiteSessionids", "");
            obj.put("subcmd", "examinationClassStudy");
            JSONObject msg = MathMsgHeadUtils.createAppMsg("", "", "PersonalStudent", "", obj);
            HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), msg.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    String string = "失败";
                    Log.e("onFailure: ", string);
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


    /*获取一下用户的id*/
    private String getUserInfo(int  i) {
        String userId = null;
        try {
            if (userInfos.length() > i) {/*避免下标越界*/
                JSONObject userInfo = userInfos.getJSONObject(i);
                userId = userInfo.getString("userid");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userId;
    }


    /*弹框*/
    public void popupWindow(final String string) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the base context with a short duration, and centers the toast on screen.
                Toast toast = Toast.makeText(getBaseContext(), string,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /*查询已创建或已加入的班级*/
    private void getGradeClass() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Stays empty when no stored user info exists or it lacks "userId"; the request is
            // sent anyway.
            String userId = "";
            JSONObject info = UserCommon.getUserInfo(context);
            if (info != null) {
                try {
                    userId = info.getString("userId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            jsonObject.put("cmd", "classInfo");
            jsonObject.put("userid", userId);
            // Status 1 adds isteacher 0 and getClassListStudent, status 2 adds getClassList, and
            // any other status sends only cmd and userid.
            if (SelectIdentityActivity.userStatus == 1) {
                jsonObject.put("isteacher", 0);
                jsonObject.put("type", "getClassListStudent");
            } else if (SelectIdentityActivity.userStatus == 2) {
                jsonObject.put("type", "getClassList");
            }
            // Unlike the other requests, this URL carries no userid query parameter; the id
            // travels in the body instead.
            HttpCommunication.postBody("/app/mathAppCenterApi", MathMsgHeadUtils.createAppMsg("", "", "GeneralAddvalue", "", jsonObject).toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    String result = "失败";
                    Log.e("onFailure: ", result);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        //请求成功
                        if (jsonObject.has("resultcode") && "200".equals(jsonObject.getString("resultcode"))) {
                            JSONObject content = jsonObject.getJSONObject("content");
                            // The reply must hold content.data as an array; otherwise
                            // JSONException is caught below and nothing is logged for the reply.
                            final JSONArray array = content.getJSONArray("data");
                            // Whether or not classes came back, the outcome goes only to the log;
                            // an empty array logs the status-specific empty message.
                            runOnUiThread(() -> {
                                if (array.length() > 0) {
                                    Log.e("班级数据", array.toString());
                                } else {
                                    if (SelectIdentityActivity.userStatus == 1) {
                                        Log.e("", "没有加入班级");
                                    } else if (SelectIdentityActivity.userStatus == 2) {
                                        Log.e("", "还没有创建班级");
                                    }
                                }
                            });

                        } else if (jsonObject.has("resultcode") && "500".equals(jsonObject.getString("resultcode"))) {
                            runOnUiThread(() -> {
                                if (SelectIdentityActivity.userStatus == 1) {
                                    Log.e("", "没有加入班级");
                                } else if (SelectIdentityActivity.userStatus == 2) {
                                    Log.e("", "还没有创建班级");
                                }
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

    /*查询班级成员的方法*/
    private void getClassUserInfo(String classid) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("classid", classid);
            jsonObject.put("isteacher", 0);
            JSONObject appMsg = MathMsgHeadUtils.createAppMsg("", "", "GeneralAddvalue", "", jsonObject);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), appMsg.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // string() consumes the body and closes it, which releases the
                            // connection even though the text is dropped.
                            response.body().string();

                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
