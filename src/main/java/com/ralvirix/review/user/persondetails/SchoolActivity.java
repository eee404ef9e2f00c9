package com.ralvirix.review.user.persondetails;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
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

/** Edits the user's school and sends it with updateUserInfo, as GenderActivity sends the gender. */
public class SchoolActivity extends AppCompatActivity {
    private Context context;
    private EditText school_edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_school);
        context = getBaseContext();
        school_edit = findViewById(R.id.school_edit);
        JSONObject userJson = UserCommon.getUserInfo(context);
        if (userJson != null && !"null".equals(userJson.optString("school", "null"))) {
            school_edit.setText(userJson.optString("school"));
        }
        findViewById(R.id.schoolback).setOnClickListener(v -> finish());
        findViewById(R.id.school_finish).setOnClickListener(v -> {
            String value = school_edit.getText().toString().trim();
            if (value.isEmpty()) {
                ActivityUtils.popupWindow("学校不能为空", this);
            } else {
                update(value);
            }
        });
        ActivityCollector.addActivity(this);
    }

    private void update(String value) {
        JSONObject userJson = UserCommon.getUserInfo(context);
        String userId = userJson == null ? null : userJson.optString("userId", null);
        try {
            JSONObject updatequeryJson = new JSONObject();
            updatequeryJson.put("cmd", "userInfo");
            updatequeryJson.put("userid", userId);
            updatequeryJson.put("type", "updateUserInfo");
            updatequeryJson.put("school", value);
            HttpCommunication.postBody("/app/mathAppCenterApi", MathMsgHeadUtils.createAppMsg(userId, "", "GeneralAddvalue", "", updatequeryJson).toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("onFailure: ", "失败");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject responeObj = new JSONObject(response.body().string());
                        if ("200".equals(responeObj.optString("resultcode")) && userJson != null) {
                            userJson.put("school", value);
                            UserCommon.addUserInfo(context, userJson.toString());
                            runOnUiThread(SchoolActivity.this::finish);
                        } else {
                            ActivityUtils.popupWindow("修改学校失败", SchoolActivity.this);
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
}
