/*
 * Handles the reply to a request for the full exercise list. A JSON reply with resultcode "200"
 * and content holding exercises stores that array in AnswerQuestionActivity's static exercises
 * field and calls initExercises. Other replies, parse errors and send failures are reported
 * through the activity's popupWindow.
 */
package com.ralvirix.review.exercise;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

//请求所有题目并返回
class ExercisesResponseCallback implements Callback {

    final AnswerQuestionActivity activity;

    ExercisesResponseCallback(AnswerQuestionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        activity.popupWindow("请求发送失败");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String responseStr = null;
        try {
            // The response body can be read only once.
            responseStr = response.body().string();

            JSONObject responseResult = new JSONObject(responseStr);
            if (responseResult.has("resultcode") && "200".equals(responseResult.getString("resultcode")) && responseResult.has("content")) {
                JSONObject content = responseResult.getJSONObject("content");
                // A successful reply without exercises shows nothing and leaves the stored list as
                // it was.
                if (content.has("exercises")) {
                    AnswerQuestionActivity.exercises = content.getJSONArray("exercises");
                    activity.initExercises();
                }
            } else {
                // If resultMsg is missing, getString throws and the catch shows the generic
                // message.
                activity.popupWindow(responseResult.getString("resultMsg"));
            }
        } catch (JSONException e) {
            activity.popupWindow("请求异常!");
            e.printStackTrace();
        }
    }
}
