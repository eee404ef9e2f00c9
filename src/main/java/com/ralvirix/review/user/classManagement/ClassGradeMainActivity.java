/*
 * Lists the user's classes with their homework. A teacher can open the create-class page, and a
 * student can join a class by its number. Each time the page resumes it fetches the class list,
 * sends the returned ids to fetch homework, and hands both arrays to PrepareAdapter. All requests
 * go through post, which wraps a classInfo command and passes a "200" reply to a callback on
 * OkHttp's thread. UI work inside those callbacks is posted to the UI thread. userId is read once
 * in onCreate and used by every request.
 */
package com.ralvirix.review.user.classManagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.review.R;
import com.ralvirix.review.SelectIdentityActivity;
import com.ralvirix.review.user.prepare.method.PrepareAdapter;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class hub. A teacher sees the classes he made, each with its homework, creates a class and sets
 * homework from a class row; a student sees the classes he joined with their homework and joins one
 * by its number. The "initiateType" extra (随堂练习 / 课后作业) names the screen.
 */
public class ClassGradeMainActivity extends AppCompatActivity {
    private Context context;
    /**
     * Starts empty, so if no user record is stored the requests are still built and carry an empty
     * id.
     */
    private String userId = "";
    private ListView class_main_list;
    private TextView class_main_title, class_main_empty;
    private RelativeLayout create_class_btn, join_class_btn;
    private View join_class_bar;
    private EditText join_class_number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_grade_main);
        context = getBaseContext();
        JSONObject userInfo = UserCommon.getUserInfo(context);
        if (userInfo != null) {
            userId = userInfo.optString("userId");
        }
        class_main_title = findViewById(R.id.class_main_title);
        class_main_empty = findViewById(R.id.class_main_empty);
        class_main_list = findViewById(R.id.class_main_list);
        create_class_btn = findViewById(R.id.create_class_btn);
        join_class_bar = findViewById(R.id.join_class_bar);
        join_class_number = findViewById(R.id.join_class_number);
        join_class_btn = findViewById(R.id.join_class_btn);
        findViewById(R.id.class_main_back).setOnClickListener(onClickListener);
        create_class_btn.setOnClickListener(onClickListener);
        join_class_btn.setOnClickListener(onClickListener);
        if (getIntent().hasExtra("initiateType")) {
            class_main_title.setText(getIntent().getStringExtra("initiateType"));
        }
        // Teachers create classes, students join them.
        boolean teacher = SelectIdentityActivity.userStatus == 2;
        // A userStatus of 2 gets the teacher layout; any other value hides the create button and
        // shows the join bar.
        create_class_btn.setVisibility(teacher ? View.VISIBLE : View.GONE);
        join_class_bar.setVisibility(teacher ? View.GONE : View.VISIBLE);
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the list when the user comes back from
        // the create or join page.
        loadClasses();
    }

    private final View.OnClickListener onClickListener = v -> {
        int id = v.getId();
        // Back is checked before isFastClick, so it always works; the other buttons ignore taps
        // that isFastClick flags.
        if (id == R.id.class_main_back) {
            finish();
        } else if (ActivityUtils.isFastClick()) {
            return;
        } else if (id == R.id.create_class_btn) {
            // FLAG_ACTIVITY_NEW_TASK is needed because context is the base context, not the
            // activity, and starting an activity from a non-activity context requires that flag.
            startActivity(new Intent(context, ClassGradeManageActivity.class).putExtra("state", "create")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (id == R.id.join_class_btn) {
            String number = join_class_number.getText().toString().trim();
            // The number is trimmed, so input made only of spaces counts as empty and no request
            // is sent.
            if ("".equals(number)) {
                popupWindow("请输入班级号");
            } else {
                joinClass(number);
            }
        }
    };

    /**
     * Builds the command body shared by all requests. Callers add their own keys, such as classid
     * or id, before posting it.
     */
    private JSONObject classInfo(String type) throws JSONException {
        JSONObject content = new JSONObject();
        content.put("cmd", "classInfo");
        content.put("userid", userId);
        content.put("type", type);
        return content;
    }

    /** The user's classes, then the homework of each; the list shows both. */
    private void loadClasses() {
        try {
            post(classInfo("getClassList"), reply -> {
                JSONArray classes = reply.getJSONObject("content").getJSONArray("data");
                JSONArray ids = new JSONArray();
                // Collects each class's "id" in list order. With no classes the array stays empty,
                // and the homework request still goes out with an empty classid.
                for (int i = 0; i < classes.length(); i++) {
                    ids.put(classes.getJSONObject(i).getString("id"));
                }
                JSONObject jobs = classInfo("getClassJobList");
                jobs.put("classid", ids);
                // The homework request needs the ids from the first reply, so it is sent only
                // after the class list has arrived.
                post(jobs, jobReply -> {
                    JSONArray jobsPerClass = jobReply.getJSONObject("content").getJSONArray("data");
                    runOnUiThread(() -> {
                        // The empty label appears only when there are no classes; the adapter is
                        // set in both cases.
                        class_main_empty.setVisibility(classes.length() == 0 ? View.VISIBLE : View.GONE);
                        class_main_list.setAdapter(new PrepareAdapter(ClassGradeMainActivity.this, classes, jobsPerClass, "class_context"));
                    });
                });
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Joins the class with this number and opens its card. */
    private void joinClass(String number) {
        try {
            JSONObject content = classInfo("join");
            content.put("id", number);
            post(content, reply -> {
                // The joined class's data is passed as a JSON string extra along with type
                // "studentJoin".
                JSONObject joined = reply.getJSONObject("content").getJSONObject("data");
                startActivity(new Intent(context, ClassGradeManageActivity.class).putExtra("type", "studentJoin")
                        .putExtra("data", joined.toString()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks may throw JSONException. post catches and logs it, so a malformed reply inside
     * onOk shows the user nothing.
     */
    interface Reply {
        void accept(JSONObject reply) throws JSONException;
    }

    /** Posts a classInfo request; a 200 reply goes to onOk, any other shows its cause. */
    private void post(JSONObject content, Reply onOk) throws JSONException {
        JSONObject body = MathMsgHeadUtils.createAppMsg(userId, "", "GeneralAddvalue", "", content);
        HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + userId, body.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                popupWindow("网络出现异常!");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject reply = new JSONObject(response.body().string());
                    if ("200".equals(reply.optString("resultcode"))) {
                        onOk.accept(reply);
                    } else {
                        // The cause inside the content object is shown when content is an object;
                        // otherwise the top-level resultMsg is shown.
                        popupWindow(reply.optJSONObject("content") != null ? reply.getJSONObject("content").optString("cause") : reply.optString("resultMsg"));
                    }
                } catch (JSONException e) {
                    Log.e("ClassGradeMainActivity", "reply", e);
                }
            }
        });
    }

    private void popupWindow(String text) {
        // Posted to the UI thread because most callers are OkHttp callbacks.
        runOnUiThread(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }
}
