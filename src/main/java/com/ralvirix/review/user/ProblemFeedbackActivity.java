/*
 * Collects a problem description and posts it as a userInfo / problemFeedback command wrapped by
 * MathMsgHeadUtils.createAppMsg. The reply arrives on OkHttp's thread. A "200" resultcode shows a
 * thank-you message and finishes the page; any other reply shows the server's cause or a generic
 * failure text.
 */
package com.ralvirix.review.user;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.review.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** Problem feedback: sends the typed description to the server (userInfo / problemFeedback). */
public class ProblemFeedbackActivity extends AppCompatActivity {
    private EditText feedbackText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_feedback);
        feedbackText = findViewById(R.id.feedback_text);
        findViewById(R.id.feedbackback).setOnClickListener(v -> finish());
        findViewById(R.id.feedback_submit).setOnClickListener(v -> {
            if (!ActivityUtils.isFastClick()) {
                // The text is trimmed first, so input made only of spaces counts as empty.
                submit(feedbackText.getText().toString().trim());
            }
        });
        ActivityCollector.addActivity(this);
    }

    private void submit(String text) {
        // Empty text never reaches the network; the user is asked for a description instead.
        if (text.isEmpty()) {
            ActivityUtils.popupWindow("请填写问题描述", this);
            return;
        }
        String userId = UserCommon.getUserId(getBaseContext());
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "userInfo");
            json.put("type", "problemFeedback");
            json.put("userid", userId);
            json.put("feedback", text);
            // The user id is sent twice, once in the query string and once inside the body.
            HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + userId, MathMsgHeadUtils.createAppMsg("GeneralAddvalue", json).toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    ActivityUtils.popupWindow("请求发送失败", ProblemFeedbackActivity.this);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject reply = new JSONObject(response.body().string());
                        // optString turns a numeric 200 into "200", so the check matches whether
                        // the server sends a number or a string.
                        if ("200".equals(reply.optString("resultcode"))) {
                            ActivityUtils.popupWindow("提交成功，感谢您的反馈", ProblemFeedbackActivity.this);
                            // finish is posted to the UI thread because this callback runs on
                            // OkHttp's thread.
                            runOnUiThread(ProblemFeedbackActivity.this::finish);
                        } else {
                            // If a non-200 reply has no content object, getJSONObject throws, and
                            // the catch below shows the generic failure text.
                            ActivityUtils.popupWindow(reply.getJSONObject("content").optString("cause", "提交失败"), ProblemFeedbackActivity.this);
                        }
                    } catch (JSONException e) {
                        ActivityUtils.popupWindow("提交失败", ProblemFeedbackActivity.this);
                    }
                }
            });
        } catch (JSONException e) {
            // If building the request fails, nothing is sent and the user sees no message.
            e.printStackTrace();
        }
    }
}
