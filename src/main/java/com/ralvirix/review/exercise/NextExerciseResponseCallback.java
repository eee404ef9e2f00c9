/*
 * Handles the reply to a next-question request. A successful JSON reply is walked down through
 * content, exerciseinfo and exerciseIndex, and the activity is then told to show that exercise
 * with its figure list. Reaching the last index of the static exercises array sets the activity's
 * isNext flag first. Each missing level logs its own error and shows a failure popup, and send or
 * parse errors also end in popupWindow.
 */
package com.ralvirix.review.exercise;

import android.util.Log;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//下一题回调并响应
class NextExerciseResponseCallback implements Callback {

    final AnswerQuestionActivity activity;

    NextExerciseResponseCallback(AnswerQuestionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        activity.popupWindow( "请求发送失败");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String responseStr = null;
        try {
            responseStr = response.body().string();
            JSONObject responseResult = new JSONObject(responseStr);
            System.out.println("下一题结果："+responseResult.toString());
            if (responseResult.has("resultcode") &&  "200".equals(responseResult.getString("resultcode")) && responseResult.has("content")) {
                JSONObject content = responseResult.getJSONObject("content");
                if(content.has("exerciseinfo")) {
                    JSONObject nextQuestion = content.getJSONObject("exerciseinfo");
                    if (nextQuestion.has("exerciseIndex")){
                        int exerciseIndex = nextQuestion.getInt("exerciseIndex");

                        // Relies on exercises having been loaded by ExercisesResponseCallback.
                        // With five exercises, index 4 is the last and sets isNext; this callback
                        // never sets the flag back to false.
                        if (exerciseIndex == AnswerQuestionActivity.exercises.length()-1){
                            activity.isNext = true;
                        }
                        // Stays null when there is no figure array or when its slot for this index
                        // is JSON null, so showExerciseContent receives null in those cases.
                        JSONArray figureArray = null;
                        if (nextQuestion.has("figure")){
                            JSONArray figure = nextQuestion.getJSONArray("figure");
                            // figure is indexed by exerciseIndex, so it needs at least
                            // exerciseIndex+1 entries; a shorter array throws and ends in the
                            // failure popup. A JSON null slot compares equal to null here.
                            if (!Objects.equals(figure.get(exerciseIndex),null)){
                                figureArray = figure.getJSONArray(exerciseIndex);
                            }
                        }

                        //展示题目
                        activity.showExerciseContent(exerciseIndex,figureArray);
                    }else {
                        Log.e(activity.TAG,"缺少textDescription或者exerciseIndex字段!");
                        activity.popupWindow( "请求下一题失败!");
                    }
                }else {
                    Log.e(activity.TAG,"缺少exerciseinfo字段!");
                    activity.popupWindow( "请求下一题失败!");
                }
            } else {
                Log.e(activity.TAG,"请求异常数据:"+responseResult.toString());
                activity.popupWindow( "请求异常!");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            activity.popupWindow( "请求下一题失败!");
        }

    }
}
